/*
 * Translates text typed in the source field by sending it to a web translation endpoint and
 * writing the parsed reply into the result field. Tapping the rotate icon swaps the two language
 * ids held in fromLanguage and toLanguage and relabels the header, so the next request goes the
 * other way. Tapping the translate icon checks the network first. It then hands the text and the
 * current language pair to TranslateAsyncTask, which fetches the raw reply off the main thread and
 * parses it in onPostExecute. After each successful parse, the source text and the result are
 * stored through UserConfig.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class TranslatorActivity extends AppCompatActivity {

    private ProgressBar pbTranslating;
    private ImageView imgRotate, ivTranslate, ivHome;
    private EditText edtSrc, edtDst;
    private TextView tvFirstLanguage, tvSecondLanguage;
    private UserConfig userConfig;

    /**
     * Request template: doInBackground replaces {1} and {2} with the source and target language
     * ids and appends the URL-encoded text after q=.
     */
    private static String TRANSLATE_TO_URL = "https://translate.google.com/translate_a/single?client=gtx&sl={1}&tl={2}&dt=t&ie=UTF-8&oe=UTF-8&q=";

    // Default Language setup 
    private String fromLanguage, toLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translator);
        userConfig = new UserConfig(this);

        ivHome = findViewById(R.id.iv_home); ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Utils.setAnimation(getApplicationContext(), ivHome);
                    onBackPressed();
            }
        });

        pbTranslating = findViewById(R.id.pb_translating);
        imgRotate = findViewById(R.id.img_rotate);
        tvFirstLanguage = findViewById(R.id.txt_first_language);
        tvSecondLanguage = findViewById(R.id.txt_second_language);

        edtSrc = findViewById(R.id.edt_input);
        edtDst = findViewById(R.id.edt_result);
        ivTranslate = findViewById(R.id.img_result);
        // The starting direction comes from the string resources; toggleLanguageTranslator swaps
        // these two fields in place.
        fromLanguage = getString(R.string.src_language_id);
        toLanguage = getString(R.string.dst_language_id);


        imgRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLanguageTranslator();
            }
        });

        ivTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), ivTranslate);
                // Without a connection no request is started and only a toast is shown.
                if(!UIUtil.isNetworkAvailable(getApplicationContext())){
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();

                    return;
                }
                // The language ids are captured now, so toggling the direction while a request is
                // running does not change that request.
                String[] input = {edtSrc.getText().toString(), fromLanguage, toLanguage};
                new TranslateAsyncTask().execute(input);
            }
        });
    }

    /**
     * Swaps the language pair, spins the rotate icon once (0 to 360 degrees about its centre in
     * 700 ms) and relabels both headers. The labels are chosen by comparing fromLanguage with the
     * source id from resources: equal means the original order, and anything else means the
     * swapped order.
     */
    private void toggleLanguageTranslator() {
        String temp = fromLanguage;
        fromLanguage = toLanguage;
        toLanguage = temp;

        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(700);
        imgRotate.startAnimation(rotateAnimation);

        if (getString(R.string.src_language_id).equals(fromLanguage)) {
            tvFirstLanguage.setText(getResources().getString(R.string.src_language_name));
            tvSecondLanguage.setText(getResources().getString(R.string.dst_language_name));
        } else {
            tvFirstLanguage.setText(getResources().getString(R.string.dst_language_name));
            tvSecondLanguage.setText(getResources().getString(R.string.src_language_name));
        }

        Animation slide_in_left = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.anim_slide_in_left);
        Animation slide_out_left = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.anim_slide_out_left);
        Animation slide_in_right =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.anim_slide_in_right);
        Animation slide_out_right =  AnimationUtils.loadAnimation(getApplicationContext(),R.anim.anim_slide_out_right);

        tvFirstLanguage.startAnimation(slide_out_left);
        tvFirstLanguage.startAnimation(slide_in_left);
        tvSecondLanguage.startAnimation(slide_out_right);
        tvSecondLanguage.startAnimation(slide_in_right);


    }

    /**
     * Fetches and parses one translation from params {text, fromId, toId}. The raw reply is held
     * in result between the background step and the main-thread step. An AsyncTask instance can
     * execute only once, so each tap creates a new one.
     */
    private class TranslateAsyncTask extends AsyncTask<String, String, Void> {
        InputStream inputStream = null;
        /**
         * Starts empty, so a failure in the request or the read leaves text that the JSON parse
         * below rejects.
         */
        String result = "";
        String taskInputText, taskFromLanguage, taskToLanguage;

        @Override
        protected void onPreExecute() {
            pbTranslating.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            taskInputText = params[0];
            taskFromLanguage = params[1];
            taskToLanguage = params[2];

            try {
                String baseUrl = TRANSLATE_TO_URL.replace("{1}", params[1]).replace("{2}", params[2]);
                // Example: the text "xin chào" is encoded as xin+ch%C3%A0o before it is appended.
                URL url = new URL(baseUrl + URLEncoder.encode(params[0], "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // If any step above throws, inputStream stays null. The read below then throws too
                // and is caught, which leaves result empty.
                inputStream = urlConnection.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder buffStr = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffStr.append(line + "\n");
                }
                inputStream.close();
                result = buffStr.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                // The reply is read as a nested array whose first element holds the translated
                // segments. For a reply like [[["A","x"],["B","y"]]], the loop joins the first
                // string of each segment into "AB".
                final JSONArray jsonArray = new JSONArray(result).getJSONArray(0);
                final StringBuilder translateResult = new StringBuilder();

                for (int i = 0; i < jsonArray.length(); i++) {

                    // An empty-string element ends the scan, and any segments after it are
                    // ignored.
                    if("".equals(jsonArray.get(i))) {
                        break;
                    }
                    translateResult.append(jsonArray.getJSONArray(i).getString(0));
                }
                // onPostExecute already runs on the main thread, so this block runs there as well.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        edtDst.setText(translateResult.toString());
                        // The stored source is the text that was translated, not later edits.
                        userConfig.setRecentSrcText(taskInputText);
                        // The saved result is read back from the field, so it equals the joined
                        // segments just set.
                        userConfig.setRecentDstText(edtDst.getText().toString());

                        pbTranslating.setVisibility(View.GONE);
                    }
                });

            } catch (JSONException e) {
                // An empty reply, or one not in the expected shape, ends up here: the progress bar
                // is hidden and the result field keeps its old text.
                e.printStackTrace();
                pbTranslating.setVisibility(View.GONE);
            }


        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
