/*
 * Checks the lesson overview screen. open builds the intent a lesson row sends, with the lesson's
 * id and name as extras, and next reads the activity's next started intent and checks its target
 * class. The first test walks the card slider, flipping the current card and swiping to the next.
 * It then taps the memory-card icon, each study tile and the edit menu item, checking that every
 * launch carries the lesson id. The second test checks that an empty lesson hides the slider and
 * all five tiles.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.smarteist.autoimageslider.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J19: a lesson's overview, opened from the lesson list. */
@RunWith(RobolectricTestRunner.class)
public class LessonDetailJobTest {

    /** Opens the overview with the intent a lesson row's tap sends. */
    private static LessonDetailActivity open(int type, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity.class);
        // The screen takes the lesson from these two extras; the flags copy those of the row's
        // tap.
        intent.putExtra("history_type", type);
        intent.putExtra("type_name", name);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(LessonDetailActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets the card's flip animation run to its end. */
    private static void flipDone() {
        // One second of main-looper time covers the flip; the alpha checks after it assume the
        // animation has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger drawn from right to left across the slider. */
    private static void swipeLeft(View slider) {
        // All three events share down time 0. The finger goes from 10 px inside the right edge,
        // through half that x, to 10 px from the left: a full-width drag that ends in an idle so
        // the slider can settle.
        float y = slider.getHeight() / 2f;
        float right = slider.getWidth() - 10f;
        long t = 0;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, right / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, y, 0));
        TestSupport.idle();
    }

    @Test
    public void showsTheCardsAndOpensEachStudyModeWithTheLesson() throws Exception {
        int animals = new DBHelper(RuntimeEnvironment.getApplication()).insertType("Animals").getId();
        TestSupport.saveWord("chó", animals);
        // mèo is saved after chó, yet the slider opens on mèo and a swipe reaches chó.
        String catDefinition = TestSupport.saveWord("mèo", animals).getDefinition();
        LessonDetailActivity activity = open(animals, "Animals");

        assertEquals("Animals", ((TextView) activity.findViewById(R.id.tv_lesson_name)).getText().toString());
        assertEquals("2 terms", ((TextView) activity.findViewById(R.id.tv_lesson_desc)).getText().toString());
        SliderView slider = activity.findViewById(R.id.lessonSlider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        View card = slider.getChildAt(0);
        assertEquals("mèo", ((TextView) card.findViewById(R.id.word)).getText().toString());
        assertEquals(catDefinition, ((TextView) card.findViewById(R.id.definition)).getText().toString());
        flipDone();
        // Before any tap the front is opaque and the back transparent; each tap swaps the two.
        assertEquals(1f, card.findViewById(R.id.card_front).getAlpha(), 0f);
        assertEquals(0f, card.findViewById(R.id.card_back).getAlpha(), 0f);

        card.performClick();
        flipDone();
        assertEquals(0f, card.findViewById(R.id.card_front).getAlpha(), 0f);
        assertEquals(1f, card.findViewById(R.id.card_back).getAlpha(), 0f);
        card.performClick();
        flipDone();
        assertEquals(1f, card.findViewById(R.id.card_front).getAlpha(), 0f);

        swipeLeft(slider);
        card = slider.getChildAt(0);
        assertEquals("chó", ((TextView) card.findViewById(R.id.word)).getText().toString());
        card.findViewById(R.id.iv_full_memory_card).performClick();
        Intent memory = next(activity, MemoryCardActivity.class);
        // The memory-card icon opens that mode on the card's own word as well as the lesson.
        assertEquals(animals, memory.getIntExtra("history_type", 0));
        assertEquals("chó", memory.getStringExtra("word"));

        // Tiles and expected screens are paired by index: the Learning tile must open
        // LearningActivity, the Write tile LearnWritingActivity, and so on.
        int[] tiles = {R.id.ll_learning, R.id.ll_memorycard, R.id.ll_matchgame, R.id.ll_test, R.id.ll_write};
        Class<?>[] modes = {LearningActivity.class, MemoryCardActivity.class, MatchGameActivity.class, TestActivity.class,
                LearnWritingActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            assertEquals(animals, next(activity, modes[i]).getIntExtra("history_type", 0));
        }

        // The toolbar's edit item opens UpdateLessonActivity for the same lesson.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals(animals, next(activity, UpdateLessonActivity.class).getIntExtra("history_type", 0));
    }

    @Test
    public void anEmptyLessonHidesTheCardsAndTheStudyModes() {
        int empty = new DBHelper(RuntimeEnvironment.getApplication()).insertType("Empty").getId();
        LessonDetailActivity activity = open(empty, "Empty");

        // With no words the count reads "0 terms", and the slider and all five study tiles are
        // GONE.
        assertEquals("0 terms", ((TextView) activity.findViewById(R.id.tv_lesson_desc)).getText().toString());
        for (int id : new int[]{R.id.lessonSlider, R.id.ll_learning, R.id.ll_memorycard, R.id.ll_matchgame, R.id.ll_test, R.id.ll_write}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }
}
