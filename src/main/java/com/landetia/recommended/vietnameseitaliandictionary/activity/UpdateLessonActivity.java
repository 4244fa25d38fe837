/*
 * Edits one lesson: its name and the words stored under it. onCreate loads the lesson type named
 * by the intent extra, falling back to the history type id, and builds one DefinitionItemView per
 * stored word. Saving renames or creates the type, writes each filled-in row under its id, and
 * returns to YourLessonsActivity. Deleting a row goes through the delete callback, which removes
 * the database record and the view together, while the menu's delete action removes the whole
 * lesson.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.view.DefinitionItemView;
import com.landetia.recommended.vietnameseitaliandictionary.view.DeleteDefinitionDelegate;

import java.util.ArrayList;
import java.util.Date;

public class UpdateLessonActivity extends AppCompatActivity implements DeleteDefinitionDelegate {

    private Toolbar toolbar;
    private TextInputEditText edtLessonName;
    private FloatingActionButton fabAddDefinition;
    private LinearLayout llDefinitions;
    private DBHelper mydb;
    QDictions dictions;

    private ScrollView svDefinitions;
    /**
     * Kept in step with the children of llDefinitions: every add and every remove touches both,
     * since save reads rows only from this list.
     */
    private ArrayList<DefinitionItemView> lstDefinitionView;

    private ArrayList<TSHistory> lstWords;

    /**
     * The lesson being edited. It is null when the id has no stored type, and in that case save
     * inserts a new one.
     */
    private HistoryType typeObj;

    AlertDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_lesson);
        toolbar = findViewById(R.id.toolbar);
        edtLessonName = findViewById(R.id.edt_lesson_name);
        mydb = new DBHelper(this);
        dictions = new QDictions(this);
        fabAddDefinition = findViewById(R.id.fab_add_definition);
        llDefinitions = findViewById(R.id.ll_definitions);
        edtLessonName = findViewById(R.id.edt_lesson_name);

        svDefinitions = findViewById(R.id.sv_definitions);
        lstDefinitionView = new ArrayList<>();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without the extra, the screen opens the history type.
        int historyTypeId = getIntent().getIntExtra(Constants.HISTORY_TYPE, DBHelper.DB_HISTORY_TYPE);

        typeObj = mydb.getHistoryType(historyTypeId);
        if(typeObj != null) {
            getSupportActionBar().setTitle(typeObj.getName());
            edtLessonName.setText(typeObj.getName());
            // The favorite and history types keep their fixed names, so the name field is disabled
            // for them.
            if(typeObj.getId() == DBHelper.DB_FAVORITE_TYPE || typeObj.getId() == DBHelper.DB_HISTORY_TYPE) {
                edtLessonName.setEnabled(false);
            }
        }

        // Each stored word of this lesson becomes one prefilled row.
        lstWords = mydb.getAllHistoriesByType("", historyTypeId);

        for(TSHistory word : lstWords) {

            DefinitionItemView definitionView = new DefinitionItemView(this, null, dictions, word);
            definitionView.delegate = this;
            llDefinitions.addView(definitionView);
            lstDefinitionView.add(definitionView);


        }

        fabAddDefinition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new empty row, built without a word; save skips any row left without a word or
                // definition.
                DefinitionItemView definitionView = new DefinitionItemView(UpdateLessonActivity.this,  null,dictions);
                definitionView.delegate = UpdateLessonActivity.this;
                llDefinitions.addView(definitionView);

                lstDefinitionView.add(definitionView);
                // The scroll is posted so it runs after the new row has been laid out; run at
                // once, the scroll view would stop above the new row.
                svDefinitions.post(new Runnable() {
                    @Override
                    public void run() {
                        svDefinitions.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });


            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save:
                String lessonName = edtLessonName.getText().toString();
                // A name that is blank after trimming blocks the save and moves focus to the
                // field; returning true marks the menu item as handled.
                if("".contentEquals(lessonName.trim())) {
                    edtLessonName.requestFocus();
                    return true;
                }

                // An existing lesson is renamed. Otherwise a new lesson is inserted and the words
                // go under it, unless one with the same trimmed name already exists, in which case
                // save stops here and nothing else is written.
                if(typeObj != null && mydb.getHistoryType(typeObj.getId()) != null) {
                    mydb.updateType(typeObj.getId(), lessonName.trim());
                } else {
                    if(mydb.findType(lessonName.trim()) != null) {
                        return true;
                    } else {
                        typeObj = mydb.insertType(lessonName.trim());
                    }
                }

                for(DefinitionItemView definitionView : lstDefinitionView) {

                    TSHistory tsHistory = definitionView.getSelectedItem();

                    // Rows missing either a word or a definition (null or empty) are not saved.
                    if(tsHistory.getDefinition() == null || "".contentEquals(tsHistory.getDefinition()) || tsHistory.getWord() == null || "".contentEquals(tsHistory.getWord())) {
                        continue;
                    }

                    // Every saved row is stamped with the current time and filed under the id of
                    // typeObj, which the branch above has set for both a renamed and a new lesson.
                    mydb.insertOrUpdateHistory(tsHistory.getDictName(), tsHistory.getWord(), tsHistory.getWordMeaning(), tsHistory.getFromLanguage(), tsHistory.getToLanguage(), new Date().getTime(), typeObj.getId(), tsHistory.getDefinition(), tsHistory.getPronunciation(),  tsHistory.getSameTypeSequence());

                }
                
                // CLEAR_TOP finishes any activities above an existing YourLessonsActivity, and
                // that screen reloads its list in onStart, so the saved lesson shows up there.
                Intent your_lessons = new Intent(this, YourLessonsActivity.class);
                your_lessons.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                your_lessons.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(your_lessons);

                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_delete:
                // This case is reachable only when the menu showed the item. onCreateOptionsMenu
                // shows it only for a stored lesson that is neither the history nor the favorite
                // type, so typeObj is set here.
                new AlertDialog.Builder(this)

                        .setMessage(String.format(getString(R.string.remove_lesson), typeObj.getName()))
                        .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // After the type is deleted, going back leaves this screen without
                                // saving anything.
                                mydb.deleteType(typeObj.getId());

                                onBackPressed();
                            }

                        })
                        .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_lesson, menu);

        MenuItem deleteLessonItem = menu.findItem(R.id.action_delete);
        // Hidden too when no stored lesson was found, as there is nothing to delete.
        if(typeObj == null || typeObj.getId() == DBHelper.DB_HISTORY_TYPE || typeObj.getId() == DBHelper.DB_FAVORITE_TYPE) {
            deleteLessonItem.setVisible(false);
        }

        return true;
    }

    /**
     * Called from a row's delete control. It asks for confirmation, then removes the word's record
     * by id and drops the row from both the layout and lstDefinitionView, so a later save won't
     * write the word back. A row with no selected item is ignored.
     */
    @Override
    public void delete(final DefinitionItemView view) {
        final TSHistory currentItem = view.getSelectedItem();
        if(currentItem == null)
            return;

        deleteDialog = new AlertDialog.Builder(this)
                .setMessage(String.format(getResources().getString(R.string.remove_history), currentItem.getWord()))
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mydb.deleteHistory(currentItem.getId());

                        llDefinitions.removeView(view);
                        lstDefinitionView.remove(view);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delete dialog is dismissed when the screen is paused or destroyed, so its window
        // does not outlive the activity.
        if(deleteDialog != null && deleteDialog.isShowing()){
            deleteDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(deleteDialog != null && deleteDialog.isShowing()){
            deleteDialog.dismiss();
        }
    }
}
