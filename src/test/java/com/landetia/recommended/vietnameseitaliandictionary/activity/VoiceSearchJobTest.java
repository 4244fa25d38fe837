/*
 * Checks the home toolbar's mic action against a package manager that resolves only the intents
 * install registers. With a recogniser present, the test reads the started speech intent, feeds
 * back a result and checks the search list, query and title; with none, it expects a toast and a
 * store intent; with a cancelled result, it expects the screen unchanged. checkActivities(true) in
 * setup makes starting an unresolvable intent fail, so each test chooses which handlers exist.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** J8: the mic action asks the speech recogniser in the voice language of the settings and searches its answer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchJobTest {

    @Before
    public void onlyInstalledActivitiesStart() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // registered activity resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void theRecognisedWordBecomesTheSearchQueryTheListAndTheTitle() throws Exception {
        // it-IT is stored as the chosen voice language, so the speech intent must carry it in
        // EXTRA_LANGUAGE.
        new UserConfig(RuntimeEnvironment.getApplication()).setSettingVoiceInput("it-IT");
        install(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        DictionaryActivity home = TestSupport.startHome().get();

        toolbarMenu(home).performIdentifierAction(R.id.action_mic, 0);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals("it-IT", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Two candidates come back; the first, "Casa", is used, and the list is polled until its
        // first row matches the lower-cased "casa".
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Casa", "cassa")));
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        ListView list = home.findViewById(R.id.view_word_list_list);
        TestSupport.waitFor(() -> list.getCount() > 0 && "casa".equals(((Word) list.getItemAtPosition(0)).getMatched()));

        SearchView searchView = (SearchView) toolbarMenu(home).findItem(R.id.action_search).getActionView();
        // The query holds the lower-cased word, while the title keeps the recogniser's casing.
        assertEquals("casa", searchView.getQuery().toString());
        assertEquals("Casa", home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void withNoRecogniserTheUserIsToldAndSentToTheStore() throws Exception {
        Intent storePage = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://market.android.com/details?id=com.google.android.voicesearch"));
        // Only the store page resolves, so the speech intent has no handler.
        install(storePage);
        DictionaryActivity home = TestSupport.startHome().get();

        toolbarMenu(home).performIdentifierAction(R.id.action_mic, 0);

        assertEquals(home.getString(R.string.device_not_support_tts), ShadowToast.getTextOfLatestToast());
        // Exactly one activity was started, the store page; the next poll must find nothing more.
        assertEquals(storePage.getData(), shadowOf(home).getNextStartedActivity().getData());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aCancelledRecognitionLeavesTheScreenAsItWas() throws Exception {
        install(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        DictionaryActivity home = TestSupport.startHome().get();
        CharSequence title = home.getSupportActionBar().getTitle();

        toolbarMenu(home).performIdentifierAction(R.id.action_mic, 0);
        // Nothing set in settings, so the language extra falls back to the first entry of
        // extra_languages.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        // Nothing chosen in settings: the first voice language.
        assertEquals(home.getResources().getStringArray(R.array.extra_languages)[0],
                asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Cancelled with a null data intent, so the result handler must cope with null data.
        shadowOf(home).receiveResult(asked, Activity.RESULT_CANCELED, null);
        TestSupport.idle();

        // Title and query are compared with their values from before the mic tap.
        assertEquals(title, home.getSupportActionBar().getTitle());
        SearchView searchView = (SearchView) toolbarMenu(home).findItem(R.id.action_search).getActionView();
        assertEquals("", searchView.getQuery().toString());
    }

    /** Makes an app that answers the intent present on the phone. */
    private static void install(Intent intent) {
        // A ResolveInfo with a made-up package and class name is enough for the package manager to
        // resolve the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "host.app";
        info.activityInfo.name = "host.app.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Menu toolbarMenu(DictionaryActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }
}
