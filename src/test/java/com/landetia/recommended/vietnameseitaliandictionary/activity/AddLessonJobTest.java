/*
 * Robolectric tests that drive the add-lesson screen the way a user reaches it from the lessons
 * list. openFromLessons captures the intent fired by the list's add button, opens the screen with
 * it and sets the shared db field. addRow and pick then fill definition rows by choosing exact
 * matches from the word suggestions. Each test presses save and reads back what DBHelper stored.
 * openFromLessons must run first in every test, because lesson() and the later findWord checks all
 * use the db it creates.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.view.DefinitionItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J17: a lesson is written row by row, each word picked from the dictionaries, and saved. */
@RunWith(RobolectricTestRunner.class)
public class AddLessonJobTest {

    /**
     * Stays null until openFromLessons runs, so any helper or assertion that reads the database
     * must come after it.
     */
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        // Loads the dictionaries before each test; the first test calls the same loader again to
        // get the object whose lookup it compares against.
        TestSupport.loadDictionaries();
    }

    /** Opens the add screen the way the lesson list's add button does. */
    private AddLessonActivity openFromLessons() {
        // setup() runs the lessons screen through its whole start so its add button is live before
        // the click.
        YourLessonsActivity lessons = Robolectric.buildActivity(YourLessonsActivity.class).setup().get();
        db = new DBHelper(lessons);
        lessons.findViewById(R.id.fab_add_lesson).performClick();
        // Building the add screen from this captured intent gives it the same extras the real
        // navigation would pass; the component check fails early if the button opens some other
        // screen.
        Intent add = shadowOf(lessons).getNextStartedActivity();
        assertEquals(AddLessonActivity.class.getName(), add.getComponent().getClassName());
        ActivityController<AddLessonActivity> controller = Robolectric.buildActivity(AddLessonActivity.class, add).setup();
        // The window manager's answers for a shown screen: its window is visible and has the input
        // focus (the host leaves both unset, and a suggestion list only drops down in such a window).
        ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        controller.windowFocusChanged(true);
        // Runs the work the focus and visibility changes posted before the screen is handed back.
        TestSupport.idle();
        return controller.get();
    }

    /** Taps the add-row button and returns the new row. */
    private DefinitionItemView addRow(AddLessonActivity activity) {
        activity.findViewById(R.id.fab_add_definition).performClick();
        TestSupport.idle();
        LinearLayout rows = activity.findViewById(R.id.ll_definitions);
        // Assumes the add-row button appends at the end of ll_definitions, so the last child is
        // the row just made.
        return (DefinitionItemView) rows.getChildAt(rows.getChildCount() - 1);
    }

    /** Types the start of a word into the row and picks the suggestion that is exactly the word. */
    private void pick(DefinitionItemView row, String typed, String word) throws Exception {
        final AutoCompleteTextView edtWord = row.findViewById(R.id.view_definition_item_word);
        edtWord.requestFocus();
        edtWord.setText(typed);
        // Filtering for the typed text happens after setText returns, so the suggestion list is
        // only complete once the popup shows.
        TestSupport.waitFor(() -> edtWord.isPopupShowing());
        // Scans every suggestion and keeps the last whose matched text equals the target; for
        // example, typing "ca" can offer both "cane" and "casa", and only the exact one is chosen,
        // while -1 means no match.
        int position = -1;
        for (int i = 0; i < edtWord.getAdapter().getCount(); i++) {
            if (((Word) edtWord.getAdapter().getItem(i)).getMatched().equals(word)) {
                position = i;
            }
        }
        assertTrue("suggested: " + word, position >= 0);
        // Selecting the position and then calling performCompletion commits that suggestion as if
        // it were tapped, which is what fills the row.
        edtWord.setListSelection(position);
        edtWord.performCompletion();
        TestSupport.idle();
    }

    private static EditText definition(DefinitionItemView row) {
        return row.findViewById(R.id.view_definition_item_definition);
    }

    /**
     * Flattens the lesson's stored rows into "word=definition" strings so one contains() check
     * covers a word and its definition together.
     */
    private List<String> lesson(String name) {
        List<String> words = new ArrayList<>();
        for (TSHistory item : db.getAllHistoriesByType("", db.findType(name).getId())) {
            words.add(item.getWord() + "=" + item.getDefinition());
        }
        return words;
    }

    @Test
    public void twoPickedWordsAreSavedAsANewLessonAndTheListReturns() throws Exception {
        AddLessonActivity activity = openFromLessons();
        ((EditText) activity.findViewById(R.id.edt_lesson_name)).setText("Animals");
        DefinitionItemView cat = addRow(activity);
        pick(cat, "mè", "mèo");
        DefinitionItemView dog = addRow(activity);
        pick(dog, "ca", "cane");
        String catDefinition = definition(cat).getText().toString();
        // Picking a word fills its definition field with the trimmed definition of the first
        // dictionary hit for that word.
        assertEquals(TestSupport.loadDictionaries().lookupRawWordInDicts("mèo").get(0).getDefinition().trim(), catDefinition);
        definition(dog).setText("dog");

        shadowOf(activity).clickMenuItem(R.id.action_save);

        List<String> saved = lesson("Animals");
        assertEquals(2, saved.size());
        assertTrue(saved.contains("mèo=" + catDefinition));
        assertTrue(saved.contains("cane=dog"));
        // Beyond the pair itself, the saved row also carries the same-type sequence "h" and a
        // non-null word meaning.
        TSHistory stored = db.findWord("cane");
        assertEquals("h", stored.getSameTypeSequence());
        assertNotNull(stored.getWordMeaning());
        assertEquals(YourLessonsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExistingNameGetsTheWordsAndRowsWithoutWordOrDefinitionOrDeletedAreLeftOut() throws Exception {
        // "Animals" already exists and holds "chó" before the screen opens, so saving under "
        // Animals " must add to that lesson rather than make a second one.
        TestSupport.saveWord("chó", new DBHelper(RuntimeEnvironment.getApplication()).insertType("Animals").getId());
        AddLessonActivity activity = openFromLessons();
        ((EditText) activity.findViewById(R.id.edt_lesson_name)).setText(" Animals ");
        DefinitionItemView noDefinition = addRow(activity);
        pick(noDefinition, "ca", "casa");
        definition(noDefinition).setText("");
        DefinitionItemView noWord = addRow(activity);
        definition(noWord).setText("water");
        DefinitionItemView deleted = addRow(activity);
        pick(deleted, "ga", "gatto");
        DefinitionItemView kept = addRow(activity);
        pick(kept, "mè", "mèo");
        deleted.findViewById(R.id.view_definition_item_delete).performClick();
        // Four rows were added and one was deleted, which leaves 3 in the layout.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.ll_definitions)).getChildCount());

        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Two types exist at the start (see the blank-name test) plus the pre-made "Animals",
        // which makes 3, so the padded name created no new type.
        assertEquals(3, db.getAllHistoryTypes().size());
        List<String> saved = lesson("Animals");
        assertEquals(2, saved.size());
        // Only the mèo row is added; the casa row has an empty definition, the water row has no
        // word and the gatto row was deleted.
        assertTrue(saved.get(0).startsWith("mèo="));
        assertTrue(saved.get(1).startsWith("chó="));
        assertNull(db.findWord("casa"));
        assertNull(db.findWord("gatto"));
    }

    @Test
    public void aBlankNameSavesNothingAndStays() throws Exception {
        AddLessonActivity activity = openFromLessons();
        ((EditText) activity.findViewById(R.id.edt_lesson_name)).setText("  ");
        DefinitionItemView row = addRow(activity);
        pick(row, "mè", "mèo");

        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Still only the two starting types, so the blank name created no lesson and wrote no
        // word.
        assertEquals(2, db.getAllHistoryTypes().size());
        assertNull(db.findWord("mèo"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Focus returns to the name field, and no screen is started.
        assertTrue(activity.findViewById(R.id.edt_lesson_name).hasFocus());
    }
}
