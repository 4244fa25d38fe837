/*
 * Shows one lesson, identified by the integer type passed in the starting intent, and leads to its
 * study modes. onCreate reads the type and the lesson name, fills the title and an item count from
 * DBHelper, and loads every history row of that type into an auto-cycling slider. When the lesson
 * has no rows, it hides the slider and all five mode entries. Each mode entry and the edit menu
 * action start another activity that carries the same type under Constants.HISTORY_TYPE, so the
 * type field is the state every handler shares.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.SliderLessonAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.smarteist.autoimageslider.SliderView;

import java.util.List;

public class LessonDetailActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Database helper created in onCreate and used only there, for the count and the slider rows.
     */
    private DBHelper mydb;
    /**
     * Read once from the intent and forwarded unchanged to every launched screen; the click
     * listeners read this field, and it is set before they are registered.
     */
    private int type;
    private SliderView sliderView;
    private SliderLessonAdapter sliderAdapter;
    private LinearLayout llLearning, llMemoryCard, llMatchGame, llTest, llWrite;
    private TextView tvLessonName, tvLessonDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detail);
        mydb = new DBHelper(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Relies on setSupportActionBar having been called on the line above; without it
        // getSupportActionBar could return null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sliderView = (SliderView) findViewById(R.id.lessonSlider);
        llLearning = findViewById(R.id.ll_learning);
        llMemoryCard = findViewById(R.id.ll_memorycard);
        llMatchGame = findViewById(R.id.ll_matchgame);
        llTest = findViewById(R.id.ll_test);
        llWrite = findViewById(R.id.ll_write);
        tvLessonName = (TextView) findViewById(R.id.tv_lesson_name);
        tvLessonDesc = (TextView) findViewById(R.id.tv_lesson_desc);

        // Falls back to DBHelper.DB_HISTORY_TYPE when the caller put no type extra, so the screen
        // still opens with that default lesson.
        type = getIntent().getIntExtra(Constants.HISTORY_TYPE, DBHelper.DB_HISTORY_TYPE);
        // There is no default here: if the extra is absent this is null, and the null goes as is
        // to both the text view and the toolbar title.
        String lessonName = getIntent().getStringExtra(Constants.TYPE_NAME);
        tvLessonName.setText(lessonName);
        // The count is queried separately from the slider list below, and it becomes the only
        // argument when the learning_title_definition resource is used as a format pattern.
        int nCount = mydb.countByType(type);
        String msg = String.format(getString(R.string.learning_title_definition), nCount);
        tvLessonDesc.setText(msg);

        getSupportActionBar().setTitle(lessonName);
        sliderView = findViewById(R.id.lessonSlider);

        // The same list fills the slider and decides below whether the study entries stay visible.
        List<TSHistory> lstItems = mydb.getAllHistoriesByType("", type);
        sliderAdapter = new SliderLessonAdapter(this);
        // The adapter is attached empty and gets its rows later through renewItems, after the
        // cycling and indicator colours are set.
        sliderView.setSliderAdapter(sliderAdapter);
        // Auto cycle back and forth
        sliderView.setAutoCycleDirection(2);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);

        sliderAdapter.renewItems(lstItems);

        // An empty lesson leaves only the name and description on screen, so no mode screen can be
        // opened for a type with no rows.
        if (lstItems.size() == 0) {
            sliderView.setVisibility(View.GONE);
            llLearning.setVisibility(View.GONE);
            llMemoryCard.setVisibility(View.GONE);
            llWrite.setVisibility(View.GONE);
            llMatchGame.setVisibility(View.GONE);
            llTest.setVisibility(View.GONE);
        } else {
            // Only the slider is made visible here; the five entries keep whatever visibility the
            // layout gives them.
            sliderView.setVisibility(View.VISIBLE);
        }

        // The five listeners below share the same steps: play Utils.setAnimation on the tapped
        // entry, then start that mode with the lesson type. With CLEAR_TOP, if that screen is
        // already in the task, the activities above it are closed before it is shown.
        llLearning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), llLearning);
                Intent intent = new Intent(LessonDetailActivity.this, LearningActivity.class);
                intent.putExtra(Constants.HISTORY_TYPE, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        llMemoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), llMemoryCard);
                Intent intent = new Intent(LessonDetailActivity.this, MemoryCardActivity.class);
                intent.putExtra(Constants.HISTORY_TYPE, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        llMatchGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), llMatchGame);
                Intent intent = new Intent(LessonDetailActivity.this, MatchGameActivity.class);
                intent.putExtra(Constants.HISTORY_TYPE, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        llTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), llTest);
                Intent intent = new Intent(LessonDetailActivity.this, TestActivity.class);
                intent.putExtra(Constants.HISTORY_TYPE, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        llWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), llWrite);
                Intent intent = new Intent(LessonDetailActivity.this, LearnWritingActivity.class);
                intent.putExtra(Constants.HISTORY_TYPE, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lesson_detail, menu);
        // Returning true makes the inflated menu, including the edit action, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                //This is called when the Home (Up) button is pressed in the action bar.
                onBackPressed();
                return true;
            case R.id.action_edit:
                //Open the lesson editor for this type
                Intent intent = new Intent(LessonDetailActivity.this, UpdateLessonActivity.class);
                // The editor receives only the type, not the lesson name, and is started with the
                // same flags as the mode entries.
                intent.putExtra(Constants.HISTORY_TYPE, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
        }
        // Items not handled above fall through to the default AppCompat handling.
        return super.onOptionsItemSelected(item);
    }
}
