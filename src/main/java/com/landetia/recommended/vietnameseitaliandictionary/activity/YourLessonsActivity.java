/*
 * Shows every lesson type from the database in a RecyclerView and opens AddLessonActivity from the
 * add button. The list, the adapter and the layout manager are rebuilt in onStart rather than
 * onCreate, so returning from the add or edit screens shows current data. In landscape the lessons
 * are laid out in a two-column grid; otherwise they form a single column.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.RecyclerViewLessonAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;

public class YourLessonsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private FloatingActionButton fabAddLesson;
    private DBHelper mydb;

    ArrayList<HistoryType> dataModels;
    RecyclerView mListView;
    RecyclerViewLessonAdapter lAdapter;
    private RecyclerView.LayoutManager mLessonLayoutManager;
    private RecyclerView.LayoutManager mLessonLayoutLandscapeManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_lessons);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.your_lessons));
        mListView=findViewById(R.id.lesson_list);
        fabAddLesson = findViewById(R.id.fab_add_lesson);
        mydb = new DBHelper(this);
        fabAddLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent add_lesson = new Intent(YourLessonsActivity.this, AddLessonActivity.class);
                // With CLEAR_TOP, an AddLessonActivity already in the back stack is brought
                // forward and the activities above it are finished.
                add_lesson.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                add_lesson.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(add_lesson);

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start runs a fresh query and builds a new adapter over its results.
        ArrayList<HistoryType> listTS = mydb.getAllHistoryTypes();
        dataModels = new ArrayList<>();

        dataModels.addAll(listTS);
        lAdapter=new RecyclerViewLessonAdapter(this, dataModels);
        mLessonLayoutManager = new LinearLayoutManager(this);
        mLessonLayoutLandscapeManager = new GridLayoutManager(this, 2);

        // Utils.getLandscapeOrientation picks the manager; both managers are created each time,
        // but only one is attached.
        if(Utils.getLandscapeOrientation(this)) {


            mListView.setLayoutManager(mLessonLayoutLandscapeManager);
        }else {

            mListView.setLayoutManager(mLessonLayoutManager);
        }

        mListView.setAdapter(lAdapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is assigned only in onStart, so it can still be null if the activity is
        // destroyed before it starts.
        if(lAdapter != null) {
            lAdapter.onDestroy();
        }
    }

}
