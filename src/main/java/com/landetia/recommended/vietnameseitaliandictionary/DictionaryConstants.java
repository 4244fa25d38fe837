/*
 * Declares string keys for input text, translated text and the two languages, plus two integer
 * limits, all as public static final constants.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

/**
 * Maintains the global variables in the application.
 */
public class DictionaryConstants {

    /**
     * Each key's string value is identical to its constant's name.
     */
    public static final String INPUT_TEXT = "INPUT_TEXT";
    public static final String TRANSLATE_TEXT = "TRANSLATE_TEXT";
    public static final String FROM_LANGUAGE = "FROM_LANGUAGE";
    public static final String TO_LANGUAGE = "TO_LANGUAGE";

    public static final int PAGE_SIZE = 15;
    public static final int MAX_DISPLAY_LENGTH = 120;

}
