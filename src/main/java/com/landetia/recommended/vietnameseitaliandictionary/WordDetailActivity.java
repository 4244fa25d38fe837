package com.landetia.recommended.vietnameseitaliandictionary;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.view.WordDetailItemView;

import java.util.Date;
import java.util.List;

/**
 * Full entry of one word: a WordDetailItemView card for each dictionary that holds it, or for the
 * entry the caller passed when none does. Opening a word that is not saved yet records it in
 * History.
 */
public class WordDetailActivity extends AppCompatActivity {

    private TextToSpeech ttsp;
    private QDictions dictions;
    private DBHelper mydb;
    private LinearLayout llWordDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);

        Toolbar toolbar = findViewById(R.id.activity_word_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra keys are the ones every caller puts.
        Intent intent = getIntent();
        String title = intent.getStringExtra("activity_title");
        String word = intent.getStringExtra("word");
        String content = intent.getStringExtra("word_content");
        String dictName = intent.getStringExtra("dict_name");
        String definition = intent.getStringExtra("definition");
        String sameTypeSequence = intent.getStringExtra("same_type_sequence");

        getSupportActionBar().setTitle(title);

        llWordDetail = findViewById(R.id.activity_word_detail_items);
        ttsp = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
        dictions = new QDictions(this);
        mydb = new DBHelper(this);

        // The passed entry stands in for the dictionaries when none of them holds the word.
        Word passedWord = new Word();
        passedWord.setMatched(word);
        passedWord.setContent(content);
        passedWord.setDictName(dictName);
        passedWord.setDefinition(definition);
        passedWord.setSameTypeSequence(sameTypeSequence);

        List<Word> words = null;
        if (word != null) {
            words = dictions.lookupRawWordInDicts(word);
        }
        if (words == null || words.size() == 0) {
            // A word with no entry anywhere, such as a lesson word typed in by hand, shows no card.
            if (content != null) {
                WordDetailItemView wordDetailItemView = new WordDetailItemView(this, null, ttsp, dictions);
                wordDetailItemView.init(passedWord, true);
                llWordDetail.addView(wordDetailItemView);
            }
        } else {
            int idx = 0;
            for (Word w : words) {
                WordDetailItemView wordDetailItemView = new WordDetailItemView(this, null, ttsp, dictions);
                wordDetailItemView.init(w, true);
                llWordDetail.addView(wordDetailItemView, idx);
                idx++;
                // The pronunciation comes from the dictionary the caller's entry was taken from.
                if (dictName != null && dictName.contentEquals(String.valueOf(w.getDictName()))) {
                    passedWord.setPronunciation(w.getPronunciation());
                }
            }
            if (content == null) {
                // No content passed: the first dictionary's entry is the one recorded.
                passedWord = words.get(0);
            }
        }

        // A word already saved, in History or in any folder, stays where it is.
        if (word != null && mydb.findWord(word) == null) {
            mydb.insertOrUpdateHistory(passedWord.getDictName(), word, passedWord.getContent(), "", "",
                    new Date().getTime(), DBHelper.DB_HISTORY_TYPE, passedWord.getDefinition(),
                    passedWord.getPronunciation(), passedWord.getSameTypeSequence());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (ttsp != null) {
            ttsp.stop();
            ttsp.shutdown();
        }
        super.onDestroy();
    }
}
