/*
 * Searches the dictionary off the UI thread and shows the matches in a ListView. searchWord starts
 * an AsyncTask whose background step calls QDictions.findRaw and marks each result with the star
 * icon and the history type. It then replaces the adapter's list on the UI thread. dataModels is
 * the list WordsAdapter was given, so it is changed only on the UI thread and followed by
 * notifyDataSetChanged.
 */
package com.landetia.recommended.vietnameseitaliandictionary.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.WordsAdapter;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.LocalStorage;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;

import java.util.ArrayList;
import java.util.Arrays;

public class WordListFragment extends Fragment {

    QDictions dictions;
    ListView mListView;
    WordsAdapter lAdapter;
    ArrayList<Word> dataModels;
    private LocalStorage storage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View lView = inflater.inflate(R.layout.wordlist, container, false);
        mListView = lView.findViewById(R.id.word_list);
        storage = new LocalStorage(getContext());
        dictions = new QDictions(getContext());
        dataModels = new ArrayList<>();
        lAdapter = new WordsAdapter(getContext(), dataModels);
        mListView.setAdapter(lAdapter);
        return lView;
    }

    /**
     * Must be called after onCreateView, because the task uses dictions, dataModels and lAdapter,
     * which are created there.
     */
    public void searchWord(String text) {
        new SearchWordAsyncTask().execute(text);
    }

    class SearchWordAsyncTask extends AsyncTask<String,String,Void>{
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }

        @Override
        protected Void doInBackground(String... strings) {
            // Only the first argument is searched, and any others are ignored.
            String text = strings[0];
            Word[] words = dictions.findRaw(text);
            // Each result gets the star icon and DBHelper.DB_HISTORY_TYPE before the adapter sees
            // it.
            for (int i = 0; i < words.length; i ++) {
                words[i].setImageSource(R.drawable.icn_star);
                words[i].setType(DBHelper.DB_HISTORY_TYPE);
            }
            // The list is replaced on the UI thread, beside its notification. Once the fragment is
            // detached there is no activity, and both are skipped.
            if(getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataModels.clear();
                    dataModels.addAll(Arrays.asList(words));
                    lAdapter.notifyDataSetChanged();
                }
            });
            return null;
        }
    }
}
