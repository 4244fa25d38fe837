/*
 * Drives the match screen under Robolectric from a lesson built by TestSupport, reading the twelve
 * card buttons by id and the running clock in the action bar title. openMatch fills the shared
 * definitions map and the activity field that every helper reads, so it must run before any of
 * them. Time only moves when the main looper is idled, which both advances the clock and lets a
 * wrong pair flip back. A finished game is checked through its dialog: the time in the message is
 * parsed to hundredths of a second and compared with the best time that UserConfig stores.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J23: matching a lesson's words to their definitions against the clock. */
@RunWith(RobolectricTestRunner.class)
public class MatchGameJobTest {

    /**
     * Every helper scans all twelve ids, because the tests do not know which card a given word or
     * definition was dealt to.
     */
    private static final int[] CARDS = {R.id.btn_card_1, R.id.btn_card_2, R.id.btn_card_3, R.id.btn_card_4,
            R.id.btn_card_5, R.id.btn_card_6, R.id.btn_card_7, R.id.btn_card_8, R.id.btn_card_9, R.id.btn_card_10,
            R.id.btn_card_11, R.id.btn_card_12};

    /**
     * Filled by TestSupport.makeLesson. Card text that is a key here is a word, and any other
     * shown text is taken as a definition.
     */
    private final Map<String, String> definitions = new HashMap<>();
    private MatchGameActivity activity;

    /** Saves the words in a new folder, as the lesson screens do, opens the lesson and taps its Match tile. */
    private void openMatch(String... words) throws Exception {
        int folder = TestSupport.makeLesson(definitions, words);
        Intent match = TestSupport.tapLessonTile(folder, R.id.ll_matchgame, MatchGameActivity.class);
        activity = Robolectric.buildActivity(MatchGameActivity.class, match).setup().get();
    }

    /**
     * Moves the main looper's clock forward, running every task that falls due in that span. This
     * is the only way the title clock and the delayed reset of a wrong pair advance.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the first card whose text matches exactly. Cleared cards show "", so only shown text
     * can be looked up, and an unknown text fails the test instead of returning null.
     */
    private Button card(String text) {
        for (int id : CARDS) {
            Button card = activity.findViewById(id);
            if (card.getText().toString().equals(text)) {
                return card;
            }
        }
        throw new AssertionError("no card " + text);
    }

    /**
     * The resource id that Robolectric records for the background drawable. The tests use it to
     * tell the selected, incorrect, normal and invisible looks apart.
     */
    private static int background(Button card) {
        return shadowOf(card.getBackground()).getCreatedFromResId();
    }

    /** The lesson words dealt face up, each checked to lie beside its own definition. */
    private List<String> dealtWords() {
        List<String> words = new ArrayList<>();
        int shown = 0;
        for (int id : CARDS) {
            Button card = activity.findViewById(id);
            // Only enabled cards count as dealt. Hidden and cleared cards are disabled.
            if (card.isEnabled()) {
                shown++;
                String text = card.getText().toString();
                if (definitions.containsKey(text)) {
                    words.add(text);
                    // card() searches the whole grid, so this also fails when a word's definition
                    // was dealt to no card at all.
                    assertTrue(card(definitions.get(text)).isEnabled());
                }
            }
        }
        // Each dealt word needs exactly one partner, so six words must show twelve enabled cards.
        // An enabled definition whose word was not dealt breaks this equality.
        assertEquals(2 * words.size(), shown);
        return words;
    }

    /** Matches every dealt pair and returns the finish dialog. */
    private Dialog matchAll(List<String> words) {
        for (String word : words) {
            Button first = card(word);
            Button second = card(definitions.get(word));
            first.performClick();
            second.performClick();
            // Ten milliseconds of looper time let the activity clear the pair before the three
            // checks below.
            idleFor(10);
            for (Button cleared : new Button[] {first, second}) {
                assertEquals("", cleared.getText().toString());
                assertFalse(cleared.isEnabled());
                assertEquals(R.drawable.match_grid_invisible, background(cleared));
            }
        }
        // Taken after the last pair, so the finish dialog must already be showing by then.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_congratulation)).getText().toString();
    }

    /** The time a finish message tells, in hundredths of a second. */
    private static int time(String message) {
        // The time must use a comma and exactly two decimals. For "3,07 s", group 1 is 3 and group
        // 2 is 07, giving 3 * 100 + 7 = 307.
        Matcher time = Pattern.compile("(\\d+),(\\d\\d) s").matcher(message);
        assertTrue(message, time.find());
        return Integer.parseInt(time.group(1)) * 100 + Integer.parseInt(time.group(2));
    }

    @Test
    public void sixPairsAreMatchedAgainstTheClockAndTheBestTimeIsKeptAcrossRestarts() throws Exception {
        // Seven words are saved but six pairs are expected. Twelve cards hold at most six pairs,
        // so one word stays out.
        openMatch("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa");
        List<String> words = dealtWords();
        assertEquals(6, words.size());
        // One second of idling makes the clock show a time other than 0,00 s.
        idleFor(1000);
        String title = activity.getSupportActionBar().getTitle().toString();
        assertTrue(title, title.matches("\\d+,\\d\\d s") && !title.equals("0,00 s"));

        // A wrong second card turns red, then both turn back and stay in play.
        Button word = card(words.get(0));
        // This is the definition of a different key, so the pair is wrong for certain.
        Button wrong = card(definitions.get(words.get(1)));
        word.performClick();
        wrong.performClick();
        // Checked before any idling, while the wrong pair is still highlighted.
        assertEquals(R.drawable.grid_selected_corner, background(word));
        assertEquals(R.drawable.grid_incorrect_corner, background(wrong));
        idleFor(10);
        assertEquals(R.drawable.lesson_corner, background(word));
        assertEquals(R.drawable.lesson_corner, background(wrong));
        assertTrue(word.isEnabled() && wrong.isEnabled());

        Dialog finish = matchAll(words);
        int best = time(message(finish));
        assertTrue(message(finish), message(finish).startsWith("New best time: "));
        // The stored best time uses the same hundredths as the message, e.g. 1,02 s is stored as
        // 102.
        assertEquals(best, new UserConfig(activity).getHighScore());
        // The clock stopped with the last pair.
        title = activity.getSupportActionBar().getTitle().toString();
        idleFor(1000);
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());

        // Restart deals again from zero; a slower game does not beat the best time.
        finish.findViewById(R.id.btn_restart).performClick();
        assertFalse(finish.isShowing());
        idleFor(100);
        // Under 10 hundredths after 100 ms shows the clock restarted from zero rather than
        // carrying on from the last game.
        assertTrue(time(activity.getSupportActionBar().getTitle().toString()) < 10);
        words = dealtWords();
        assertEquals(6, words.size());
        // Three extra seconds make this game slower than the first one, which finished after about
        // one second.
        idleFor(3000);
        finish = matchAll(words);
        assertTrue(message(finish), message(finish).startsWith("Your time: "));
        assertTrue(time(message(finish)) > best);
        assertEquals(best, new UserConfig(activity).getHighScore());
    }

    @Test
    public void aLessonOfFourDealsFourPairsAndHidesTheOtherCards() throws Exception {
        // Four words deal eight cards, which leaves four of the twelve hidden.
        openMatch("chó", "mèo", "sách", "nước");
        assertEquals(4, dealtWords().size());
        int hidden = 0;
        for (int id : CARDS) {
            Button card = activity.findViewById(id);
            if (!card.isEnabled()) {
                hidden++;
                assertEquals("", card.getText().toString());
                assertEquals(R.drawable.match_grid_invisible, background(card));
            }
        }
        assertEquals(4, hidden);
        // The words are dealt again into a list here, since dealtWords also re-checks the grid
        // before matching.
        assertTrue(matchAll(dealtWords()).isShowing());
    }

    @Test
    public void leavingBeforeTheEndStopsTheClock() throws Exception {
        int folder = TestSupport.makeLesson(definitions, "chó", "mèo");
        Intent match = TestSupport.tapLessonTile(folder, R.id.ll_matchgame, MatchGameActivity.class);
        // The activity is taken to destroy before any idling. A title that stays unchanged over
        // the next second means no clock tick runs after leaving.
        activity = Robolectric.buildActivity(MatchGameActivity.class, match).setup().pause().stop().destroy().get();
        String title = activity.getSupportActionBar().getTitle().toString();
        idleFor(1000);
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
    }
}
