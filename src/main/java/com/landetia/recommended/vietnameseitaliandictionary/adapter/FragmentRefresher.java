package com.landetia.recommended.vietnameseitaliandictionary.adapter;

/**
 * The interface Fragment refresher.
 */
public interface FragmentRefresher {
    /**
     * Refresh.
     */
    void refresh();
}
