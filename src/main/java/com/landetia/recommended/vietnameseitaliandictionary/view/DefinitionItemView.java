package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.DictionaryConstants;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One row of a lesson being written: a word picked from the dictionaries (suggested as it is typed)
 * and the definition to learn for it, prefilled from the picked entry and free to edit. The delete
 * control hands the row to the delegate.
 */
public class DefinitionItemView extends LinearLayout {
    private AutoCompleteTextView edtWord;
    private TextView tvMeaning;
    private EditText edtDefinition;
    private ImageView ivDelete;
    private QDictions dictions;
    /**
     * The dictionary entry the row stands for, or null while the typed word has none picked.
     */
    private Word selectedWord;
    /**
     * The stored row's id for a row built from a saved word; 0 for a new row.
     */
    private int historyId = 0;

    public DeleteDefinitionDelegate delegate;

    public DefinitionItemView(Context context, AttributeSet attrs, QDictions dictions) {
        super(context, attrs);
        this.dictions = dictions;
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_definition_item, this, true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) UIUtil.convertDpToPx(context, 8);
        layoutParams.setMargins(margin, margin, margin, margin);
        setLayoutParams(layoutParams);
        setBackgroundResource(R.drawable.views_definition_item_background);

        edtWord = findViewById(R.id.view_definition_item_word);
        tvMeaning = findViewById(R.id.view_definition_item_meaning);
        edtDefinition = findViewById(R.id.view_definition_item_definition);
        ivDelete = findViewById(R.id.view_definition_item_delete);

        edtWord.setThreshold(1);
        edtWord.setAdapter(new SuggestionAdapter(context));
        edtWord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Word picked = (Word) parent.getItemAtPosition(position);
                selectEntry(picked);
            }
        });
        edtWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the word away from the picked entry drops that entry.
                if (selectedWord != null && !s.toString().trim().contentEquals(selectedWord.getMatched())) {
                    selectedWord = null;
                    tvMeaning.setText("");
                    tvMeaning.setVisibility(GONE);
                }
            }
        });

        ivDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.delete(DefinitionItemView.this);
                }
            }
        });
    }

    /**
     * A row for a word already in the lesson: its word, stored entry, definition and id.
     */
    public DefinitionItemView(Context context, AttributeSet attrs, QDictions dictions, TSHistory history) {
        this(context, attrs, dictions);
        historyId = history.getId() != null ? history.getId() : 0;
        Word word = new Word();
        word.setMatched(history.getWord());
        word.setContent(history.getWordMeaning());
        word.setDictName(history.getDictName());
        word.setSameTypeSequence(history.getSameTypeSequence());
        word.setPronunciation(history.getPronunciation());
        word.setDefinition(history.getDefinition());
        // false: no suggestion list for text set here.
        edtWord.setText(history.getWord(), false);
        selectedWord = word;
        showMeaning(word);
        edtDefinition.setText(history.getDefinition());
    }

    /**
     * Takes the picked suggestion's entry, looked up again in its own dictionary, and prefills the
     * definition from it.
     */
    private void selectEntry(Word picked) {
        Word entry = picked;
        List<Word> entries = dictions.lookupRawWordInDicts(picked.getMatched());
        for (Word w : entries) {
            if (w.getDictName() != null && w.getDictName().contentEquals(String.valueOf(picked.getDictName()))) {
                entry = w;
                break;
            }
        }
        selectedWord = entry;
        edtWord.setText(entry.getMatched(), false);
        edtWord.setSelection(edtWord.getText().length());
        showMeaning(entry);
        // QDictions gives each entry its first important meaning as its definition.
        edtDefinition.setText(entry.getDefinition() != null ? entry.getDefinition().trim() : "");
    }

    private void showMeaning(Word word) {
        String meaning = "";
        if (word.getContent() != null) {
            if ("h".contentEquals(String.valueOf(word.getSameTypeSequence()))) {
                meaning = UIUtil.getShortDisplayH(word.getContent());
            } else if ("m".contentEquals(String.valueOf(word.getSameTypeSequence()))) {
                meaning = UIUtil.getShortDisplayM(word.getContent());
            } else if ("x".contentEquals(String.valueOf(word.getSameTypeSequence()))) {
                meaning = UIUtil.subString(UIUtil.removeXdxf4Span(word.getContent()), DictionaryConstants.MAX_DISPLAY_LENGTH);
            }
        }
        tvMeaning.setText(meaning);
        tvMeaning.setVisibility("".contentEquals(meaning) ? GONE : VISIBLE);
    }

    /**
     * The row as a lesson word. The word is the typed text; when no suggestion was picked, its
     * entry is looked up by that exact word. A word no dictionary holds keeps no entry data.
     */
    public TSHistory getSelectedItem() {
        String word = edtWord.getText().toString().trim();
        if (selectedWord == null && !"".contentEquals(word)) {
            List<Word> entries = dictions.lookupRawWordInDicts(word);
            if (entries.size() > 0) {
                selectedWord = entries.get(0);
            }
        }
        TSHistory item = new TSHistory();
        item.setId(historyId);
        item.setWord(word);
        item.setDefinition(edtDefinition.getText().toString().trim());
        item.setFromLanguage("");
        item.setToLanguage("");
        if (selectedWord != null) {
            item.setDictName(selectedWord.getDictName());
            item.setWordMeaning(selectedWord.getContent());
            item.setSameTypeSequence(selectedWord.getSameTypeSequence());
            item.setPronunciation(selectedWord.getPronunciation());
        }
        return item;
    }

    /**
     * Suggests the headwords that start with the typed text, found by QDictions.findRaw on the
     * filter's worker thread.
     */
    private class SuggestionAdapter extends ArrayAdapter<Word> {
        private final ArrayList<Word> suggestions = new ArrayList<>();

        SuggestionAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Word getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(suggestions.get(position).getMatched());
            return view;
        }

        @Override
        public Filter getFilter() {
            return suggestionFilter;
        }

        private final Filter suggestionFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && !"".contentEquals(constraint.toString().trim())) {
                    List<Word> words = new ArrayList<>(Arrays.asList(dictions.findRaw(constraint.toString().trim())));
                    results.values = words;
                    results.count = words.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                suggestions.clear();
                if (results.values != null) {
                    suggestions.addAll((List<Word>) results.values);
                }
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Word) resultValue).getMatched();
            }
        };
    }
}
