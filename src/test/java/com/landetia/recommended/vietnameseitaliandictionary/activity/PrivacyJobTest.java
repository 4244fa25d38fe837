/*
 * Checks the privacy screen reached from the home drawer. Its WebView loads the policy URL string,
 * its button sends an ACTION_VIEW intent for that same URL, and its back icon finishes the
 * activity. A second test turns on Robolectric's activity checking, so no browser resolves, and
 * expects the button to start nothing and leave the screen open.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J29: the privacy screen shows the policy page, opens it in a browser and goes back. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyJobTest {

    @Test
    public void thePolicyPageShowsOpensInABrowserAndBackLeaves() throws Exception {
        DictionaryActivity home = TestSupport.startHome().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        // The intent that the drawer item started is passed to buildActivity, so the screen is
        // created from what home actually sent.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        String policy = privacy.getString(R.string.private_policy_url);
        // The shadow records the last URL given to the WebView, so this compares the loaded page
        // with the resource string.
        assertEquals(policy, shadowOf((WebView) privacy.findViewById(R.id.wv_privacy)).getLastLoadedUrl());

        privacy.findViewById(R.id.btn_privacy).performClick();
        Intent browser = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(policy), browser.getData());

        privacy.findViewById(R.id.iv_back).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void withNoBrowserTheButtonDoesNothing() {
        // With checking on, an intent that no registered activity handles is not resolved. The
        // assertions then expect no started activity and no finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();

        privacy.findViewById(R.id.btn_privacy).performClick();

        assertNull(shadowOf(privacy).getNextStartedActivity());
        assertFalse(privacy.isFinishing());
    }
}
