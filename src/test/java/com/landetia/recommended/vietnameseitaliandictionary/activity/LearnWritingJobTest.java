/*
 * Drives the writing drill end to end under Robolectric. Each test saves words into a new lesson,
 * taps the lesson's Writing tile and builds LearnWritingActivity from the intent that tap sends.
 * It then answers the speech engine's start-up through the shadow TextToSpeech before reading the
 * screen. Answers are entered only by setting the text field, and the asserts after each type call
 * show that this alone moves the drill on. The helpers share the screen and definitions fields, so
 * openWriting, or a test that sets screen itself, must run before text, type, assertShows,
 * finishRound or chart.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** J22: the writing drill, in rounds of up to six words. */
@RunWith(RobolectricTestRunner.class)
public class LearnWritingJobTest {

    /**
     * Maps each word to its definition and is handed to TestSupport.makeLesson. The tests then
     * expect its keys to be exactly the lesson's words, as the final set comparisons check.
     */
    private final Map<String, String> definitions = new HashMap<>();
    /**
     * Decor view of the activity under test; every lookup by id goes through it.
     */
    private View screen;

    /** Saves the words in a new folder, as the lesson screens do, opens the lesson and taps its Writing tile. */
    private LearnWritingActivity openWriting(String... words) throws Exception {
        int folder = TestSupport.makeLesson(definitions, words);
        Intent writing = TestSupport.tapLessonTile(folder, R.id.ll_write, LearnWritingActivity.class);
        // setup() takes the activity through create, start and resume, but the speech engine's
        // reply still has to be sent with initSpeech.
        LearnWritingActivity activity = Robolectric.buildActivity(LearnWritingActivity.class, writing).setup().get();
        screen = activity.getWindow().getDecorView();
        return activity;
    }

    /** The speech engine answers the activity's start-up. */
    private static ShadowTextToSpeech initSpeech(int status) {
        // Takes the most recently created engine, the activity's own unless something made another
        // after it, and calls the init listener the activity registered with the status the test
        // picks, SUCCESS or ERROR.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(status);
        return tts;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void type(String answer) {
        ((EditText) screen.findViewById(R.id.edt_definition)).setText(answer);
    }

    /** Types the definition of every word left in the round; returns the words. */
    private Set<String> finishRound(int from) {
        // A set, so a word dealt twice in one round would shrink the size the caller checks.
        Set<String> words = new HashSet<>();
        // The dashboard appearing ends the round, and with it the loop.
        while (screen.findViewById(R.id.ll_dashboard).getVisibility() != View.VISIBLE) {
            // Checks the position before each answer: with from at 3 the passes expect "3 / 6",
            // then "4 / 6" and so on. If typing failed to advance, the number would stop matching
            // and the test would fail here rather than loop forever.
            assertTrue(text(R.id.tv_learning_progress).startsWith(from + " / "));
            words.add(text(R.id.tv_word));
            // Types the exact stored definition, so every answer in this loop counts as correct.
            type(definitions.get(text(R.id.tv_word)));
            from++;
        }
        return words;
    }

    private void assertShows(int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, screen.findViewById(id).getVisibility());
        }
    }

    /** The slices and centre text the activity handed to the chart. */
    private String chart() {
        PieChart chart = screen.findViewById(R.id.pieResult);
        // Reads the chart's private data and centerText fields by reflection. Entry 0 holds the
        // right answers and entry 1 the wrong ones, so five right and one wrong reads "5.0/1.0 83
        // %".
        PieDataSet set = ((PieData) ReflectionHelpers.getField(chart, "data")).getDataSet();
        return set.getEntryForIndex(0).getValue() + "/" + set.getEntryForIndex(1).getValue() + " "
                + ReflectionHelpers.getField(chart, "centerText");
    }

    @Test
    public void roundsOfSixAreTypedWithHintAndSpeechThenDashboardNextRoundAndRestart() throws Exception {
        // Registers Vietnamese as available before the activity starts, so its language check
        // passes; the silent test leaves this out.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi"));
        openWriting("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa", "ngày");
        // The first word waits for the speech engine.
        assertEquals("", text(R.id.tv_word));
        // Only after SUCCESS is the first word shown and spoken; the round is six long because a
        // round holds at most six of the eight words.
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS);
        assertEquals("1 / 6", text(R.id.tv_learning_progress));
        assertEquals(text(R.id.tv_word), tts.getLastSpokenText());
        assertEquals(new Locale("vi"), tts.getCurrentLanguage());

        // Case and spaces around the typed answer do not matter.
        String first = text(R.id.tv_word);
        type("  " + definitions.get(text(R.id.tv_word)).toUpperCase() + " ");
        assertEquals("2 / 6", text(R.id.tv_learning_progress));
        assertEquals("1", text(R.id.tv_current_correct));
        // A right answer clears the field, so the next type starts from empty.
        assertEquals("", text(R.id.edt_definition));

        // The hint shows the definition for two seconds and costs the word, once.
        String hinted = text(R.id.tv_word);
        // Both hint controls are tapped, yet the mistake count below is only 1.
        screen.findViewById(R.id.tv_show_hint).performClick();
        screen.findViewById(R.id.iv_show_hint).performClick();
        assertShows(View.VISIBLE, R.id.tv_definition);
        assertShows(View.GONE, R.id.edt_definition);
        assertEquals(definitions.get(hinted), text(R.id.tv_definition));
        // Advancing the main looper two seconds runs the delayed hide that brings the input field
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertShows(View.GONE, R.id.tv_definition);
        assertShows(View.VISIBLE, R.id.edt_definition);
        type(definitions.get(hinted));
        // Typing the right definition after a hint still moves on, but the word is counted as a
        // mistake and correct stays at 1.
        assertEquals("1", text(R.id.tv_current_correct));
        assertEquals("1", text(R.id.tv_current_mistake));

        // Clearing first makes the next assert prove that the speak button spoke, not the speech
        // given when the word appeared.
        tts.clearLastSpokenText();
        screen.findViewById(R.id.iv_speak).performClick();
        assertEquals(text(R.id.tv_word), tts.getLastSpokenText());

        // Words three to six are typed correctly; with the first and the hinted word they make the
        // round's six distinct words.
        Set<String> asked = finishRound(3);
        asked.add(first);
        asked.add(hinted);
        assertEquals(6, asked.size());
        assertShows(View.VISIBLE, R.id.ll_dashboard, R.id.btn_next);
        assertShows(View.GONE, R.id.rl_game_content, R.id.btn_restart, R.id.iv_show_hint, R.id.tv_show_hint,
                R.id.tv_current_correct, R.id.tv_current_mistake, R.id.iv_correct, R.id.iv_mistake);
        assertEquals("Correct: 5", text(R.id.tv_correct_answer));
        assertEquals("Incorrect: 1", text(R.id.tv_incorrect_answer));
        // Five right of six is 83.3 %, shown as 83 %.
        assertEquals("5.0/1.0 83 %", chart());

        // Next deals the two words left, with the hint and the live counters back.
        screen.findViewById(R.id.btn_next).performClick();
        assertShows(View.VISIBLE, R.id.rl_game_content, R.id.iv_show_hint, R.id.tv_show_hint,
                R.id.tv_current_correct, R.id.tv_current_mistake, R.id.iv_correct, R.id.iv_mistake);
        // Progress and the live correct count restart for a round of two.
        assertEquals("1 / 2", text(R.id.tv_learning_progress));
        assertEquals("0", text(R.id.tv_current_correct));
        Set<String> left = finishRound(1);
        assertEquals(2, left.size());
        asked.addAll(left);
        // Across the two rounds each of the eight words was asked exactly once.
        assertEquals(definitions.keySet(), asked);
        assertEquals("Correct: 2", text(R.id.tv_correct_answer));
        assertEquals("2.0/0.0 100 %", chart());
        // With no words left, Next is hidden and Restart is offered instead.
        assertShows(View.GONE, R.id.btn_next);
        assertShows(View.VISIBLE, R.id.btn_restart);

        // Restart deals six of all eight again, and after them Next deals the other two.
        screen.findViewById(R.id.btn_restart).performClick();
        assertShows(View.VISIBLE, R.id.rl_game_content, R.id.iv_show_hint, R.id.tv_current_correct);
        assertShows(View.GONE, R.id.ll_dashboard);
        assertEquals("1 / 6", text(R.id.tv_learning_progress));
        Set<String> again = finishRound(1);
        assertShows(View.VISIBLE, R.id.btn_next);
        assertShows(View.GONE, R.id.btn_restart);
        screen.findViewById(R.id.btn_next).performClick();
        again.addAll(finishRound(1));
        // After Restart the two rounds again cover all eight words.
        assertEquals(definitions.keySet(), again);
        assertShows(View.GONE, R.id.btn_next);
        assertShows(View.VISIBLE, R.id.btn_restart);
    }

    @Test
    public void withoutTheVoiceTheWordShowsSilentlyAndSpeakAsksToInstallIt() throws Exception {
        LearnWritingActivity activity = openWriting("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa");
        // No availability was registered and the engine reports ERROR, yet a lesson word is still
        // shown and nothing is spoken.
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.ERROR);
        assertTrue(definitions.containsKey(text(R.id.tv_word)));
        assertNull(tts.getLastSpokenText());

        screen.findViewById(R.id.iv_speak).performClick();
        // Speak then stays silent, shows a toast and starts the engine's install-data action.
        assertNull(tts.getLastSpokenText());
        assertEquals("This language is not supported for speech.", ShadowToast.getTextOfLatestToast());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aDefinitionWrittenWithCapitalsIsMatchedWhateverTheCaseTyped() throws Exception {
        // Saves the dictionary's own entry for chó with its definition changed to Cane, so only
        // the stored text carries a capital.
        Word dog = TestSupport.loadDictionaries().lookupRawWordInDicts("chó").get(0);
        dog.setDefinition("Cane");
        int folder = new DBHelper(RuntimeEnvironment.getApplication()).insertType("Lesson").getId();
        TestSupport.saveWord(dog, folder, 1000);
        Intent writing = TestSupport.tapLessonTile(folder, R.id.ll_write, LearnWritingActivity.class);
        screen = Robolectric.buildActivity(LearnWritingActivity.class, writing).setup().get().getWindow().getDecorView();
        initSpeech(TextToSpeech.SUCCESS);
        type("Cane");
        // In a one-word lesson the single correct answer ends the round and shows the dashboard.
        assertShows(View.VISIBLE, R.id.ll_dashboard);
    }

    @Test
    public void withTheLessonEmptiedMeanwhileTypingAndSpeakDoNothing() throws Exception {
        int folder = TestSupport.makeLesson(definitions, "chó");
        Intent writing = TestSupport.tapLessonTile(folder, R.id.ll_write, LearnWritingActivity.class);
        // Empties the folder after the tap's intent is built but before the activity loads its
        // words.
        new DBHelper(RuntimeEnvironment.getApplication()).clearHistory(folder);
        screen = Robolectric.buildActivity(LearnWritingActivity.class, writing).setup().get().getWindow().getDecorView();
        ShadowTextToSpeech tts = initSpeech(TextToSpeech.SUCCESS);
        type("cane");
        screen.findViewById(R.id.iv_speak).performClick();
        assertNull(tts.getLastSpokenText());
        // Nothing was dealt, so the word stays empty, and neither typing nor speaking has any
        // effect.
        assertEquals("", text(R.id.tv_word));
    }

    @Test
    public void closingTheDrillShutsItsSpeechEngineDown() throws Exception {
        int folder = TestSupport.makeLesson(definitions, "chó");
        Intent writing = TestSupport.tapLessonTile(folder, R.id.ll_write, LearnWritingActivity.class);
        ActivityController<LearnWritingActivity> controller = Robolectric.buildActivity(LearnWritingActivity.class, writing).setup();
        // Runs the full teardown; destroy must shut down the engine created at start-up.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
