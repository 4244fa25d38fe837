package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import com.landetia.recommended.vietnameseitaliandictionary.model.Word;

/**
 * Callback for showing the detail of a Word.
 */
public interface WordDetailRefresher {
    /**
     * Called with the tapped row's Word; the implementer decides how to display it.
     */
    void viewDetail(Word word);
}
