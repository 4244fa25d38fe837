/*
 * Opens the translate sheet from the home screen, or the full TranslatorActivity it launches, and
 * checks that typed text is translated both ways, that the swap button relabels the two sides, and
 * that the last pair is stored in UserConfig and shown on the next start. translate types text,
 * taps the result button and polls until the expected answer appears, since the reply arrives
 * asynchronously. openSheet returns the decor view of the newest shown dialog, so it relies on the
 * sheet being the latest dialog.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J6 and J7: the home translate sheet and TranslatorActivity send their text to the translate
 * server (the stand-in stubs/server.py on this machine) and show its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateJobTest {

    @Test
    public void theHomeSheetTranslatesBothWaysAndKeepsTheLastTranslation() throws Exception {
        // A saved word keeps the home on its sections layout, as in StartTest, instead of the bare
        // search list.
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();
        View sheet = openSheet(home);

        translate(sheet, "xin chào", "ciao");
        assertEquals("xin chào", text(home.getWindow().getDecorView(), R.id.source_lang_text));
        assertEquals("ciao", text(home.getWindow().getDecorView(), R.id.dst_lang_text));

        // The rotate icon swaps the pair; with Italian now first, the next translation goes from
        // Italian to Vietnamese.
        sheet.findViewById(R.id.img_rotate).performClick();
        assertEquals("Italian", text(sheet, R.id.txt_first_language));
        assertEquals("Vietnamese", text(sheet, R.id.txt_second_language));
        translate(sheet, "ciao", "xin chào");

        // The next start shows the last translation on the home screen.
        View again = TestSupport.startHome().get().getWindow().getDecorView();
        // The new start shows ciao and xin chào, the second pair, so each translation replaces the
        // stored one.
        assertEquals("ciao", text(again, R.id.source_lang_text));
        assertEquals("xin chào", text(again, R.id.dst_lang_text));
    }

    @Test
    public void withoutNetworkTheSheetSaysSoAndSendsNothing() throws Exception {
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();
        View sheet = openSheet(home);
        // Clearing the active network makes the device report no connection before the translate
        // tap.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ((TextView) sheet.findViewById(R.id.edt_input)).setText("xin chào");
        sheet.findViewById(R.id.img_result).performClick();
        TestSupport.idle();

        // The toast, an empty result field and an empty stored source together show that nothing
        // was sent or saved.
        assertEquals(home.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(sheet, R.id.edt_result));
        assertEquals("", new UserConfig(home).getRecentSrcText());
    }

    @Test
    public void theMaximisedTranslatorTranslatesBothWays() throws Exception {
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();
        openSheet(home).findViewById(R.id.iv_maximized).performClick();
        // The maximise icon only records a started intent; the test checks its target and launches
        // TranslatorActivity with it by hand.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TranslatorActivity.class.getName(), next.getComponent().getClassName());
        Activity translator = Robolectric.buildActivity(TranslatorActivity.class, next).setup().get();
        View screen = translator.getWindow().getDecorView();

        translate(screen, "cảm ơn", "grazie");
        // The full screen stores its pair through the same UserConfig getters the home screen
        // reads.
        assertEquals("cảm ơn", new UserConfig(translator).getRecentSrcText());
        assertEquals("grazie", new UserConfig(translator).getRecentDstText());

        screen.findViewById(R.id.img_rotate).performClick();
        assertEquals("Italian", text(screen, R.id.txt_first_language));
        assertEquals("Vietnamese", text(screen, R.id.txt_second_language));
        translate(screen, "grazie", "cảm ơn");
    }

    private static View openSheet(DictionaryActivity home) {
        home.findViewById(R.id.iv_open_translate).performClick();
        TestSupport.idle();
        // Takes the most recently shown dialog as the sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet.getWindow().getDecorView();
    }

    /** Types the text, taps translate and waits for the server's answer in the result field. */
    private static void translate(View screen, String source, String expected) throws Exception {
        ((TextView) screen.findViewById(R.id.edt_input)).setText(source);
        screen.findViewById(R.id.img_result).performClick();
        // Polls until the result field holds exactly the expected text; any other text keeps it
        // waiting.
        TestSupport.waitFor(() -> expected.equals(text(screen, R.id.edt_result)));
    }
}
