package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import java.util.ArrayList;

/**
 * The interface Click word delegate.
 */
public interface ClickWordDelegate {
    /**
     * Click.
     *
     * @param word     the word
     * @param wordList the word list
     */
    void click(String word, ArrayList<String> wordList);

}
