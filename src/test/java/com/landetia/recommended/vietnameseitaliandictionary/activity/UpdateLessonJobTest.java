/*
 * Exercises UpdateLessonActivity against the app database: setUp creates a lesson named Animals
 * holding two saved words, and open starts the edit screen with the intent the lesson list's row
 * menu sends. Tests read the rows in ll_definitions, drive the toolbar menu and confirmation
 * dialogs, then check the outcome through DBHelper on the same application. Cases cover a rename
 * with an added row, deleting one row, deleting the whole lesson, the fixed history folder, and a
 * lesson removed before the screen opens.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.view.DefinitionItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J18: editing a lesson from the lesson list's row menu. */
@RunWith(RobolectricTestRunner.class)
public class UpdateLessonJobTest {

    /**
     * Opened on the same application as the activity, so its queries see what the activity wrote.
     */
    private DBHelper db;
    private int animals;

    @Before
    public void setUp() throws Exception {
        db = new DBHelper(RuntimeEnvironment.getApplication());
        // The new folder's id is kept and handed to open as the history_type extra.
        animals = db.insertType("Animals").getId();
        TestSupport.saveWord("chó", animals);
        TestSupport.saveWord("mèo", animals);
    }

    /** Opens the edit screen with the intent the row menu's edit item sends. */
    private static UpdateLessonActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateLessonActivity.class);
        // The folder id travels in the history_type extra; the flags are those of the row menu's
        // intent.
        intent.putExtra("history_type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(UpdateLessonActivity.class, intent).setup().get();
    }

    private static LinearLayout rows(UpdateLessonActivity activity) {
        return activity.findViewById(R.id.ll_definitions);
    }

    private static String word(DefinitionItemView row) {
        return ((TextView) row.findViewById(R.id.view_definition_item_word)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void showsTheStoredWordsAndSavesARenameWithAnAddedRow() throws Exception {
        UpdateLessonActivity activity = open(animals);
        assertEquals(2, rows(activity).getChildCount());
        // Rows are listed in reverse of saving order: mèo, saved second, sits at index 0 and chó
        // at index 1.
        DefinitionItemView cat = (DefinitionItemView) rows(activity).getChildAt(0);
        assertEquals("mèo", word(cat));
        assertEquals(db.findWord("mèo").getDefinition(),
                ((EditText) cat.findViewById(R.id.view_definition_item_definition)).getText().toString());
        assertEquals("chó", word((DefinitionItemView) rows(activity).getChildAt(1)));

        ((EditText) activity.findViewById(R.id.edt_lesson_name)).setText("Pets");
        activity.findViewById(R.id.fab_add_definition).performClick();
        // The add button appends an empty row after the two stored ones, at index 2.
        DefinitionItemView house = (DefinitionItemView) rows(activity).getChildAt(2);
        ((EditText) house.findViewById(R.id.view_definition_item_word)).setText("nhà");
        ((EditText) house.findViewById(R.id.view_definition_item_definition)).setText("house");
        // Save renames the folder, stores the new row in it and starts YourLessonsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals("Pets", db.getHistoryType(animals).getName());
        assertEquals(3, db.countByType(animals));
        TSHistory stored = db.findWord("nhà");
        assertEquals("house", stored.getDefinition());
        // A word added on this screen is stored with same-type sequence "m".
        assertEquals("m", stored.getSameTypeSequence());
        assertEquals(YourLessonsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRowIsDeletedAtOnceOnlyWhenConfirmed() {
        UpdateLessonActivity activity = open(animals);
        DefinitionItemView dog = (DefinitionItemView) rows(activity).getChildAt(1);

        dog.findViewById(R.id.view_definition_item_delete).performClick();
        // Cancelling the confirmation leaves both the row and the stored word.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(activity).getChildCount());
        assertNotNull(db.findWord("chó"));

        dog.findViewById(R.id.view_definition_item_delete).performClick();
        // Confirming removes the row on screen and the word in the database at once, without Save,
        // and leaves the other word.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows(activity).getChildCount());
        assertNull(db.findWord("chó"));
        assertNotNull(db.findWord("mèo"));
    }

    @Test
    public void theLessonIsDeletedWithItsWordsOnceConfirmed() {
        UpdateLessonActivity activity = open(animals);

        // Delete asks first; the positive answer removes the folder and its words and finishes the
        // screen.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertNull(db.getHistoryType(animals));
        assertEquals(0, db.countByType(animals));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyCanBeNeitherRenamedNorDeleted() {
        // Folder 1 is the seeded history folder: its name field is disabled and Delete hidden,
        // while Save stays available.
        UpdateLessonActivity activity = open(1);

        assertFalse(activity.findViewById(R.id.edt_lesson_name).isEnabled());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_save).isVisible());
    }

    @Test
    public void aLessonGoneMeanwhileIsSavedAsANewOneWithItsRows() {
        // The folder is removed before the screen opens, so the id no longer names a stored
        // folder.
        db.deleteType(animals);
        UpdateLessonActivity activity = open(animals);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // With no stored folder there is nothing to delete, so Delete is hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete).isVisible());

        ((EditText) activity.findViewById(R.id.edt_lesson_name)).setText("Pets");
        activity.findViewById(R.id.fab_add_definition).performClick();
        // The folder's words went with it, so the added row is the only one, at index 0.
        DefinitionItemView house = (DefinitionItemView) rows(activity).getChildAt(0);
        ((EditText) house.findViewById(R.id.view_definition_item_word)).setText("nhà");
        ((EditText) house.findViewById(R.id.view_definition_item_definition)).setText("house");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Save with the name Pets creates a folder found by that name, and the new word is stored
        // under its id.
        assertEquals((int) db.findType("Pets").getId(), db.findWord("nhà").getType());
    }
}
