package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.WordsAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The search result list of the home screen: the dictionary entries that match a search text, as
 * WordsAdapter rows.
 */
public class WordListView extends LinearLayout {

    private QDictions dictions;
    private ListView mListView;
    private WordsAdapter lAdapter;
    private ArrayList<Word> dataModels;

    public WordListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_word_list, this, true);
        mListView = findViewById(R.id.view_word_list_list);
        dictions = new QDictions(context);
        dataModels = new ArrayList<>();
        lAdapter = new WordsAdapter(context, dataModels);
        mListView.setAdapter(lAdapter);
    }

    /**
     * Every call starts a new search; tasks run one after another, so the last text typed gives
     * the list that stays.
     */
    public void searchWord(String text) {
        new SearchWordAsyncTask().execute(text);
    }

    private class SearchWordAsyncTask extends AsyncTask<String, Void, Word[]> {
        @Override
        protected Word[] doInBackground(String... strings) {
            Word[] words = dictions.findRaw(strings[0]);
            for (int i = 0; i < words.length; i++) {
                // Every result is shown with the star icon and given type 1.
                words[i].setImageSource(R.drawable.icn_star);
                words[i].setType(DBHelper.DB_HISTORY_TYPE);
            }
            return words;
        }

        @Override
        protected void onPostExecute(Word[] words) {
            // The list is replaced on the UI thread, together with the notification.
            dataModels.clear();
            dataModels.addAll(Arrays.asList(words));
            lAdapter.notifyDataSetChanged();
        }
    }
}
