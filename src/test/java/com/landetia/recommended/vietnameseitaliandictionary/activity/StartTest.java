/*
 * Starts the home activity on the Robolectric runner and checks three start-up outcomes: a first
 * start with no saved words, a start with one saved word, and a start where the dictionary target
 * path is already taken by a file. Assertions run after TestSupport.waitFor or idle, so background
 * unpacking and loading have finished before the screen is read.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J1: the launcher reaches the home screen after the dictionaries are unpacked and loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartUnpacksTheDictionariesAndOpensTheSearchListWithTheFirstEntries() throws Exception {
        DictionaryActivity home = TestSupport.startHome().get();

        // The folder on disk and the QDictions initialised flag are checked together, so both the
        // unpacked files and the loaded dictionary must exist.
        assertTrue(new File(home.getFilesDir(), "dict_data/dictfolder").isDirectory());
        assertTrue(new QDictions(home).isInitialized());
        View wordList = home.findViewById(R.id.wordlistview);
        // The list is filled after loading, so the test polls until it has a row; reading the
        // count at once could see an empty adapter.
        TestSupport.waitFor(() -> ((ListView) wordList.findViewById(R.id.view_word_list_list)).getCount() > 0);
        assertEquals(View.VISIBLE, wordList.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_main).getVisibility());
        ListView list = wordList.findViewById(R.id.view_word_list_list);
        // The first row must match the first entry of an empty-query lookup, compared by matched
        // text rather than as Word objects.
        assertEquals(new QDictions(home).findRaw("")[0].getMatched(), ((Word) list.getAdapter().getItem(0)).getMatched());
    }

    @Test
    public void withSavedWordsTheHomeSectionsShow() throws Exception {
        // One saved word in folder 1 is enough to switch the home from the bare search list to its
        // sections.
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_recent).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.wordlistview).getVisibility());
    }

    @Test
    public void whenTheDictionariesCannotBeUnpackedTheLoadingEndsWithTheLowStorageMessage() throws Exception {
        // No room for the dictionary folder: a file already takes its place.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "dict_data").createNewFile();
        // Built directly rather than through startHome, because here the dictionary never finishes
        // loading.
        DictionaryActivity home = Robolectric.buildActivity(DictionaryActivity.class).setup().get();

        // The loading dialog closes, and the error shows.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertTrue(error.isShowing());
        assertEquals(home.getString(R.string.dictionary_data_low_storage_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The positive button's handler runs once the looper idles, after which the activity must
        // be finishing.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(home.isFinishing());
    }
}
