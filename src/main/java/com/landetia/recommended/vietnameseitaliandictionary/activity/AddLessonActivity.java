/*
 * Builds a lesson from a name and any number of definition rows that the user adds and removes on
 * screen. The floating button appends a DefinitionItemView to both the layout and
 * lstDefinitionView, and delete() removes it from both, so the two stay in step. Saving finds or
 * creates the type by its trimmed name, then writes each row that has both a word and a
 * definition, tagged with that type's id and the current time. It then returns to
 * YourLessonsActivity.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.view.DefinitionItemView;
import com.landetia.recommended.vietnameseitaliandictionary.view.DeleteDefinitionDelegate;

import java.util.ArrayList;
import java.util.Date;

public class AddLessonActivity extends AppCompatActivity implements DeleteDefinitionDelegate{

    private FloatingActionButton fabAddDefinition;
    private LinearLayout llDefinitions;
    private TextInputEditText edtLessonName;
    private ScrollView svDefinitions;
    /**
     * Holds the same rows as llDefinitions in the order they were added; save walks this list
     * rather than the layout's children.
     */
    private ArrayList<DefinitionItemView> lstDefinitionView;
    private Toolbar toolbar;
    private DBHelper mydb ;
    QDictions dictions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lesson);
        mydb = new DBHelper(this);
        // One QDictions instance is created here and shared by every definition row built below.
        dictions = new QDictions(this);

        toolbar = findViewById(R.id.toolbar);
        fabAddDefinition = findViewById(R.id.fab_add_definition);
        llDefinitions = findViewById(R.id.ll_definitions);
        edtLessonName = findViewById(R.id.edt_lesson_name);
        svDefinitions = findViewById(R.id.sv_definitions);
        lstDefinitionView = new ArrayList<>();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_lesson));

        fabAddDefinition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows are built in code, so no attribute set is passed.
                DefinitionItemView definitionItemView = new DefinitionItemView(AddLessonActivity.this,null, dictions);
                // Lets the row's own delete action call back into delete() below.
                definitionItemView.delegate = AddLessonActivity.this;
                llDefinitions.addView(definitionItemView);
                lstDefinitionView.add(definitionItemView);

                // post defers the scroll until the new row has been laid out, so
                // fullScroll(FOCUS_DOWN) reaches the row just added.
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
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_save:
                String lessonName = edtLessonName.getText().toString();

                // A blank or whitespace-only name saves nothing and only moves focus to the field,
                // yet the item still counts as handled.
                if(lessonName==null || "".contentEquals(lessonName.trim())){
                    edtLessonName.requestFocus();
                    return true;
                }

                // A null result means no lesson of that name exists yet, so one is inserted;
                // saving " Verbs " after "Verbs" adds the rows to the existing lesson.
                HistoryType historyType = mydb.findType(lessonName.trim());
                if(historyType==null)
                    historyType = mydb.insertType(lessonName.trim());

                for(DefinitionItemView definitionItemView: lstDefinitionView){
                    TSHistory tsHistory = definitionItemView.getSelectedItem();

                    // Rows missing a word or a definition are skipped without notice, so a lesson
                    // whose rows are all blank still creates the type.
                    if(tsHistory.getWord()==null || "".contentEquals(tsHistory.getWord()))
                        continue;

                    if(tsHistory.getDefinition()==null || "".contentEquals(tsHistory.getDefinition()))
                        continue;

                    // Every row written in this pass gets its own timestamp in milliseconds since
                    // the epoch, taken as it is written.
                    mydb.insertOrUpdateHistory(tsHistory.getDictName(),
                            tsHistory.getWord(),
                            tsHistory.getWordMeaning(),
                            tsHistory.getFromLanguage(),
                            tsHistory.getToLanguage(),
                            new Date().getTime(),
                            historyType.getId(),
                            tsHistory.getDefinition(),
                            tsHistory.getPronunciation(),
                            tsHistory.getSameTypeSequence()
                    );

                }


                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                // YourLessonsActivity in the stack, including this one.
                Intent i = new Intent(AddLessonActivity.this, YourLessonsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_lesson, menu);
        return true;
    }

    @Override
    public void delete(DefinitionItemView view) {
        llDefinitions.removeView(view);
        lstDefinitionView.remove(view);
    }
}
