package com.landetia.recommended.vietnameseitaliandictionary.view;

/**
 * Told by a learning view when the learner moves on to the next word.
 */
public interface NextLearningListener {
    /**
     * Next.
     */
    void next();
}
