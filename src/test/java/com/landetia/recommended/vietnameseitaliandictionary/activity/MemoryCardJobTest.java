/*
 * Walks the memory-card screen under Robolectric. A lesson is saved through TestSupport and opened
 * from its tile intent, and the fields keep the database, folder, intent, decor view and speech
 * shadow that the helpers share. Swipes are fed straight to the card's touch listener. Words
 * swiped left are then read back from DBHelper as known, while the counters, seek bar and end
 * dialog are read from the views. Calling open() a second time reuses the same intent and replaces
 * screen and tts with the new activity's.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** J24: memory cards, swiped left when known and right to keep learning. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCardJobTest {

    private final Map<String, String> definitions = new HashMap<>();
    /**
     * Read only by known(), to see which words the screen stored as known for this folder.
     */
    private DBHelper db;
    private int folder;
    /**
     * Kept so that open() can start the screen again on the same lesson, with whatever is already
     * stored for it.
     */
    private Intent memory;
    private View screen;
    /**
     * The shadow of the newest TextToSpeech, so after a reopen it follows the new activity's
     * engine.
     */
    private ShadowTextToSpeech tts;

    /** Saves the words in a new folder, as the lesson screens do, and taps the lesson's Memory card tile. */
    private void makeLesson(String... words) throws Exception {
        db = new DBHelper(RuntimeEnvironment.getApplication());
        folder = TestSupport.makeLesson(definitions, words);
        memory = TestSupport.tapLessonTile(folder, R.id.ll_memorycard, MemoryCardActivity.class);
    }

    /** Opens the cards and lets the speech engine answer its start-up. */
    private void open() {
        MemoryCardActivity activity = Robolectric.buildActivity(MemoryCardActivity.class, memory).setup().get();
        screen = activity.getWindow().getDecorView();
        // Taken right after setup, so this is the engine the new activity just created.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not report start-up by itself, so SUCCESS is passed to the
        // activity's listener by hand. The idle then runs anything the activity queued once speech
        // became ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idleFor(1000);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A quick horizontal fling across the card, as a finger does. */
    private void swipe(boolean left) {
        View card = screen.findViewById(R.id.fl_card);
        View.OnTouchListener listener = shadowOf(card).getOnTouchListener();
        // A left swipe runs x from 600 to 100 and a right swipe from 100 to 600, both at y 300.
        // That is 500 px in 20 ms, fast enough to count as a fling.
        float from = left ? 600 : 100;
        float to = left ? 100 : 600;
        long down = SystemClock.uptimeMillis();
        listener.onTouch(card, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 300, 0));
        listener.onTouch(card, MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        listener.onTouch(card, MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, to, 300, 0));
        // The UP event has the same time and place as the last MOVE, so the gesture ends without a
        // pause.
        listener.onTouch(card, MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, to, 300, 0));
        TestSupport.idle();
    }

    private Set<String> known() {
        Set<String> words = new HashSet<>();
        // Reads the histories of this folder that are stored under DB_ALREADY_KNOWN. Only the
        // words are kept, so duplicates collapse in the set.
        for (TSHistory history : db.getAllHistoriesByTypeMemorized("", folder, DBHelper.DB_ALREADY_KNOWN)) {
            words.add(history.getWord());
        }
        return words;
    }

    private void assertCard(int position, int of) {
        assertEquals(position + "/" + of, text(R.id.tv_current_item));
        SeekBar bar = screen.findViewById(R.id.sb_current_item);
        // The seek bar mirrors the label. For "2/7", progress is 2 and max is 7.
        assertEquals(position, bar.getProgress());
        assertEquals(of, bar.getMax());
        // The definition shown, even when face down, must belong to the word on the front.
        assertEquals(definitions.get(text(R.id.word)), text(R.id.definition));
    }

    /** The end dialog, checked to tell the known words of the pass. */
    private Dialog endDialog(int known, int of) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message text is compared in full, so a change in its wording fails here.
        assertEquals("You know " + known + " of " + of + " words.",
                ((TextView) dialog.findViewById(R.id.tv_congratulation)).getText().toString());
        return dialog;
    }

    @Test
    public void cardsFlipSpeakAndAreSwipedKnownOrNotThenContinueAndResetReloadThem() throws Exception {
        // Makes the shadow engine report Vietnamese as available before the screen asks for it.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi"));
        makeLesson("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa");
        open();
        assertCard(1, 7);
        // The first card's word is spoken as soon as the screen opens.
        assertEquals(text(R.id.word), tts.getLastSpokenText());

        View front = screen.findViewById(R.id.card_front);
        View back = screen.findViewById(R.id.card_back);
        // The flip is seen only through alpha: 1 means shown and 0 means hidden. Each tap is
        // followed by a second of idling so the animation can finish.
        assertEquals(1f, front.getAlpha(), 0f);
        assertEquals(0f, back.getAlpha(), 0f);
        screen.findViewById(R.id.word).performClick();
        idleFor(1000);
        assertEquals(0f, front.getAlpha(), 0f);
        assertEquals(1f, back.getAlpha(), 0f);
        screen.findViewById(R.id.definition).performClick();
        idleFor(1000);
        assertEquals(1f, front.getAlpha(), 0f);

        tts.clearLastSpokenText();
        screen.findViewById(R.id.iv_speak_normal).performClick();
        assertEquals(text(R.id.word), tts.getLastSpokenText());
        tts.clearLastSpokenText();
        screen.findViewById(R.id.iv_speak_slow).performClick();
        assertEquals(text(R.id.word), tts.getLastSpokenText());

        screen.findViewById(R.id.iv_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof BottomSheetDialog && help.isShowing());
        help.findViewById(R.id.btn_ok).performClick();
        assertFalse(help.isShowing());

        // Right keeps the word and moves on; shuffle starts the pass again.
        swipe(false);
        assertCard(2, 7);
        assertEquals("Still learning: 1", text(R.id.tv_not_known_word));
        screen.findViewById(R.id.iv_shuffle).performClick();
        assertCard(1, 7);
        assertEquals("Still learning: 0", text(R.id.tv_not_known_word));
        // A right swipe and a shuffle store nothing as known.
        assertTrue(known().isEmpty());

        Set<String> swipedLeft = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            if (i < 3) {
                // The word is read before the swipe, because the swipe moves the screen on to the
                // next card.
                swipedLeft.add(text(R.id.word));
            }
            swipe(i < 3);
        }
        assertEquals(swipedLeft, known());
        assertEquals("Known: 3", text(R.id.tv_known_word));
        assertEquals("Still learning: 4", text(R.id.tv_not_known_word));
        // The seventh swipe ends the pass. Three were swiped left, so the dialog reports 3 of 7.
        Dialog end = endDialog(3, 7);

        end.findViewById(R.id.btn_continue).performClick();
        assertFalse(end.isShowing());
        // Continue deals only the four words still being learned, and the known counter starts
        // again from 0.
        assertCard(1, 4);
        assertEquals("Known: 0", text(R.id.tv_known_word));
        for (int i = 0; i < 4; i++) {
            assertFalse(swipedLeft.contains(text(R.id.word)));
            swipe(false);
        }

        // After four right swipes the dialog reports 0 of 4. Reset then clears every known entry
        // and deals all seven again.
        endDialog(0, 4).findViewById(R.id.btn_reset).performClick();
        assertTrue(known().isEmpty());
        assertCard(1, 7);
    }

    @Test
    public void whenEveryWordIsKnownOnlyResetIsOfferedEvenOnReopening() throws Exception {
        makeLesson("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa");
        open();
        for (int i = 0; i < 7; i++) {
            swipe(true);
        }
        assertEquals(definitions.keySet(), known());
        // With nothing left to learn, Continue is hidden and only Reset remains.
        assertEquals(View.GONE, endDialog(7, 7).findViewById(R.id.btn_continue).getVisibility());

        open();
        // Reopening with every word known shows the dialog right away, reporting 0 of 0.
        Dialog start = endDialog(0, 0);
        assertEquals(View.GONE, start.findViewById(R.id.btn_continue).getVisibility());
        start.findViewById(R.id.btn_reset).performClick();
        assertTrue(known().isEmpty());
        assertCard(1, 7);
    }

    @Test
    public void withEveryWordKnownAndTheDialogBackedOutSwipeAndSpeakDoNotCrash() throws Exception {
        makeLesson("chó");
        open();
        swipe(true);
        open();
        // Cancelling leaves the screen with no card. A further swipe shows the dialog again
        // instead of moving on.
        endDialog(0, 0).cancel();
        swipe(true);
        endDialog(0, 0);
        tts.clearLastSpokenText();
        screen.findViewById(R.id.iv_speak_normal).performClick();
        // With no card on screen, the speak button speaks nothing at all.
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void closingTheCardsShutsTheirSpeechEngineDown() throws Exception {
        makeLesson("chó");
        // Taken through destroy with no idling, so the engine must already be shut down by the
        // time destroy returns.
        Robolectric.buildActivity(MemoryCardActivity.class, memory).setup().pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
