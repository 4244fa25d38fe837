/*
 * Drives the lesson Test screen end to end: openTest builds a lesson from Vietnamese words,
 * filling the shared definitions map, then launches TestActivity with the intent the lesson's Test
 * tile sends. answer reads whichever question view is shown, answers it rightly or not at all, and
 * taps Next; play repeats this once per word while checking the progress label. The main looper is
 * advanced by hand with idleFor, so the timer, fades and grading all run on simulated time.
 * hundredths and chart turn the timer text and the pie chart's data into values the asserts can
 * compare.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.view.ChoiceTestView;
import com.landetia.recommended.vietnameseitaliandictionary.view.WritingTestView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** J21: a timed test over a lesson, graded by Next. */
@RunWith(RobolectricTestRunner.class)
public class TestJobTest {

    /**
     * The four option ids of a ChoiceTestView, scanned in this order to find the option holding
     * the right definition.
     */
    private static final int[] OPTIONS = {R.id.tv_answer_1, R.id.tv_answer_2, R.id.tv_answer_3, R.id.tv_answer_4};

    /**
     * Word-to-definition map filled by TestSupport.makeLesson; it is both the answer key and the
     * question count, since play loops definitions.size() times.
     */
    private final Map<String, String> definitions = new HashMap<>();

    /** Saves the words in a new folder, as the lesson screens do, opens the lesson and taps its Test tile. */
    private TestActivity openTest(String... words) throws Exception {
        int folder = TestSupport.makeLesson(definitions, words);
        Intent test = TestSupport.tapLessonTile(folder, R.id.ll_test, TestActivity.class);
        return Robolectric.buildActivity(TestActivity.class, test).setup().get();
    }

    /**
     * Advances the main looper's simulated clock, running every posted callback that falls due,
     * timer ticks included.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Answers the question on screen (rightly, or leaves it unanswered) and taps Next, which grades
     * it once its fade has run. Returns the word asked.
     */
    private String answer(TestActivity activity, boolean right) {
        // Only the first child of the content container is read: the current question is expected
        // to sit there alone.
        View question = ((LinearLayout) activity.findViewById(R.id.ll_learning_content)).getChildAt(0);
        String word;
        if (question instanceof ChoiceTestView) {
            word = text(question, R.id.tv_word);
            if (right) {
                // Every option whose text equals the definition is clicked; an unanswered question
                // is made by tapping nothing at all.
                for (int id : OPTIONS) {
                    if (text(question, id).equals(definitions.get(word))) {
                        question.findViewById(id).performClick();
                    }
                }
            }
        } else {
            assertTrue(question instanceof WritingTestView);
            word = text(question, R.id.view_writing_test_word);
            if (right) {
                // Spaces around the typed answer do not matter.
                ((EditText) question.findViewById(R.id.view_writing_test_answer)).setText(" " + definitions.get(word) + " ");
            }
        }
        // 400 ms lets any delayed reaction to the answer run, so the next two asserts show that
        // answering alone neither advances nor reveals anything.
        idleFor(400);
        // A test question never moves on by itself nor shows the right answer.
        assertEquals(question, ((LinearLayout) activity.findViewById(R.id.ll_learning_content)).getChildAt(0));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.btn_next_question).performClick();
        // The second wait lets the fade and the swap to the next question finish before the caller
        // reads the progress label again.
        idleFor(400);
        return word;
    }

    /** Answers the whole test, the first nRight rightly, and returns the words asked. */
    private Set<String> play(TestActivity activity, int nRight) {
        Set<String> asked = new HashSet<>();
        for (int i = 0; i < definitions.size(); i++) {
            // The label is 1-based: with seven words it reads "1 / 7" on the first question and "7
            // / 7" on the last.
            assertEquals((i + 1) + " / " + definitions.size(), text(activity.getWindow().getDecorView(), R.id.tv_test_progress));
            // The first nRight questions are answered and the rest left blank, so nRight = 4 of 7
            // yields 4 correct and 3 mistakes.
            asked.add(answer(activity, i < nRight));
        }
        return asked;
    }

    /** The time the timer shows, "3,07 s", in hundredths of a second. */
    private static int hundredths(View screen) {
        // Example: "3,07 s" loses its " s", splits on the comma into "3" and "07", and gives 3 *
        // 100 + 7 = 307.
        String[] time = text(screen, R.id.tv_timer).replace(" s", "").split(",");
        return Integer.parseInt(time[0]) * 100 + Integer.parseInt(time[1]);
    }

    /** The slices and centre text the activity handed to the chart. */
    private static String chart(TestActivity activity) {
        PieChart chart = activity.findViewById(R.id.pieResult);
        // The chart's data and centre text are read by reflection from fields named "data" and
        // "centerText", so the asserts depend on those field names.
        PieDataSet set = ((PieData) ReflectionHelpers.getField(chart, "data")).getDataSet();
        // Slice 0, slice 1 and the centre text joined: 4 right and 3 wrong give "4.0/3.0 57 %",
        // since 4 / 7 is about 57 %.
        return set.getEntryForIndex(0).getValue() + "/" + set.getEntryForIndex(1).getValue() + " "
                + ReflectionHelpers.getField(chart, "centerText");
    }

    @Test
    public void theTimedTestGradesEachAnswerOnNextAndEndsWithCountsResultAndChartThenRestartsAtZero() throws Exception {
        TestActivity activity = openTest("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa");
        View screen = activity.getWindow().getDecorView();
        // Two readings one simulated second apart must be positive and rising, so the clock runs
        // from opening without any tap.
        idleFor(1000);
        int shown = hundredths(screen);
        idleFor(1000);
        assertTrue(text(screen, R.id.tv_timer), hundredths(screen) > shown && shown > 0);

        // Each lesson word is asked once per run: the set of asked words must equal the map's
        // keys.
        assertEquals(definitions.keySet(), play(activity, 4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_finish_test).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_question).getVisibility());
        assertEquals("Correct: 4", text(screen, R.id.tv_correct));
        assertEquals("Mistakes: 3", text(screen, R.id.tv_mistake));
        assertEquals("Well done!", text(screen, R.id.tv_result));
        assertEquals("4.0/3.0 57 %", chart(activity));
        // The clock stopped at the last answer.
        String time = text(screen, R.id.tv_timer);
        // Two more seconds after the last answer must leave the text unchanged, so finishing
        // stopped the clock rather than slowing it.
        idleFor(2000);
        assertEquals(time, text(screen, R.id.tv_timer));

        // Restart must reset the clock: 100 ms later it shows under 10 hundredths, and after
        // another second more than 10.
        activity.findViewById(R.id.btn_restart).performClick();
        idleFor(100);
        assertTrue(text(screen, R.id.tv_timer), hundredths(screen) < 10);
        idleFor(1000);
        assertTrue(text(screen, R.id.tv_timer), hundredths(screen) > 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next_question).getVisibility());
        assertFalse(activity.findViewById(R.id.ll_finish_test).getVisibility() == View.VISIBLE);
        // Second run with nothing answered: 0 correct, 7 mistakes, the other result text and a 0 %
        // chart.
        assertEquals(definitions.keySet(), play(activity, 0));
        assertEquals("Correct: 0", text(screen, R.id.tv_correct));
        assertEquals("Mistakes: 7", text(screen, R.id.tv_mistake));
        assertEquals("Keep practising!", text(screen, R.id.tv_result));
        assertEquals("0.0/7.0 0 %", chart(activity));
    }

    @Test
    public void aChoiceIsGradedByTheLastOptionTappedBeforeNext() throws Exception {
        TestActivity activity = openTest("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa");
        // Built by hand with its own DBHelper and a null attribute set, outside the activity's
        // question flow, so its grading can be probed directly.
        ChoiceTestView view = new ChoiceTestView(activity, null, new DBHelper(activity), false);
        view.initData(new DBHelper(activity).findWord("chó"));

        // Nothing tapped yet, so checkAnswer reports false.
        assertFalse(view.checkAnswer());
        TextView right = null;
        TextView wrong = null;
        // The option reading "cane" is taken as right; wrong ends up as the last other option in
        // OPTIONS order.
        for (int id : OPTIONS) {
            TextView option = view.findViewById(id);
            if (option.getText().toString().equals("cane")) {
                right = option;
            } else {
                wrong = option;
            }
        }
        right.performClick();
        assertTrue(view.checkAnswer());
        // A wrong tap after the right one turns the grade false and opens no dialog, so a new tap
        // replaces the earlier choice.
        wrong.performClick();
        idleFor(400);
        assertFalse(view.checkAnswer());
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // Tapping right again makes the grade true once more: the last option tapped decides.
        right.performClick();
        assertTrue(view.checkAnswer());
    }

    @Test
    public void aLessonEmptiedMeanwhileOpensWithNoQuestionToGrade() throws Exception {
        int folder = TestSupport.makeLesson(definitions, "chó");
        Intent test = TestSupport.tapLessonTile(folder, R.id.ll_test, TestActivity.class);
        // The folder is emptied after the tile's intent is captured but before the activity
        // starts, so the activity meets a lesson with no words.
        new DBHelper(RuntimeEnvironment.getApplication()).clearHistory(folder);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, test).setup().get();
        // With no words, no question view is added and Next stays hidden.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ll_learning_content)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_question).getVisibility());
    }

    @Test
    public void closingTheTestStopsItsClock() throws Exception {
        int folder = TestSupport.makeLesson(definitions, "chó");
        Intent test = TestSupport.tapLessonTile(folder, R.id.ll_test, TestActivity.class);
        // Runs the whole lifecycle to destroy, then keeps the decor view to read the timer
        // afterwards.
        View screen = Robolectric.buildActivity(TestActivity.class, test).setup().pause().stop().destroy().get().getWindow().getDecorView();
        String time = text(screen, R.id.tv_timer);
        // A simulated second later the text must be unchanged, so closing the screen stopped the
        // timer's ticks.
        idleFor(1000);
        assertEquals(time, text(screen, R.id.tv_timer));
    }
}
