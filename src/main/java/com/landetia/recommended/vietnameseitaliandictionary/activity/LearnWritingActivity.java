/*
 * Runs a typing drill over saved history entries of one type: each entry's word is shown and the
 * user must type its definition. Entries are loaded once from DBHelper, shuffled, and handed out
 * in batches of at most Constants.DEFAULT_LEARN_WRITING_COUNT. The text watcher checks the input
 * on every keystroke and steps through the batch; when the batch ends, a dashboard shows the
 * counts and a pie chart. Next draws another batch from the entries still unused, and Restart
 * refills the pool once every entry has been covered. The first word only appears after the
 * TextToSpeech engine reports back to its init listener.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LearnWritingActivity extends AppCompatActivity {

    private TextView tvWord;
    private TextView tvDefinition;
    private TextView tvDoNotKnown;
    private TextView tvIncorrectAnswer;
    private TextView tvCorrectAnswer;
    private TextView tvLearnProgress;
    private EditText edtDefinition;

    /**
     * Position in lstWords, the current batch; set back to 0 whenever a new batch is drawn.
     */
    private int currentIndex;
    /**
     * Pool of entries not yet drawn this round; each drawn batch is taken out of it, and only
     * restart refills it from allWords.
     */
    private ArrayList<TSHistory> remainWords;
    private ArrayList<TSHistory> lstWords;
    /**
     * Full list loaded once in onCreate; never shuffled itself, only copied into remainWords.
     */
    private ArrayList<TSHistory> allWords;
    private Button btnNext;
    private Button btnRestart;
    private ImageView ivClose;
    private ImageView ivSpeak;
    private ImageView ivShowHint;
    private LinearLayout rlGameContent;
    private DBHelper mydb;
    private TextToSpeech ttsp;
    /**
     * Maps a dictionary name to the language string used to build the speech Locale, filled from
     * the dict_voice_defaults string array.
     */
    private Map<String, String> mapVoiceDefaults = new HashMap<String, String>();
    /**
     * True only if TextToSpeech initialised without ERROR; displayCurrentItem speaks automatically
     * only when it is set.
     */
    private boolean ttspReady = false;
    private LinearLayout llDashBoard;
    /**
     * Per-batch scores: a finished word adds one to nOfCorrect if no hint was used, otherwise the
     * hint has already added one to nOfIncorrect, so each word counts exactly once.
     */
    private int nOfCorrect;
    private int nOfIncorrect;
    private int type;
    private TextView tvCurrentCorrect;
    private TextView tvCurrentMistake;
    private ImageView ivCurrentCorrect;
    private ImageView ivCurrentMistake;
    /**
     * Whether a hint was used on the current word; reset in nextItem, nextGame and restart so the
     * next word can score as correct.
     */
    private boolean showHint = false;
    /**
     * Size of the current batch, added to nOfLearnWords when the batch ends.
     */
    private int nOfWords;
    /**
     * Total from countByType; the dashboard swaps Next for Restart only when nOfLearnWords equals
     * this exactly.
     */
    private int totalWords;
    /**
     * Running count of words finished since the activity started or since the last restart.
     */
    private int nOfLearnWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_writing);
        initMobileAds();

        mydb = new DBHelper(this);
        ivClose = findViewById(R.id.iv_close);
        ivSpeak = findViewById(R.id.iv_speak);
        tvCurrentCorrect = findViewById(R.id.tv_current_correct);
        tvCurrentMistake = findViewById(R.id.tv_current_mistake);
        ivShowHint = findViewById(R.id.iv_show_hint);
        ivCurrentCorrect = findViewById(R.id.iv_correct);
        ivCurrentMistake = findViewById(R.id.iv_mistake);

        String[] voiceDefaults = getResources().getStringArray(R.array.dict_voice_defaults);
        for (int i = 0; i < voiceDefaults.length; i++) {
            // Each entry is read as "name,language": the first part becomes the key and the second
            // the value, and any further comma-separated parts are ignored.
            String[] item = voiceDefaults[i].split(",");
            mapVoiceDefaults.put(item[0], item[1]);
        }

        nOfLearnWords = 0;
        // The same type is used to load the entries and to count them, with
        // DBHelper.DB_HISTORY_TYPE as the default when the intent has no extra.
        type = getIntent().getIntExtra(Constants.HISTORY_TYPE, DBHelper.DB_HISTORY_TYPE);
        allWords = mydb.getAllHistoriesByType("", type);
        remainWords = new ArrayList<>();
        lstWords = new ArrayList<TSHistory>();
        remainWords.addAll(allWords);
        Collections.shuffle(remainWords);

        // Takes the first batch from the shuffled pool, or the whole pool if it is smaller; with a
        // count of 10, 23 entries would give batches of 10, 10 and 3.
        int i = 0;
        for (TSHistory history: remainWords) {
            lstWords.add(history);
            i++;

            if (i == Constants.DEFAULT_LEARN_WRITING_COUNT) {
                break;
            }
        }

        // Removes the drawn entries from the pool so later batches in this round don't repeat
        // them.
        for (TSHistory history: lstWords) {
            remainWords.remove(history);
        }

        nOfWords = lstWords.size();
        totalWords = mydb.countByType(type);

        tvWord = findViewById(R.id.tv_word);
        tvDefinition = findViewById(R.id.tv_definition);
        tvDoNotKnown = findViewById(R.id.tv_show_hint);
        edtDefinition = findViewById(R.id.edt_definition);
        rlGameContent = findViewById(R.id.rl_game_content);
        llDashBoard = findViewById(R.id.ll_dashboard);
        btnNext = findViewById(R.id.btn_next);
        tvCorrectAnswer = findViewById(R.id.tv_correct_answer);
        tvIncorrectAnswer = findViewById(R.id.tv_incorrect_answer);
        btnRestart = findViewById(R.id.btn_restart);
        tvLearnProgress = findViewById(R.id.tv_learning_progress);

        currentIndex = 0;
        nOfCorrect = 0;
        nOfIncorrect = 0;

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Shows the definition in place of the input for two seconds; only the first hint on a
        // word counts as a mistake, so repeated taps add nothing more.
        tvDoNotKnown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDefinition.setVisibility(View.VISIBLE);
                edtDefinition.setVisibility(View.GONE);
                // Each tap posts its own restore, so several taps inside the two seconds queue
                // several restores, each showing the input again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvDefinition.setVisibility(View.GONE);
                        edtDefinition.setVisibility(View.VISIBLE);
                    }
                }, 2 * 1000);

                if (!showHint) {
                    nOfIncorrect++;
                }

                showHint = true;
            }
        });

        // Same behaviour as the text hint above, with an animation on the icon.
        ivShowHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setAnimation(getApplicationContext(), ivShowHint);
                tvDefinition.setVisibility(View.VISIBLE);
                edtDefinition.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvDefinition.setVisibility(View.GONE);
                        edtDefinition.setVisibility(View.VISIBLE);
                    }
                }, 2 * 1000);

                if (!showHint) {
                    nOfIncorrect++;
                }

                showHint = true;
            }
        });

        edtDefinition.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so a word completes as soon as the text matches, with
                // no submit step. The input and the stored definition are both lower-cased and
                // trimmed. With no words there is nothing to check.
                if (lstWords.size() == 0) {
                    return;
                }
                TSHistory item = lstWords.get(currentIndex);
                if (s.toString().toLowerCase().trim().contentEquals(item.getDefinition().toLowerCase().trim())) {
                    // A word typed after its hint was shown is not counted correct, because the
                    // hint already counted it as a mistake.
                    if (!showHint) {
                        nOfCorrect++;
                    }

                    // Moves on while words remain in the batch; the last word ends the batch and
                    // opens the dashboard.
                    if (currentIndex < lstWords.size() - 1) {
                       nextItem();
                    }
                    else {
                        displayDashboard();
                    }

                    // Clears the field for the next word; this calls onTextChanged again with
                    // empty text.
                    edtDefinition.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Next is visible on the dashboard until every entry has been covered and starts a new
        // batch from the remaining pool.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextGame();
            }
        });

        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
            }
        });

        // Speaks on request; unlike the automatic speech, it shows a toast when the volume is
        // muted.
        ivSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak(1.0f);
                Utils.setAnimation(getApplicationContext(), ivSpeak);
            }
        });

        // get a reference to the pieChart
        pieChart = findViewById(R.id.pieResult);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });

        initTextToSpeech();
    }

    /**
     * Creates the engine; onInit shows the first word whether or not initialisation worked, and
     * when it failed ttspReady stays false, so no word is spoken automatically.
     */
    private void initTextToSpeech() {
        ttsp = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    ttspReady = true;
                }
                if (lstWords.size() > 0) {
                    displayCurrentItem();
                }
            }
        });
    }

    /**
     * Chart fields; pieChart is looked up in onCreate and filled by displayChart.
     */
    PieChart pieChart;
    PieData pieData;
    PieDataSet pieDataSet;
    ArrayList pieEntries;
    ArrayList PieEntryLabels;
    private AdView mAdView;

    /**
     * Builds a two-slice chart of correct and incorrect counts and puts the score as a whole
     * percentage in the centre.
     */
    private void displayChart() {
        pieEntries = new ArrayList<>();

        pieEntries.add(new PieEntry(nOfCorrect , 0));
        pieEntries.add(new PieEntry(nOfIncorrect , 1));

        pieDataSet = new PieDataSet(pieEntries, getString(R.string.learning_write_result));
        pieData = new PieData(pieDataSet);

        pieChart.setData(pieData);
        pieDataSet.setColors(ColorTemplate.JOYFUL_COLORS);
        pieDataSet.setSliceSpace(2f);
        pieDataSet.setValueTextColor(Color.WHITE);
        pieDataSet.setValueTextSize(10f);
        pieDataSet.setSliceSpace(5f);
        // The cast truncates: 2 correct and 1 incorrect give 66.67, shown as "66 %"; 7 and 3 give
        // "70 %".
        int score = (int)(100 * ((double)nOfCorrect) / (nOfCorrect + nOfIncorrect));
        pieChart.setCenterText(String.format("%d %%", score));
    }

    /**
     * Ends a batch: it hides the game panel and the live counters, shows the totals and the chart,
     * and adds the batch size to the running count.
     */
    private void displayDashboard() {
        rlGameContent.setVisibility(View.GONE);
        llDashBoard.setVisibility(View.VISIBLE);

        tvCorrectAnswer.setText(String.format(getString(R.string.correct_answer_count), nOfCorrect));
        tvIncorrectAnswer.setText(String.format(getString(R.string.incorrect_answer_count), nOfIncorrect));

        nOfLearnWords += nOfWords;
        // With 23 entries drawn as 10, 10 and 3, the count reaches 23 after the third batch, so
        // Restart replaces Next.
        if (nOfLearnWords == totalWords) {
            btnNext.setVisibility(View.GONE);
            btnRestart.setVisibility(View.VISIBLE);
        }
        tvDoNotKnown.setVisibility(View.GONE);
        ivShowHint.setVisibility(View.GONE);
        ivCurrentCorrect.setVisibility(View.GONE);
        ivCurrentMistake.setVisibility(View.GONE);
        tvCurrentCorrect.setVisibility(View.GONE);
        tvCurrentMistake.setVisibility(View.GONE);

        displayChart();
    }

    /**
     * Starts the next batch: it resets the per-batch scores, reshuffles what is left in the pool
     * and draws up to the batch size from it.
     */
    private void nextGame() {
        showHint = false;
        currentIndex = 0;
        nOfCorrect = 0;
        nOfIncorrect = 0;
        lstWords.clear();

        Collections.shuffle(remainWords);
        int i = 0;
        for (TSHistory history: remainWords) {
            lstWords.add(history);
            i++;

            if (i == Constants.DEFAULT_LEARN_WRITING_COUNT) {
                break;
            }
        }

        for (TSHistory history: lstWords) {
            remainWords.remove(history);
        }

        nOfWords = lstWords.size();

        // With an empty pool the batch is empty, so no word is shown, but the game panel is still
        // made visible.
        if (lstWords.size() > 0) {
            displayCurrentItem();
        }

        rlGameContent.setVisibility(View.VISIBLE);
        llDashBoard.setVisibility(View.GONE);
        tvDefinition.setVisibility(View.GONE);
        ivShowHint.setVisibility(View.VISIBLE);
        ivCurrentCorrect.setVisibility(View.VISIBLE);
        ivCurrentMistake.setVisibility(View.VISIBLE);
        tvCurrentCorrect.setVisibility(View.VISIBLE);
        tvCurrentMistake.setVisibility(View.VISIBLE);
        tvLearnProgress.setText(String.format(getString(R.string.learning_writing_progress), 1, lstWords.size()));
    }

    /**
     * Starts a new round: it clears the running count, refills the pool from allWords and draws
     * the first batch, as onCreate does.
     */
    private void restart() {
        showHint = false;
        currentIndex = 0;
        nOfCorrect = 0;
        nOfIncorrect = 0;
        nOfLearnWords = 0;
        btnNext.setVisibility(View.VISIBLE);
        btnRestart.setVisibility(View.GONE);
        lstWords.clear();
        remainWords.clear();
        remainWords.addAll(allWords);

        Collections.shuffle(remainWords);
        int i = 0;
        for (TSHistory history: remainWords) {
            lstWords.add(history);
            i++;

            if (i == Constants.DEFAULT_LEARN_WRITING_COUNT) {
                break;
            }
        }

        for (TSHistory history: lstWords) {
            remainWords.remove(history);
        }

        nOfWords = lstWords.size();

        rlGameContent.setVisibility(View.VISIBLE);
        llDashBoard.setVisibility(View.GONE);
        tvDefinition.setVisibility(View.GONE);
        ivShowHint.setVisibility(View.VISIBLE);
        ivCurrentCorrect.setVisibility(View.VISIBLE);
        ivCurrentMistake.setVisibility(View.VISIBLE);
        tvCurrentCorrect.setVisibility(View.VISIBLE);
        tvCurrentMistake.setVisibility(View.VISIBLE);
        tvLearnProgress.setText(String.format(getString(R.string.learning_writing_progress), 1, lstWords.size()));
        if (lstWords.size() > 0) {
            displayCurrentItem();
        }
    }

    /**
     * Advances within the batch, repeating the caller's bounds check, and clears showHint for the
     * new word after showing it.
     */
    private void nextItem() {
        if (currentIndex < lstWords.size() - 1) {
            currentIndex++;
            displayCurrentItem();

            showHint = false;
        }
    }

    /**
     * Shows the current word with its definition hidden, updates the 1-based progress and the live
     * score, and speaks the word if the engine is ready.
     */
    private void displayCurrentItem() {
        if (lstWords.size() > 0) {
            TSHistory item = lstWords.get(currentIndex);
            tvWord.setText(item.getWord());
            tvDefinition.setText(item.getDefinition());

            tvDefinition.setVisibility(View.GONE);
            tvDoNotKnown.setVisibility(View.VISIBLE);

            tvLearnProgress.setText(String.format(getString(R.string.learning_writing_progress), currentIndex + 1, lstWords.size()));
            if (ttspReady) {
                autoSpeak(1.0f);
            }

            // The live counters change only when a word is displayed, so the result for the last
            // word of a batch appears only on the dashboard.
            tvCurrentCorrect.setText(String.valueOf(nOfCorrect));
            tvCurrentMistake.setText(String.valueOf(nOfIncorrect));
        }
    }

    /**
     * Chooses the locale from mapVoiceDefaults by the entry's dictionary name, or else the device
     * configuration locale; if the engine reports missing data or an unsupported language, it
     * shows a toast and tries to open the TTS data install screen, ignoring any failure to start
     * it.
     */
    private void speak(float rate) {
        if (lstWords.size() == 0) {
            return;
        }
        Locale dictLocale = null;
        TSHistory item = lstWords.get(currentIndex);

        if (mapVoiceDefaults.get(item.getDictName()) != null) {
            dictLocale = new Locale(mapVoiceDefaults.get(item.getDictName()));
        }
        else {
            dictLocale = getResources().getConfiguration().locale;
        }

        // Any result other than these two, such as a language-only match, counts as usable.
        if(ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_MISSING_DATA && ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_NOT_SUPPORTED){
            ttsp.setLanguage(dictLocale);
            ttsp.setSpeechRate(rate);
            if (Utils.checkVolumeMute(this)) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            }
            else {
                // API 21 and up use the four-argument speak; older versions use the three-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(item.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                }
                else {
                    ttsp.speak(item.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
        else{
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            try{
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(checkIntent);
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Same locale and fallback steps as speak, but it stays silent when the volume is muted and
     * has no empty-list check, since displayCurrentItem calls it only when the list has entries.
     */
    private void autoSpeak(float rate) {
        Locale dictLocale = null;
        TSHistory item = lstWords.get(currentIndex);

        if (mapVoiceDefaults.get(item.getDictName()) != null) {
            dictLocale = new Locale(mapVoiceDefaults.get(item.getDictName()));
        }
        else {
            dictLocale = getResources().getConfiguration().locale;
        }

        if(ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_MISSING_DATA && ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_NOT_SUPPORTED){
            ttsp.setLanguage(dictLocale);
            ttsp.setSpeechRate(rate);
            if (!Utils.checkVolumeMute(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(item.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                }
                else {
                    ttsp.speak(item.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
        else{
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            try{
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(checkIntent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the ads SDK; the completion callback does nothing.
     */
    private void initMobileAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine created in initTextToSpeech.
        ttsp.shutdown();
    }
}
