/*
 * Checks the lesson list. setUp stores a lesson named Animals with two words, plus one word in
 * folder 1. open builds the activity from the drawer's intent, and row fetches a row's view by
 * adapter position. rowMenu opens a row's popup and picks an item, reaching the adapter's private
 * popup field by reflection. The tests check the three rows and their counts, the launches from a
 * row tap and the add button, and that only the user lesson offers the row menu. They also check
 * that deletion waits for confirmation.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J16: the lesson list, reached from the drawer's lessons item. */
@RunWith(RobolectricTestRunner.class)
public class LessonsJobTest {

    /**
     * Both fields are set in setUp, which runs before each test, so every test starts from the
     * same three words.
     */
    private DBHelper db;
    /**
     * The id the database gave the new lesson; launch extras are checked against it.
     */
    private int animals;

    @Before
    public void setUp() throws Exception {
        db = new DBHelper(RuntimeEnvironment.getApplication());
        animals = db.insertType("Animals").getId();
        TestSupport.saveWord("mèo", animals);
        TestSupport.saveWord("chó", animals);
        // nhà goes to folder 1, which the list shows as the history row with one term. It is a
        // word outside Animals, used to prove that deletion spares it.
        TestSupport.saveWord("nhà", 1);
    }

    /** Opens the list with the intent the drawer's lessons item sends. */
    private YourLessonsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YourLessonsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        YourLessonsActivity activity = Robolectric.buildActivity(YourLessonsActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static View row(YourLessonsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.lesson_list);
        // Only rows already laid out have a holder; the tests read positions 0 to 2.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row's menu icon and picks an item of the (AndroidX) popup menu it shows. */
    private static void rowMenu(YourLessonsActivity activity, View row, int itemId) {
        row.findViewById(R.id.iv_more_actions).performClick();
        TestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.lesson_list);
        // The popup is kept in the adapter's private popup field, so reflection reaches it, and
        // performIdentifierAction runs the item as a tap on it would.
        PopupMenu popup = ReflectionHelpers.getField(list.getAdapter(), "popup");
        popup.getMenu().performIdentifierAction(itemId, 0);
        TestSupport.idle();
    }

    @Test
    public void listsTheLessonsWithCountsAndOpensOneOrTheAddScreen() {
        YourLessonsActivity activity = open();

        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.lesson_list)).getAdapter().getItemCount());
        // The order is fixed: history first, favourites second, then the user lessons. The count
        // reads "N terms" even for a single term.
        assertEquals(activity.getString(R.string.history_type_text), text(row(activity, 0), R.id.lesson_title));
        assertEquals("1 terms", text(row(activity, 0), R.id.lesson_description));
        assertEquals(activity.getString(R.string.favorite_type_text), text(row(activity, 1), R.id.lesson_title));
        assertEquals("0 terms", text(row(activity, 1), R.id.lesson_description));
        assertEquals("Animals", text(row(activity, 2), R.id.lesson_title));
        assertEquals("2 terms", text(row(activity, 2), R.id.lesson_description));
        // Only the user lesson shows the menu icon; the built-in history and favourites rows hide
        // it.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.iv_more_actions).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.iv_more_actions).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.iv_more_actions).getVisibility());

        row(activity, 2).findViewById(R.id.lesson_item).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row passes the lesson id and name, the same two extras the overview tests open with.
        assertEquals(animals, detail.getIntExtra("history_type", 0));
        assertEquals("Animals", detail.getStringExtra("type_name"));

        activity.findViewById(R.id.fab_add_lesson).performClick();
        assertEquals(AddLessonActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRowMenuEditsALesson() {
        YourLessonsActivity activity = open();

        rowMenu(activity, row(activity, 2), R.id.action_edit);

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateLessonActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(animals, edit.getIntExtra("history_type", 0));
    }

    @Test
    public void theRowMenuDeletesALessonWithItsWordsOnlyOnceConfirmed() {
        YourLessonsActivity activity = open();

        rowMenu(activity, row(activity, 2), R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps the lesson in the database and all three rows in the list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNotNull(db.getHistoryType(animals));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.lesson_list)).getAdapter().getItemCount());

        rowMenu(activity, row(activity, 2), R.id.action_delete);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Confirming removes the lesson, its words and its row, while nhà in folder 1 remains.
        assertNull(db.getHistoryType(animals));
        assertEquals(0, db.countByType(animals));
        assertNotNull(db.findWord("nhà"));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.lesson_list)).getAdapter().getItemCount());
    }
}
