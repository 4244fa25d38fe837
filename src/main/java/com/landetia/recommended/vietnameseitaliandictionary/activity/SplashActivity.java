/*
 * Opens DictionaryActivity as soon as it is created and finishes itself, so it does not stay on
 * the back stack.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = new Intent(this, DictionaryActivity.class);
        startActivity(intent);
        finish();
    }
}
