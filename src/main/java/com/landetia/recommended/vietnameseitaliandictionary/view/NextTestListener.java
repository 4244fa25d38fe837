package com.landetia.recommended.vietnameseitaliandictionary.view;

/**
 * Told by a test view when the current question has been answered.
 */
public interface NextTestListener {
    /**
     * Next.
     *
     * @param correct whether the answer given was right
     */
    void next(boolean correct);
}
