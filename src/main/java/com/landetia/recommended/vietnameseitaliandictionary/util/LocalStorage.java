/*
 * Wraps an app-private SharedPreferences file named DICT_PREFERENCE, opened once in the
 * constructor and held alongside the given Context for later reads and writes.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {

    private Context context;
    private SharedPreferences sharedPreferences;

    private static final String DICT_PREFERENCE = "DICT_PREFERENCE";
    private static final String CURRENT_DICTIONARY = "CURRENT_DICTIONARY";

    public LocalStorage(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(DICT_PREFERENCE, Context.MODE_PRIVATE);
    }
}
