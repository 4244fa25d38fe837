/*
 * Runs a timed quiz over the history entries of one type loaded from DBHelper, then shows a pie
 * chart of right and wrong answers. onCreate reads the type from the Intent and shuffles the
 * entries. displayCurrentTest then shows one entry at a time, picked at random as a ChoiceTestView
 * or a WritingTestView, and gives each view this activity as its NextTestListener. The Next button
 * checks the answer once its fade animation ends and calls next. next counts the result and either
 * advances or, after the last entry, stops the timer and calls displayResult. A Handler runnable
 * updates the elapsed-time label every 10 ms, and restart reshuffles and resets the counters and
 * timer.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.landetia.recommended.vietnameseitaliandictionary.view.ChoiceTestView;
import com.landetia.recommended.vietnameseitaliandictionary.view.NextTestListener;
import com.landetia.recommended.vietnameseitaliandictionary.view.WritingTestView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class TestActivity extends AppCompatActivity implements NextTestListener {
    private Toolbar toolbar;
    private ImageView ivClose;
    private Button btnNextQuestion;
    private LinearLayout llFinishTest;
    private LinearLayout llLearningContent;
    private Button btnRestart;
    private LinearLayout llTimer;
    private TextView tvTestProgress;
    private TextView tvCorrect;
    private TextView tvMistake;
    private TextView tvTimer;
    private TextView tvResult;
    private ArrayList<TSHistory> allHistories;
    /**
     * Index into allHistories of the question on screen. next only increments it while it is below
     * size - 1, so it stays a valid index while questions exist.
     */
    private int currentIndex;
    /**
     * At most one of these two is non-null at a time. displayCurrentTest sets the view it created
     * and clears the other, and the Next handler uses whichever is set.
     */
    private ChoiceTestView currentChoice;
    private WritingTestView currentWriting;
    PieChart pieChart;
    PieData pieData;
    PieDataSet pieDataSet;
    ArrayList pieEntries;
    ArrayList PieEntryLabels;
    private int nOfCorrect =0;
    private int nOfMistake =0;
    /**
     * second counts whole seconds and remainSecond counts hundredths. Each tick adds one hundredth
     * and carries into second at 100, so after 250 ticks the next update shows "2,50 s".
     */
    private int second =0;
    private int remainSecond = 0;
    private AdView mAdView;
    /**
     * Created with the activity on the main thread, so the runnable runs there and may update
     * tvTimer.
     */
    private Handler testTimer = new Handler();
    private Runnable tickTokRunner = new Runnable() {
        @Override
        public void run() {
            // %02d pads the hundredths to two digits, so second 0 with remainSecond 5 shows "0,05
            // s".
            tvTimer.setText(String.format("%d,%02d s", second, remainSecond));
            remainSecond++;
            if (remainSecond ==100) {
                remainSecond =0;
                second++;
            }
            // Reposts itself indefinitely. Only removeCallbacks in next() or onDestroy stops it.
            testTimer.postDelayed(tickTokRunner, 10);
        }
    };
    /**
     * History type read from the launching Intent; DBHelper.DB_HISTORY_TYPE is used when none is
     * passed.
     */
    private int type;
    private DBHelper mydb;

    /**
     * The completion callback is empty, and the ad request in onCreate does not wait for it.
     */
    private void initMobileAds() {
        // Iniciar o SDK do AdMob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        initMobileAds();
        mydb = new DBHelper(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ivClose = findViewById(R.id.iv_close);
        btnNextQuestion = findViewById(R.id.btn_next_question);
        llFinishTest = findViewById(R.id.ll_finish_test);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        llLearningContent = findViewById(R.id.ll_learning_content);
        btnRestart = findViewById(R.id.btn_restart);
        llTimer = findViewById(R.id.ll_timer);
        tvTestProgress = findViewById(R.id.tv_test_progress);
        tvCorrect = findViewById(R.id.tv_correct);
        tvMistake = findViewById(R.id.tv_mistake);
        tvTimer = findViewById(R.id.tv_timer);
        tvResult = findViewById(R.id.tv_result);

        type = getIntent().getIntExtra(Constants.HISTORY_TYPE, DBHelper.DB_HISTORY_TYPE);
        allHistories = mydb.getAllHistoriesByType("", type);
        // Shuffling here gives a different question order on each run.
        Collections.shuffle(allHistories);
        currentIndex = 0;
        displayCurrentTest();

        btnNextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer is checked in onAnimationEnd, after the fade finishes, not at the
                // moment of the tap.
                Animation anim = AnimationUtils.loadAnimation(TestActivity.this, R.anim.fade_in);
                view.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        boolean result = false;
                        // Relies on one of the two views being set. The button is hidden with no
                        // entries and after the last question, so it cannot be tapped while
                        // neither view is set.
                        if (currentChoice != null) {
                            result = currentChoice.checkAnswer();
                        } else {
                            result = currentWriting.checkAnswer();
                        }
                        next(result);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });

        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
            }
        });

        pieChart = findViewById(R.id.pieResult);
        // Starts the elapsed-time ticker. next removes it when the test ends, and restart posts it
        // again.
        testTimer.postDelayed(tickTokRunner, 10);
        // Carregar anúncios
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Este retorno de chamada será chamado quando um anúncio
                // é carregado no widget de exibição de anúncios.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Este retorno de chamada será acionado quando o anúncio não puder carregar um anúncio.
            }

            @Override
            public void onAdOpened() {
                // Este retorno de chamada será chamado quando um anúncio for aberto.
            }

            @Override
            public void onAdClicked() {
                // Este retorno de chamada será chamado quando um usuário clicar em um anúncio.
            }

            @Override
            public void onAdLeftApplication() {
                // Este retorno de chamada será chamado quando um usuário começará um intent.
            }
            @Override
            public void onAdClosed() {
                // Este retorno de chamada será chamado quando um usuário estiver prestes a voltar
                // para o aplicativo após clicar em um anúncio.
            }
        });
    }

    private void displayChart() {
        pieEntries = new ArrayList<>();
        // Slice sizes are the two counts. The second argument is attached only as the entry's data
        // object.
        pieEntries.add(new PieEntry( nOfCorrect, 0));
        pieEntries.add(new PieEntry( nOfMistake,1));

        pieDataSet = new PieDataSet(pieEntries, getString(R.string.learning_write_result));

        pieData = new PieData(pieDataSet);
        pieChart.setData(pieData);

        pieDataSet.setColors(ColorTemplate.JOYFUL_COLORS);
        pieDataSet.setSliceSpace(2f);
        pieDataSet.setValueTextColor(Color.WHITE);
        pieDataSet.setValueTextSize(10f);
        pieDataSet.setSliceSpace(5f);

        // Multiplying by 100.0 forces floating-point division before truncation. For example, 2
        // correct and 1 mistake gives 200 / 3 = 66.67, which is cast to 66 and shown as "66 %".
        int progresResult = (int) ((nOfCorrect *100.0)/(nOfCorrect + nOfMistake));
        pieChart.setCenterText(String.format("%d %%", progresResult));

    }

    /**
     * Reachable only from the finish screen, where next has already removed the ticker, so posting
     * it once here does not start a second ticker. The view fields are cleared before
     * displayCurrentTest builds a fresh one.
     */
    private void restart() {
        currentChoice = null;
        currentWriting = null;
        llFinishTest.setVisibility(View.GONE);
        llLearningContent.setVisibility(View.VISIBLE);
        Collections.shuffle(allHistories);
        currentIndex = 0;
        nOfMistake =0;
        nOfCorrect =0;
        displayCurrentTest();
        // The counters are reset before the ticker is posted, so the first tick shows "0,00 s".
        second = 0;
        remainSecond = 0;
        testTimer.postDelayed(tickTokRunner, 10);
    }

    private void displayCurrentTest() {
        Random random = new Random();
        // nextInt(2) returns 0 or 1. A 1 builds a multiple-choice view and a 0 builds a writing
        // view, each about half the time.
        int testType = random.nextInt(2);
        // Drops the previous question's view before a new one is added.
        llLearningContent.removeAllViews();
        // Shows the button again after a restart, because the last question hides it. With no
        // entries there is no question, so the button is hidden.
        if (currentIndex < allHistories.size()) {
            btnNextQuestion.setVisibility(View.VISIBLE);
        } else {
            btnNextQuestion.setVisibility(View.GONE);
            return;
        }
        if (testType == 1) {
            ChoiceTestView choiceTestView = new ChoiceTestView(this, null, mydb, false);
            choiceTestView.testListener = this;
            llLearningContent.addView(choiceTestView);
            choiceTestView.initData(allHistories.get(currentIndex));
            currentChoice = choiceTestView;
            currentWriting = null;
        } else {
            WritingTestView writingTestView = new WritingTestView(this, null);
            writingTestView.testListener = this;
            llLearningContent.addView(writingTestView);
            writingTestView.initData(allHistories.get(currentIndex));
            currentWriting = writingTestView;
            currentChoice = null;
        }
        // Progress is shown 1-based, so the first of 20 entries shows as 1 of 20.
        tvTestProgress.setText(
                String.format(getString(R.string.learning_test_progress), (currentIndex + 1),
                        allHistories.size()));
    }

    @Override
    public void next(boolean isCorrect) {
        if (isCorrect) {
            nOfCorrect++;
        } else {
            nOfMistake++;
        }
        // With 5 entries, indexes 0 to 3 advance to the next question, and an answer at index 4
        // ends the test.
        if (currentIndex < allHistories.size() - 1) {
            currentIndex++;
            displayCurrentTest();
        } else {
            btnNextQuestion.setVisibility(View.GONE);
            // Stopping the ticker freezes the label at the final elapsed time.
            testTimer.removeCallbacks(tickTokRunner);
            displayResult();
        }
    }

    private void displayResult() {
        //Display chart of the results
        llLearningContent.setVisibility(View.GONE);
        llFinishTest.setVisibility(View.VISIBLE);
        btnNextQuestion.setVisibility(View.GONE);
        displayChart();
        tvCorrect.setText(String.format(getString(R.string.learning_test_result_correct), nOfCorrect));
        tvMistake.setText(String.format(getString(R.string.learning_test_result_mistake), nOfMistake));
        // A tie counts as good, so 3 correct and 3 mistakes shows the good message.
        if (nOfCorrect < nOfMistake){
            tvResult.setText(getString(R.string.learning_write_result_bad));
        } else {
            tvResult.setText(getString(R.string.learning_write_result_good));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callbacks keeps the self-reposting ticker from running after the activity
        // is destroyed.
        testTimer.removeCallbacks(tickTokRunner);
    }
}
