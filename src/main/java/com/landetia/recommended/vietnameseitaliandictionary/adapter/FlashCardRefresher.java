package com.landetia.recommended.vietnameseitaliandictionary.adapter;

/**
 * The interface Flash card refresher.
 */
public interface FlashCardRefresher {
    /**
     * Refresh.
     */
    void refresh();
}
