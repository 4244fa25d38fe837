package com.landetia.recommended.vietnameseitaliandictionary;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.landetia.recommended.vietnameseitaliandictionary.fragment.FolderDetailFragment;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;

import java.util.ArrayList;

/**
 * The saved words of every folder, one FolderDetailFragment page per folder. It opens at the
 * folder given by the "history_type" extra (History when absent), and the title follows the page
 * shown.
 */
public class YourWordsActivity extends AppCompatActivity {

    private DBHelper mydb;
    private ViewPager viewPager;
    private ArrayList<HistoryType> lstTypes;
    /**
     * False until the first onResume, so the pages reload only when the screen shows again.
     */
    private boolean resumedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_words);

        Toolbar toolbar = findViewById(R.id.activity_your_words_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mydb = new DBHelper(this);
        lstTypes = mydb.getAllHistoryTypes();
        int typeId = getIntent().getIntExtra("history_type", DBHelper.DB_HISTORY_TYPE);

        viewPager = findViewById(R.id.activity_your_words_pager);
        // The user-visible-hint behaviour is the one FolderDetailFragment is written for.
        viewPager.setAdapter(new FolderPagerAdapter(getSupportFragmentManager()));

        int currentPosition = HistoryType.positionOf(lstTypes, typeId);
        viewPager.setCurrentItem(currentPosition, false);
        if (currentPosition < lstTypes.size()) {
            getSupportActionBar().setTitle(lstTypes.get(currentPosition).getName());
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setTitle(lstTypes.get(position).getName());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a word's detail, flash cards or another screen, the pages show the words as
        // they are stored now.
        if (resumedOnce) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FolderDetailFragment) {
                    ((FolderDetailFragment) fragment).refresh();
                }
            }
        }
        resumedOnce = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class FolderPagerAdapter extends FragmentPagerAdapter {

        FolderPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            return new FolderDetailFragment(lstTypes.get(position));
        }

        @Override
        public int getCount() {
            return lstTypes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return lstTypes.get(position).getName();
        }
    }
}
