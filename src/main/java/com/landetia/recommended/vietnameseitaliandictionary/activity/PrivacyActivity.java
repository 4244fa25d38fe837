/*
 * Shows the privacy policy: on create the policy URL from resources is loaded into an embedded web
 * view, and a button opens the same URL through an ACTION_VIEW intent in another app. The back
 * icon plays its tap animation and then performs back navigation.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

public class PrivacyActivity extends AppCompatActivity {
    private ImageView ivBack;
    private WebView wvPrivacy;
    private Button btnPrivacy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ivBack = findViewById(R.id.iv_back);
        btnPrivacy = findViewById(R.id.btn_privacy);
        wvPrivacy = findViewById(R.id.wv_privacy);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), ivBack);
                onBackPressed();
            }
        });
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), btnPrivacy);
                Uri uri;
                // With no app able to view the URL, ActivityNotFoundException is caught and the
                // tap does nothing.
                try {
                    uri = Uri.parse(getResources().getString(R.string.private_policy_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // do nothing for this error
                }
            }
        });
        // Loaded on create, independent of the button.
        wvPrivacy.loadUrl(getString(R.string.private_policy_url));
    }
}
