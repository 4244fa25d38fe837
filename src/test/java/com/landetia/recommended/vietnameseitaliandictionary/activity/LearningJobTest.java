/*
 * Drives the Learning mode. Each test saves a lesson, opens LearningActivity from the intent its
 * Learning tile sends and answers the questions it deals. The question on screen is the first
 * child of the content layout. It is either a ChoiceTestView with four answer views or a
 * LearnWritingView with a field and a check button. answer handles both kinds and closes the
 * correction dialog a wrong answer raises, and play walks the whole lesson through answer. Two
 * tests build a ChoiceTestView directly to check its offers and its handling of a blank
 * definition.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.view.ChoiceTestView;
import com.landetia.recommended.vietnameseitaliandictionary.view.LearnWritingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** J20: learning a lesson, each word once as a choice or a typing question. */
@RunWith(RobolectricTestRunner.class)
public class LearningJobTest {

    /**
     * The four answer views of a choice question in screen order; answer takes the first one that
     * fits.
     */
    private static final int[] OPTIONS = {R.id.tv_answer_1, R.id.tv_answer_2, R.id.tv_answer_3, R.id.tv_answer_4};

    /**
     * Maps each word to its definition and is handed to TestSupport.makeLesson; the asserts rely
     * on it holding each lesson word with its definition.
     */
    private final Map<String, String> definitions = new HashMap<>();
    /**
     * Both db and folder are set by makeLesson, which each test calls before using them.
     */
    private DBHelper db;
    private int folder;

    /** Saves the words in a new folder, as the lesson screens do. */
    private void makeLesson(String... words) throws Exception {
        db = new DBHelper(RuntimeEnvironment.getApplication());
        folder = TestSupport.makeLesson(definitions, words);
    }

    /** Opens the lesson screen and taps its Learning tile. */
    private LearningActivity openLearning() {
        Intent learning = TestSupport.tapLessonTile(folder, R.id.ll_learning, LearningActivity.class);
        return Robolectric.buildActivity(LearningActivity.class, learning).setup().get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the question on screen rightly or wrongly, as a learner does, and returns its word. */
    private String answer(LearningActivity activity, boolean right) {
        View question = ((LinearLayout) activity.findViewById(R.id.ll_learning_content)).getChildAt(0);
        String word;
        if (question instanceof ChoiceTestView) {
            word = text(question, R.id.tv_word);
            TextView pick = null;
            for (int id : OPTIONS) {
                TextView option = question.findViewById(id);
                // Takes the first visible option whose match with the definition equals right: the
                // correct option when right is true, otherwise the first wrong one.
                if (pick == null && option.getVisibility() == View.VISIBLE
                        && option.getText().toString().equals(definitions.get(word)) == right) {
                    pick = option;
                }
            }
            pick.performClick();
        } else {
            assertTrue(question instanceof LearnWritingView);
            word = text(question, R.id.view_learn_writing_word);
            ((EditText) question.findViewById(R.id.view_learn_writing_answer)).setText(right ? definitions.get(word) : "non lo so");
            question.findViewById(R.id.view_learn_writing_check).performClick();
        }
        // Advances the main looper 300 ms, so that work the answer posted within that time has run
        // before the dialog is looked for.
        idleFor(300);
        if (!right) {
            // A wrong answer must raise a dialog that names the word and its right definition;
            // Continue closes it and lets the lesson go on.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(word, text(dialog.getWindow().getDecorView(), R.id.tv_word));
            assertEquals(definitions.get(word), text(dialog.getWindow().getDecorView(), R.id.tv_correct_answer));
            dialog.findViewById(R.id.tv_continue).performClick();
            assertFalse(dialog.isShowing());
        }
        TestSupport.idle();
        return word;
    }

    /** Goes through the whole lesson, the first nRight answers right and the rest wrong; returns the words in the order asked. */
    private List<String> play(LearningActivity activity, int nRight) {
        List<String> asked = new ArrayList<>();
        // Expects one question per word, numbered from 1: in an eight-word lesson, "1 / 8" up to
        // "8 / 8".
        for (int i = 0; i < definitions.size(); i++) {
            assertEquals((i + 1) + " / " + definitions.size(), text(activity.getWindow().getDecorView(), R.id.tv_progress));
            asked.add(answer(activity, i < nRight));
        }
        return asked;
    }

    /** The slices and centre text the activity handed to the chart. */
    private static String chart(LearningActivity activity) {
        PieChart chart = activity.findViewById(R.id.pieResult);
        // Entry 0 holds the right answers and entry 1 the wrong ones, as the asserted strings pair
        // them with play's counts.
        PieDataSet set = ((PieData) ReflectionHelpers.getField(chart, "data")).getDataSet();
        return set.getEntryForIndex(0).getValue() + "/" + set.getEntryForIndex(1).getValue() + " "
                + ReflectionHelpers.getField(chart, "centerText");
    }

    @Test
    public void everyWordIsAskedOnceThenTheResultAndChartShowAndRestartAsksAgainInANewOrder() throws Exception {
        makeLesson("chó", "mèo", "sách", "nước", "sữa", "biển", "hoa", "ngày");
        LearningActivity activity = openLearning();

        List<String> first = play(activity, 4);
        // A set equal to the keys plus a list of eight proves that each word came exactly once.
        assertEquals(definitions.keySet(), new HashSet<>(first));
        assertEquals(8, first.size());
        assertEquals("Finished!", text(activity.getWindow().getDecorView(), R.id.tv_progress));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_finish_learning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sv_learning_content).getVisibility());
        // As many right as wrong still counts as a good result.
        assertEquals("Well done!", text(activity.getWindow().getDecorView(), R.id.tv_result));
        assertEquals("4.0/4.0 50 %", chart(activity));

        // Restart hides the result and deals the same words again.
        activity.findViewById(R.id.btn_restart).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_finish_learning).getVisibility());
        List<String> second = play(activity, 3);
        assertEquals(definitions.keySet(), new HashSet<>(second));
        // Reshuffled: the same order of eight words comes back once in 40320 restarts.
        assertNotEquals(first, second);
        assertEquals("Keep practising!", text(activity.getWindow().getDecorView(), R.id.tv_result));
        // Three right of eight is 37.5 %, shown as 37 %, so the percentage is cut down, not
        // rounded. With the 50 % above, the line for Well done lies above 37.5 % and at most at 50
        // %.
        assertEquals("3.0/5.0 37 %", chart(activity));
    }

    @Test
    public void aChoiceQuestionOffersTheRightDefinitionOnceAmongThreeOthersOfTheSameLesson() throws Exception {
        // chào and xin chào have the same first meaning, ciao; cà phê is saved outside the lesson.
        TestSupport.saveWord("cà phê", DBHelper.DB_HISTORY_TYPE);
        makeLesson("chào", "xin chào", "chó", "mèo", "sách", "nước", "sữa");
        assertEquals(Arrays.asList("ciao", "ciao"), Arrays.asList(definitions.get("chào"), definitions.get("xin chào")));
        LearningActivity activity = openLearning();
        TSHistory chao = db.findWord("chào");
        // A view built apart from the activity's own, so initData can be called again and again on
        // one word; true is the flag the blank-definition test calls learning.
        ChoiceTestView view = new ChoiceTestView(activity, null, db, true);

        // Ten deals, so the rule is checked over repeated calls of initData rather than a single
        // one.
        for (int round = 0; round < 10; round++) {
            view.initData(chao);
            List<String> offered = new ArrayList<>();
            for (int id : OPTIONS) {
                assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
                offered.add(text(view, id));
            }
            // Exactly one ciao among four distinct offers means the equal meaning of xin chào
            // never appears as a distractor. containsAll means every offer comes from this lesson,
            // so cà phê never shows.
            assertEquals(1, offered.stream().filter("ciao"::equals).count());
            assertEquals(4, new HashSet<>(offered).size());
            assertTrue(definitions.values().containsAll(offered));
        }
    }

    @Test
    public void aLessonEmptiedMeanwhileOpensWithNoQuestion() throws Exception {
        makeLesson("chó");
        Intent learning = TestSupport.tapLessonTile(folder, R.id.ll_learning, LearningActivity.class);
        // Empties the folder after the intent is built, so the activity opens on a lesson that has
        // no words left.
        db.clearHistory(folder);
        LearningActivity activity = Robolectric.buildActivity(LearningActivity.class, learning).setup().get();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.ll_learning_content)).getChildCount());
    }

    @Test
    public void aWordStoredWithoutDefinitionIsAnsweredWrongInsteadOfCrashing() throws Exception {
        makeLesson("mèo");
        TSHistory cat = db.findWord("mèo");
        // Rewrites the row for mèo, keeping its dictionary, word, meaning, pronunciation and
        // sequence, with empty strings and a null for the other fields, so it holds no definition.
        db.insertOrUpdateHistory(cat.getDictName(), cat.getWord(), cat.getWordMeaning(), "", "", 1000, folder,
                null, cat.getPronunciation(), cat.getSameTypeSequence());
        LearningActivity activity = openLearning();
        ChoiceTestView learning = new ChoiceTestView(activity, null, db, true);
        ChoiceTestView test = new ChoiceTestView(activity, null, db, false);
        // Both the learning and the test flavour must still show a first option and take a tap on
        // it.
        for (ChoiceTestView view : new ChoiceTestView[]{learning, test}) {
            view.initData(db.findWord("mèo"));
            assertEquals(View.VISIBLE, view.findViewById(R.id.tv_answer_1).getVisibility());
            view.findViewById(R.id.tv_answer_1).performClick();
        }
        // The test flavour grades that pick as wrong, and after 300 ms a correction dialog for mèo
        // is showing.
        assertFalse(test.checkAnswer());
        idleFor(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("mèo", text(dialog.getWindow().getDecorView(), R.id.tv_word));
    }
}
