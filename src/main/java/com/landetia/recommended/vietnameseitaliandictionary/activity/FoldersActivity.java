/*
 * Lists the lesson folders stored in the database and lets the user add new ones by name. It also
 * keeps an interstitial ad loaded and shows it when the user leaves through the Up button.
 * dataModels is the list the adapter was built with, so each refresh clears and refills it in
 * place and then notifies the adapter. After an ad is closed, a new one is requested, so one can
 * be ready for a later Up press.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.RecyclerViewHistoryTypeAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;

public class FoldersActivity extends AppCompatActivity {
    private DBHelper mydb ;
    private Button btnAddFolder;
    private EditText edtFolderName;

    ArrayList<HistoryType> dataModels;
    RecyclerView mListView;
    RecyclerViewHistoryTypeAdapter lAdapter;
    private RecyclerView.LayoutManager mHistoryTypeLayoutManager;
    private InterstitialAd mInterstitialAd;

    /**
     * The completion callback is empty, so the ad load in onCreate does not wait for
     * initialization to finish.
     */
    private void initMobileAds(){
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folders);

        initMobileAds();
        mInterstitialAd = new InterstitialAd(this);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getString(R.string.interestial_ads_id));

        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);


        // Of these callbacks, only onAdClosed does any work: it requests a fresh ad. A failed load
        // is not retried here.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLoaded() {
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.folders);

        mListView = findViewById(R.id.history_type_list);
        btnAddFolder = findViewById(R.id.btn_add_folder);
        edtFolderName = findViewById(R.id.edt_folder_name);

        mydb = new DBHelper(this);
        ArrayList<HistoryType> tsHistoryType = mydb.getAllHistoryTypes();

        // A copy is made into dataModels because the adapter keeps this list, and later refreshes
        // change it in place.
        dataModels = new ArrayList<>();
        dataModels.addAll(tsHistoryType);

        lAdapter = new RecyclerViewHistoryTypeAdapter(this, dataModels);
        mHistoryTypeLayoutManager = new LinearLayoutManager(this);
        mListView.setLayoutManager(mHistoryTypeLayoutManager);
        mListView.setAdapter(lAdapter);

        btnAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The animation plays on every click, even when the name is then rejected.
                Utils.setAnimation(FoldersActivity.this.getApplicationContext(), btnAddFolder);
                String folderName = edtFolderName.getText().toString();
                // The name is rejected when it is blank or when its trimmed form already exists.
                // For example, "  Verbs " is refused if "Verbs" is stored. In that case the text
                // stays in the field and the field takes focus.
                if(folderName==null || "".contentEquals(folderName.trim()) || mydb.findType(folderName.trim()) != null){
                    edtFolderName.requestFocus();
                    return;
                }
                // The trimmed name is stored, which matches the trimmed lookup above, so a
                // duplicate check on a later click finds it.
                mydb.insertType(edtFolderName.getText().toString().trim());
                edtFolderName.setText("");
                // Click handlers already run on the UI thread, so runOnUiThread runs this at once.
                // It reloads the whole list from the database, so the order shown follows
                // getAllHistoryTypes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<HistoryType> tsHistoryType = mydb.getAllHistoryTypes();
                        dataModels.clear();
                        dataModels.addAll(tsHistoryType);
                        lAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // show() is called only when an ad has loaded. onBackPressed runs either way, so
                // the activity finishes while the ad is displayed.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                onBackPressed();
                return true;
        }

        // Any other menu item is passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onDestroy runs even though onCreate never reached
        // the point where the adapter is assigned.
        if (lAdapter!=null)
            lAdapter.onDestroy();
    }
}
