/*
 * Runs a mixed quiz over every saved history entry of one type, in a shuffled order. For each
 * entry, displayCurrentTest picks either a multiple-choice view or a writing view at random and
 * places it as the only child of the content layout. The view reports back through
 * NextTestListener.next, which counts the answer and then moves on or finishes. When it finishes,
 * a panel shows a good or bad message and a pie chart, and restart reshuffles the same list for
 * another pass.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.landetia.recommended.vietnameseitaliandictionary.view.LearnWritingView;
import com.landetia.recommended.vietnameseitaliandictionary.view.NextTestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LearningActivity extends AppCompatActivity implements NextTestListener {

    private Toolbar toolbar;
    private LinearLayout llLearningContent;
    private TextView tvProgress;
    private TextView tvResult;
    /**
     * Index into allHistories of the entry now being tested.
     */
    private int currentIndex;
    private ImageView ivClose;
    private DBHelper mydb;
    private LinearLayout llFinishLearning;
    private Button btnRelearn;
    private int type;
    private ArrayList<TSHistory> allHistories;
    /**
     * Scores for the current pass; next() increments exactly one of them per answer, and restart
     * zeroes both.
     */
    private int nOfCorrect = 0;
    private int nOfMistake = 0;
    private ScrollView svLearningContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning);
        initMobileAds();
        mydb = new DBHelper(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        llLearningContent = findViewById(R.id.ll_learning_content);
        llFinishLearning = findViewById(R.id.ll_finish_learning);
        btnRelearn = findViewById(R.id.btn_restart);
        tvProgress = findViewById(R.id.tv_progress);
        tvResult = findViewById(R.id.tv_result);
        svLearningContent = findViewById(R.id.sv_learning_content);

        // Chooses which history type is loaded, with DBHelper.DB_HISTORY_TYPE when the intent has
        // no extra.
        type = getIntent().getIntExtra(Constants.HISTORY_TYPE, DBHelper.DB_HISTORY_TYPE);

        ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        allHistories = mydb.getAllHistoriesByType("", type);
        // The whole list is one session. It is shuffled here and again on every restart, with no
        // database reload. With no entries no question is shown.
        Collections.shuffle(allHistories);
        currentIndex = 0;
        if (allHistories.size() > 0) {
            displayCurrentTest();
        }

        btnRelearn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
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
     * Draws correct against mistake counts as two slices, with a truncated whole-number score in
     * the centre; for example, 3 correct and 1 mistake show "75 %".
     */
    private void displayChart() {
        pieEntries = new ArrayList<>();

        pieEntries.add(new PieEntry(nOfCorrect , 0));
        pieEntries.add(new PieEntry(nOfMistake , 1));

        pieDataSet = new PieDataSet(pieEntries, getString(R.string.learning_write_result));
        pieData = new PieData(pieDataSet);

        pieChart.setData(pieData);
        pieDataSet.setColors(ColorTemplate.JOYFUL_COLORS);
        pieDataSet.setSliceSpace(2f);
        pieDataSet.setValueTextColor(Color.WHITE);
        pieDataSet.setValueTextSize(10f);
        pieDataSet.setSliceSpace(5f);
        int score = (int)(100 * ((double)nOfCorrect) / (nOfCorrect + nOfMistake));
        pieChart.setCenterText(String.format("%d %%", score));
    }

    private void initMobileAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * Clears the scores, shows the quiz panels again and starts the reshuffled list from its first
     * entry.
     */
    private void restart() {
        nOfMistake = 0;
        nOfCorrect = 0;
        llFinishLearning.setVisibility(View.GONE);
        llLearningContent.setVisibility(View.VISIBLE);
        svLearningContent.setVisibility(View.VISIBLE);
        currentIndex = 0;
        Collections.shuffle(allHistories);
        displayCurrentTest();
    }

    /**
     * nextInt(2) gives 0 or 1 with equal chance: 1 builds a choice test and 0 a writing test. Each
     * view gets this activity as its listener.
     */
    private void displayCurrentTest() {
        Random rand = new Random();
        int  n = rand.nextInt(2);

        // Removing the previous test view first keeps only one test on screen.
        llLearningContent.removeAllViews();
        if (n == 1) {
            ChoiceTestView choiceTestView = new ChoiceTestView(this, null, mydb, true);
            choiceTestView.testListener = this;
            llLearningContent.addView(choiceTestView);
            choiceTestView.initData(allHistories.get(currentIndex));
        }
        else {
            LearnWritingView learnWritingView = new LearnWritingView(this, null);
            learnWritingView.testListener = this;
            llLearningContent.addView(learnWritingView);
            learnWritingView.initData(allHistories.get(currentIndex));
        }

        // Progress is 1-based, so the first entry of 12 reads as 1 of 12.
        tvProgress.setText(String.format(getString(R.string.learning_write_progress), currentIndex + 1, allHistories.size()));
    }

    /**
     * The bad message appears only when correct answers are strictly fewer than mistakes; a tie,
     * such as 5 and 5, gets the good message.
     */
    private void displayDashboard() {
        llFinishLearning.setVisibility(View.VISIBLE);
        llLearningContent.setVisibility(View.GONE);
        svLearningContent.setVisibility(View.GONE);
        tvProgress.setText(getString(R.string.learning_finish));

        if (nOfCorrect < nOfMistake) {
            tvResult.setText(getString(R.string.learning_write_result_bad));
        }
        else {
            tvResult.setText(getString(R.string.learning_write_result_good));
        }

        displayChart();
    }

    @Override
    public void next(boolean correctAnswer) {
        if (correctAnswer) {
            nOfCorrect++;
        }
        else {
            nOfMistake++;
        }

        if (currentIndex < allHistories.size() - 1) {
            currentIndex++;
            displayCurrentTest();
        }
        else {
            displayDashboard();
        }
    }
}
