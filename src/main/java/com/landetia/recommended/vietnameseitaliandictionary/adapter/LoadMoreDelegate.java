package com.landetia.recommended.vietnameseitaliandictionary.adapter;

/**
 * The interface Load more delegate.
 */
public interface LoadMoreDelegate {

    /**
     * Load more.
     */
    void loadMore();
}
