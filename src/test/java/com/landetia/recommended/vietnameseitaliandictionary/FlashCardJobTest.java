/*
 * Drives FlashCardActivity under Robolectric and checks which card shows, what the shadowed
 * TextToSpeech last spoke and at what rate, how the timer and the folder spinner change the deck,
 * and which activities the menu starts. Most tests save their words, then open the cards through
 * open, which builds the activity, reports the speech engine ready and lets the main looper run.
 * Time moves only when the paused main looper is advanced, so timer-driven slides are checked at
 * exact seconds. The cards are moved with swipe and read with text and assertCard.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.activity.LessonDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/** J25: the flash cards of a folder, swiped, spoken, sliding on a timer, switched by folder. */
@RunWith(RobolectricTestRunner.class)
public class FlashCardJobTest {

    /**
     * Built on the application context, this reads and writes the settings the activity uses. A
     * test can therefore set the interval or auto-speak before opening the cards, or check what
     * the switch stored afterwards.
     */
    private final UserConfig userConfig = new UserConfig(RuntimeEnvironment.getApplication());

    @Test
    public void aFavouriteOpensOnItsCardSwipesWrapAndTheIconsSpeakAtBothRates() throws Exception {
        // The third argument orders the deck newest first. With 1000, 2000 and 3000, libro leads,
        // then gatto, then casa.
        TestSupport.saveWord("casa", 2, 1000);
        TestSupport.saveWord("gatto", 2, 2000);
        TestSupport.saveWord("libro", 2, 3000);
        // Only Italian voice data is registered, so speaking these words succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        DictionaryActivity home = TestSupport.startHome().get();

        // The home slider moves from "libro" to "gatto"; tapping that card opens the flash cards on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The word view is looked up inside the slider, so the click lands on the page the slider
        // currently shows.
        home.findViewById(R.id.imageSlider).findViewById(R.id.word).performClick();
        // open first asserts that the started intent targets FlashCardActivity, so a wrong
        // destination fails here before anything is built.
        FlashCardActivity cards = open(shadowOf(home).getNextStartedActivity());
        assertCard(cards, "gatto", "/ˈɡat.to/", "mèo");
        // The activity's engine is the last TextToSpeech created. With auto-speak at its default,
        // the card opened on is read once the engine reports SUCCESS.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("gatto", shadowOf(tts).getLastSpokenText());

        // The deck runs newest first: libro, gatto, casa. A right swipe goes on, a left one back.
        View card = cards.findViewById(R.id.ll_flashcard_detail);
        // A swipe from x 100 to 500 moves right, which the deck treats as next. From gatto that is
        // casa, and a second right swipe wraps past the end back to libro.
        swipe(card, 100, 500);
        assertEquals("casa", text(cards, R.id.word));
        swipe(card, 100, 500);
        assertCard(cards, "libro", "/ˈli.bro/", "sách");
        // A left swipe from libro wraps backwards to casa, and landing on a card speaks it again.
        swipe(card, 500, 100);
        assertEquals("casa", text(cards, R.id.word));
        assertEquals("casa", shadowOf(tts).getLastSpokenText());

        // Clearing first proves the slow icon speaks by itself, rather than the test seeing the
        // casa left over from the swipe.
        shadowOf(tts).clearLastSpokenText();
        cards.findViewById(R.id.iv_slow_speak).performClick();
        assertEquals("casa", shadowOf(tts).getLastSpokenText());
        // The rate is kept in hundredths, so 20 is 0.2 for the slow icon and 100 is 1.0 for the
        // normal one.
        assertEquals(20, rate(tts));
        cards.findViewById(R.id.iv_normal_speak).performClick();
        assertEquals(100, rate(tts));
    }

    @Test
    public void theAutoSlideSwitchMovesOnEveryIntervalFromSettingsUntilTurnedOff() throws Exception {
        TestSupport.saveWord("casa", 2, 1000);
        TestSupport.saveWord("gatto", 2, 2000);
        userConfig.setFlashCardInterval(3);
        FlashCardActivity cards = open(2, null);
        Switch autoSlide = cards.findViewById(R.id.icon_switch);
        // Auto-slide starts off in fresh settings. One click both stores the choice and starts the
        // timer.
        assertFalse(autoSlide.isChecked());

        autoSlide.performClick();
        assertTrue(userConfig.isAutoSlideEnable());
        // With a three-second interval, gatto still shows at two seconds. The tick at three
        // seconds moves to casa, and the one at six wraps back to gatto, since the deck holds only
        // two cards.
        idleSeconds(2);
        assertEquals("gatto", text(cards, R.id.word));
        idleSeconds(1);
        assertEquals("casa", text(cards, R.id.word));
        idleSeconds(3);
        assertEquals("gatto", text(cards, R.id.word));

        autoSlide.performClick();
        // Turning the switch off stores false and stops the timer. Ten more seconds, over three
        // intervals, leave gatto showing.
        assertFalse(userConfig.isAutoSlideEnable());
        idleSeconds(10);
        assertEquals("gatto", text(cards, R.id.word));
    }

    @Test
    public void withAutoSpeakOffOrNoSpeechEngineCardsStaySilentUntilAnIconIsTapped() throws Exception {
        TestSupport.saveWord("casa", 2, 1000);
        TestSupport.saveWord("gatto", 2, 2000);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);

        // With auto-speak off, neither opening on gatto nor swiping to casa reads anything, yet a
        // tap on the speaker icon still does.
        userConfig.setAutoSpeak(false);
        FlashCardActivity cards = open(2, "gatto");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        swipe(cards.findViewById(R.id.ll_flashcard_detail), 100, 500);
        assertEquals("casa", text(cards, R.id.word));
        assertNull(shadowOf(tts).getLastSpokenText());
        cards.findViewById(R.id.iv_normal_speak).performClick();
        assertEquals("casa", shadowOf(tts).getLastSpokenText());

        // The engine failed to start: the card still shows, but nothing is read by itself.
        userConfig.setAutoSpeak(true);
        // This second activity is built directly instead of through open, so its engine's init
        // callback can be answered with ERROR instead of SUCCESS.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashCardActivity.class).putExtra("history_type", 2);
        FlashCardActivity failed = Robolectric.buildActivity(FlashCardActivity.class, intent).setup().get();
        TextToSpeech failedTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(failedTts).getOnInitListener().onInit(TextToSpeech.ERROR);
        // The deck still opens on its newest card, so gatto is on screen even though it is not
        // spoken.
        assertEquals("gatto", text(failed, R.id.word));
        assertNull(shadowOf(failedTts).getLastSpokenText());
    }

    @Test
    public void speakingNeedsTheVoiceDataAndTheSoundOn() throws Exception {
        // No Vietnamese voice is registered yet, so the first tap finds the word's language
        // unavailable.
        TestSupport.saveWord("nhà", 2);
        FlashCardActivity cards = open(2, "nhà");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // No Vietnamese voice: the user is told and sent to install the voice data.
        cards.findViewById(R.id.iv_normal_speak).performClick();
        assertEquals(cards.getString(R.string.language_not_supported), ShadowToast.getTextOfLatestToast());
        // The install request is started from the cards activity, so it is the next activity the
        // shadow records.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(cards).getNextStartedActivity().getAction());

        // With the voice but the phone silenced, a tap is answered with a toast and nothing is read.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi"));
        // Here it is the ringer mode that is silenced, and that is enough for the tap to be
        // refused.
        cards.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        cards.findViewById(R.id.iv_slow_speak).performClick();
        assertEquals(cards.getString(R.string.volume_is_off), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void theSpinnerChangesTheDeckAndTheMenuOpensItsWordsLessonAndSettings() throws Exception {
        // Two History words (type 1) and one favourite (type 2) are saved. The Empty folder added
        // next gets no words.
        TestSupport.saveWord("nhà", 1, 1000);
        TestSupport.saveWord("mèo", 1, 2000);
        TestSupport.saveWord("gatto", 2, 3000);
        new DBHelper(RuntimeEnvironment.getApplication()).insertType("Empty");
        FlashCardActivity cards = open(2, "gatto");
        Spinner folders = cards.findViewById(R.id.history_type_spinner);
        // Opening with type 2 selects position 1, so the spinner runs History, Favorites, then the
        // added folders.
        assertEquals(1, folders.getSelectedItemPosition());

        folders.setSelection(0);
        // The selection reaches its listener only once the looper runs. History then opens newest
        // first on mèo (2000), and a right swipe goes on to nhà.
        TestSupport.idle();
        assertEquals("mèo", text(cards, R.id.word));
        swipe(cards.findViewById(R.id.ll_flashcard_detail), 100, 500);
        assertEquals("nhà", text(cards, R.id.word));

        // Each menu item passes the current folder, now History (1). The lesson also gets the
        // folder's name.
        shadowOf(cards).clickMenuItem(R.id.nav_listview);
        Intent words = shadowOf(cards).getNextStartedActivity();
        assertEquals(YourWordsActivity.class.getName(), words.getComponent().getClassName());
        assertEquals(1, words.getIntExtra("history_type", -1));
        shadowOf(cards).clickMenuItem(R.id.nav_lesson);
        Intent lesson = shadowOf(cards).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(1, lesson.getIntExtra("history_type", -1));
        assertEquals("History", lesson.getStringExtra("type_name"));
        shadowOf(cards).clickMenuItem(R.id.nav_setting);
        assertEquals(MoreSettingsActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());

        // A folder without words hides the card.
        folders.setSelection(2);
        TestSupport.idle();
        // Position 2 is the Empty folder, so with nothing to show the card layout is GONE rather
        // than showing stale text.
        assertEquals(View.GONE, cards.findViewById(R.id.ll_flashcard_detail).getVisibility());
    }

    @Test
    public void aFolderAfterADeletedOneOpensOnItsOwnDeck() throws Exception {
        // Deleting Beta leaves a gap in the ids, so Gamma's id no longer follows its spinner
        // position. Opening on Gamma shows the spinner is matched by id.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertType("Alfa");
        int beta = db.insertType("Beta").getId();
        int gamma = db.insertType("Gamma").getId();
        db.deleteType(beta);
        TestSupport.saveWord("gatto", gamma);

        FlashCardActivity cards = open(gamma, "gatto");
        assertEquals("Gamma", ((Spinner) cards.findViewById(R.id.history_type_spinner)).getSelectedItem());
        assertEquals("gatto", text(cards, R.id.word));
    }

    @Test
    public void leavingTheCardsShutsTheirSpeechEngineDown() throws Exception {
        // This activity is built without open, so its engine is never told it is ready. Destroying
        // the activity still shuts the engine down.
        TestSupport.saveWord("gatto", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashCardActivity.class).putExtra("history_type", 2);
        ActivityController<FlashCardActivity> controller = Robolectric.buildActivity(FlashCardActivity.class, intent).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    /** Opens the flash cards with the extras their callers pass, and lets the speech engine answer. */
    private static FlashCardActivity open(int type, String word) {
        // word may be null, as in the auto-slide test, and the deck then starts on its newest
        // card.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashCardActivity.class)
                .putExtra("history_type", type).putExtra("word", word);
        return open(intent);
    }

    private static FlashCardActivity open(Intent intent) {
        assertEquals(FlashCardActivity.class.getName(), intent.getComponent().getClassName());
        FlashCardActivity cards = Robolectric.buildActivity(FlashCardActivity.class, intent).setup().get();
        // Readiness is signalled by hand with SUCCESS, and the looper is then idled so posted work
        // has run before the test reads the screen.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.idle();
        return cards;
    }


    /** A quick horizontal fling across the view, from one x to another. */
    private static void swipe(View view, float fromX, float toX) {
        // Three events share one down time and span 40 ms. y stays at 100, so only x changes, and
        // the order of fromX and toX gives the direction.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void idleSeconds(int seconds) {
        // Advances the paused main looper's clock and runs every message due within that time,
        // such as auto-slide ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The rate last given to the engine, in hundredths as TextToSpeech keeps it. */
    private static int rate(TextToSpeech tts) {
        // The value is read by reflection from TextToSpeech's private mParams bundle.
        return ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    private static void assertCard(FlashCardActivity cards, String word, String pronunciation, String meaning) {
        // Visibility is checked first, because a hidden card could still hold an earlier word's
        // text.
        assertEquals(View.VISIBLE, cards.findViewById(R.id.ll_flashcard_detail).getVisibility());
        assertEquals(word, text(cards, R.id.word));
        assertEquals(pronunciation, text(cards, R.id.word_pronunciation));
        assertEquals(meaning, text(cards, R.id.word_meaning));
    }

    private static String text(FlashCardActivity cards, int id) {
        return ((TextView) cards.findViewById(id)).getText().toString();
    }
}
