/*
 * Robolectric tests of FoldersActivity, where folders are history types in DBHelper. Types 1 and 2
 * exist from the start, and insertType adds more. expand() taps a row's collapse icon and returns
 * that row's nested preview list. The tests cover the word counts, adding with trimming and
 * duplicate checks, renaming and deleting that only user folders allow, the preview's open and
 * delete actions and the ten-word limit. They also check the view-all and lesson intents that
 * carry the folder id, and that recycled rows never show as expanded.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.row;
import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.YourWordsActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J14: the folders screen lists, adds, renames and deletes folders and previews their words. */
@RunWith(RobolectricTestRunner.class)
public class FoldersJobTest {

    @Test
    public void foldersAreListedAddedAndPreviewedAndAPreviewWordOpensOrIsDeleted() throws Exception {
        // Arguments are word, folder id and time: folder 1 gets two words and folder 2 gets one.
        TestSupport.saveWord("nhà", 1, 1000);
        TestSupport.saveWord("mèo", 1, 2000);
        TestSupport.saveWord("ciao", 2, 3000);
        DictionaryActivity home = TestSupport.startHome().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manage_folder, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FoldersActivity.class.getName(), next.getComponent().getClassName());
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, next).setup().get();
        RecyclerView list = folders.findViewById(R.id.history_type_list);

        // Row 0 is folder 1 (nhà and mèo) and row 1 is folder 2 (ciao).
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2 words", text(row(list, 0), R.id.historytype_count));
        assertEquals("1 words", text(row(list, 1), R.id.historytype_count));

        ((EditText) folders.findViewById(R.id.edt_folder_name)).setText(" Animals ");
        folders.findViewById(R.id.btn_add_folder).performClick();
        TestSupport.idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Animals", text(row(list, 2), R.id.historytype_name));
        assertEquals("0 words", text(row(list, 2), R.id.historytype_count));

        RecyclerView preview = expand(list, 0);
        assertEquals(2, preview.getAdapter().getItemCount());
        // mèo was saved at 2000, after nhà at 1000, so it heads the preview, which lists the
        // newest word first.
        assertEquals("mèo", text(row(preview, 0), R.id.listview_item_title));
        row(preview, 0).performClick();
        Intent detail = shadowOf(folders).getNextStartedActivity();
        assertEquals(WordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("mèo", detail.getStringExtra("word"));

        // Deleting from the preview removes the word from the database and the list at once,
        // leaving nhà alone.
        row(preview, 0).findViewById(R.id.delete_icon).performClick();
        TestSupport.idle();
        assertNull(new DBHelper(folders).findWord("mèo"));
        assertEquals(1, preview.getAdapter().getItemCount());
        assertEquals("nhà", text(row(preview, 0), R.id.listview_item_title));

        row(list, 0).findViewById(R.id.tv_view_all).performClick();
        Intent all = shadowOf(folders).getNextStartedActivity();
        assertEquals(YourWordsActivity.class.getName(), all.getComponent().getClassName());
        // Both links pass row 0's folder id, 1, as history_type.
        assertEquals(1, all.getIntExtra("history_type", -1));
        row(list, 0).findViewById(R.id.tv_view_lesson).performClick();
        Intent lesson = shadowOf(folders).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(1, lesson.getIntExtra("history_type", -1));
    }

    @Test
    public void aBlankOrExistingNameAddsNoFolder() {
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        RecyclerView list = folders.findViewById(R.id.history_type_list);
        // Uses the stored name of type 2 to try an empty name, a blank name, a duplicate and a
        // padded duplicate in turn; none may add a folder.
        String favorites = new DBHelper(folders).getHistoryType(2).getName();
        for (String name : new String[]{"", "   ", favorites, " " + favorites + " "}) {
            ((EditText) folders.findViewById(R.id.edt_folder_name)).setText(name);
            folders.findViewById(R.id.btn_add_folder).performClick();
            TestSupport.idle();
        }
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, new DBHelper(folders).getAllHistoryTypes().size());
    }

    @Test
    public void onlyUserFoldersAreRenamedOrDeletedAndADeletedFolderTakesItsWords() throws Exception {
        // Made before the screen opens, so this user folder shows as row 2, after the two starting
        // types.
        int animals = new DBHelper(RuntimeEnvironment.getApplication()).insertType("Animals").getId();
        TestSupport.saveWord("mèo", animals, 1000);
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        RecyclerView list = folders.findViewById(R.id.history_type_list);
        // The two starting folders hide both edit and delete.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, row(list, i).findViewById(R.id.iv_edit_folder).getVisibility());
            assertEquals(View.GONE, row(list, i).findViewById(R.id.iv_delete_folder).getVisibility());
        }
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.iv_edit_folder).getVisibility());

        row(list, 2).findViewById(R.id.iv_edit_folder).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = rename.findViewById(R.id.edt_folder_name);
        assertEquals("Animals", name.getText().toString());
        // An empty new name leaves the rename dialog open and changes nothing.
        name.setText("");
        rename.findViewById(R.id.btn_update_folder).performClick();
        assertTrue(rename.isShowing());
        name.setText("Pets");
        rename.findViewById(R.id.btn_update_folder).performClick();
        TestSupport.idle();
        assertFalse(rename.isShowing());
        // The rename is written to the database and the row is rebound with it.
        assertEquals("Pets", new DBHelper(folders).getHistoryType(animals).getName());
        assertEquals("Pets", text(row(list, 2), R.id.historytype_name));

        row(list, 2).findViewById(R.id.iv_delete_folder).performClick();
        // The negative button cancels, so all 3 folders remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(3, list.getAdapter().getItemCount());
        row(list, 2).findViewById(R.id.iv_delete_folder).performClick();
        // Confirming deletes the folder and also its word mèo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(new DBHelper(folders).findType("Pets"));
        assertNull(new DBHelper(folders).findWord("mèo"));
    }

    @Test
    public void thePreviewHoldsTheTenNewestWords() throws Exception {
        // Takes the first twelve dictionary words that findRaw("") returns.
        Word[] words = TestSupport.loadDictionaries().findRaw("");
        for (int i = 0; i < 12; i++) {
            // Times 1000 to 1011 make words[11] the newest.
            TestSupport.saveWord(words[i], 2, 1000 + i);
        }
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        RecyclerView preview = expand((RecyclerView) folders.findViewById(R.id.history_type_list), 1);
        // Only 10 show, running from words[11] down to words[2]; words[0] and words[1], the
        // oldest, drop out.
        assertEquals(10, preview.getAdapter().getItemCount());
        assertEquals(words[11].getMatched(), text(row(preview, 0), R.id.listview_item_title));
        assertEquals(words[2].getMatched(), text(row(preview, 9), R.id.listview_item_title));
    }

    @Test
    public void aFolderScrolledIntoAnExpandedFoldersRowShowsCollapsed() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Twenty extra folders make the list long enough to scroll, so rows leave the screen and
        // their views are reused.
        for (int i = 0; i < 20; i++) {
            db.insertType("Folder " + i);
        }
        TestSupport.saveWord("mèo", 1, 1000);
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        RecyclerView list = folders.findViewById(R.id.history_type_list);
        // Row 0 is folder 1, which holds mèo, so its preview has content when expanded.
        expand(list, 0);
        for (int i = 0; i < 30; i++) {
            list.scrollBy(0, 100);
        }
        TestSupport.idle();
        // 30 scrolls of 100 px reach the bottom, so the rows checked below are the last ones.
        assertFalse(list.canScrollVertically(1));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The message names the row's folder, so a failure shows which one came up expanded.
            assertEquals(text(row, R.id.historytype_name), View.GONE, row.findViewById(R.id.history_list).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.tv_view_all).getVisibility());
        }
    }

    private static RecyclerView expand(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.iv_folder_collapse).performClick();
        TestSupport.idle();
        // The row is fetched again after idling, and the preview must be visible before it is
        // returned.
        RecyclerView preview = row(list, position).findViewById(R.id.history_list);
        assertEquals(View.VISIBLE, preview.getVisibility());
        return preview;
    }

}
