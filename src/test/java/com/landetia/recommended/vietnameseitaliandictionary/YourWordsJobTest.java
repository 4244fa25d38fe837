/*
 * Checks YourWordsActivity, whose ViewPager holds one FolderDetailFragment page per folder, found
 * by page() through the folder's type id. Words are saved beforehand through TestSupport with
 * explicit creation dates, so each list's newest-first order is known. The screen opens either
 * from the home screen's drawer or directly with the "history_type" extra. Row buttons are tapped
 * and their effects checked in the database and in the adapter's count, with frame() letting the
 * list lay itself out again. The paging tests save twenty words and check that a page of fifteen
 * grows to twenty when scrolled to its end.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.row;
import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.fragment.FolderDetailFragment;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** J15: a folder's saved words, paged, each spoken, opened, moved or deleted. */
@RunWith(RobolectricTestRunner.class)
public class YourWordsJobTest {

    @Test
    public void aSavedWordIsSpokenOpenedMovedAndDeleted() throws Exception {
        String[] saved = {"cảm ơn", "nước", "sách", "nhà", "mèo", "chó", "xin"};
        for (int i = 0; i < saved.length; i++) {
            // Dates of 1000 to 7000 ms in array order, so "xin" is the newest and heads the list,
            // with "chó" next.
            TestSupport.saveWord(saved[i], 1, 1000 * (i + 1));
        }
        // Makes the Vietnamese voice available so that the speak button below reaches the engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi"));
        DictionaryActivity home = TestSupport.startHome().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_yourwords, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(YourWordsActivity.class.getName(), next.getComponent().getClassName());
        YourWordsActivity words = Robolectric.buildActivity(YourWordsActivity.class, next).setup().get();
        FolderDetailFragment page = page(words, 1);
        RecyclerView list = page.getView().findViewById(R.id.history_list);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("xin", text(row(list, 0), R.id.listview_item_title));
        assertEquals("chó", text(row(list, 1), R.id.listview_item_title));

        row(list, 0).findViewById(R.id.listview_speak).performClick();
        // Read from this page's own engine through tts, since each page makes one.
        assertEquals("xin", shadowOf(tts(page)).getLastSpokenText());

        row(list, 0).findViewById(R.id.listview_item_title).performClick();
        Intent detail = shadowOf(words).getNextStartedActivity();
        assertEquals(WordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("xin", detail.getStringExtra("word"));
        // The image opens flash cards for the word, passing its folder, History (type 1).
        row(list, 0).findViewById(R.id.listview_image).performClick();
        Intent cards = shadowOf(words).getNextStartedActivity();
        assertEquals(FlashCardActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("xin", cards.getStringExtra("word"));
        assertEquals(1, cards.getIntExtra("history_type", -1));

        row(list, 0).findViewById(R.id.listview_move_to_folder).performClick();
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.lv_type_selection);
        // Position 1 of the folder choice moves the word to type 2, so it leaves this History
        // list.
        folders.performItemClick(null, 1, 1);
        // The list only shows the change after a frame has passed.
        frame();
        assertEquals(2, new DBHelper(words).findWord("xin").getType());
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("chó", text(row(list, 0), R.id.listview_item_title));

        row(list, 0).findViewById(R.id.listview_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the word from the database, and "mèo" moves up to the first row.
        frame();
        assertNull(new DBHelper(words).findWord("chó"));
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("mèo", text(row(list, 0), R.id.listview_item_title));

        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.delete_icon).getVisibility());
        // This control deletes at once, with no confirmation dialog, as the check after one frame
        // shows.
        row(list, 0).findViewById(R.id.delete_icon).performClick();
        frame();
        assertNull(new DBHelper(words).findWord("mèo"));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("nhà", text(row(list, 0), R.id.listview_item_title));
    }

    @Test
    public void declinedActionsKeepTheWord() throws Exception {
        TestSupport.saveWord("mèo", 2, 1000);
        YourWordsActivity words = open(2);
        RecyclerView list = page(words, 2).getView().findViewById(R.id.history_list);

        // The word is already in type 2, and position 1 picks type 2 again; the delete dialog that
        // follows is then refused.
        row(list, 0).findViewById(R.id.listview_move_to_folder).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_type_selection)).performItemClick(null, 1, 2);
        row(list, 0).findViewById(R.id.listview_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        // Still in type 2 and still the one listed word.
        assertEquals(2, new DBHelper(words).findWord("mèo").getType());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theGivenFolderOpensAndTheTitleFollowsThePage() {
        int animals = new DBHelper(RuntimeEnvironment.getApplication()).insertType("Animals").getId();
        YourWordsActivity words = open(animals);
        ViewPager pager = words.findViewById(R.id.activity_your_words_pager);
        // The new folder's page comes after the two built-in folders, at index 2, and its name
        // becomes the title.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Animals", words.getSupportActionBar().getTitle().toString());
        pager.setCurrentItem(1);
        TestSupport.idle();
        // Turning to page 1 makes folder 2's name the title.
        assertEquals(new DBHelper(words).getHistoryType(2).getName(), words.getSupportActionBar().getTitle().toString());

        // Without the extra, the pager opens on page 0.
        YourWordsActivity history = Robolectric.buildActivity(YourWordsActivity.class).setup().get();
        assertEquals(0, ((ViewPager) history.findViewById(R.id.activity_your_words_pager)).getCurrentItem());
    }

    @Test
    public void fifteenMoreWordsLoadAtTheEndOfTheList() throws Exception {
        assertPagesLoadOnScroll(saveWords(20));
    }

    @Test
    public void fifteenMoreWordsLoadAtTheEndOfTheLandscapeGrid() throws Exception {
        List<String> saved = saveWords(20);
        // Activities created from here on are in landscape, where the words form a grid; paging
        // must behave the same there.
        RuntimeEnvironment.setQualifiers("+land");
        assertPagesLoadOnScroll(saved);
    }

    @Test
    public void backOnTheListAfterMorePagesTheNextScrollLoadsTheWordsAfterTheFirstFifteen() throws Exception {
        List<String> saved = saveWords(20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YourWordsActivity.class).putExtra("history_type", 1);
        ActivityController<YourWordsActivity> controller = Robolectric.buildActivity(YourWordsActivity.class, intent).setup();
        RecyclerView list = page(controller.get(), 1).getView().findViewById(R.id.history_list);
        // Position 14 is the last of the first page; reaching it starts the load, which needs a
        // second of looper time to finish.
        list.scrollToPosition(14);
        TestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, list.getAdapter().getItemCount());

        // Left for another screen and back, the list shows its first page again.
        controller.pause().stop().restart().start().resume();
        TestSupport.idle();
        assertEquals(15, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        TestSupport.idle();
        list.scrollToPosition(14);
        TestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        TestSupport.idle();
        // saved.get(0) is the oldest word, so it sits in the last row.
        assertEquals(saved.get(0), text(row(list, 19), R.id.listview_item_title));
    }

    @Test
    public void anUnsupportedLanguageOrASilentPhoneSpeaksNothing() throws Exception {
        TestSupport.saveWord("ciao", 1, 1000);
        YourWordsActivity words = open(1);
        FolderDetailFragment page = page(words, 1);
        RecyclerView list = page.getView().findViewById(R.id.history_list);

        row(list, 0).findViewById(R.id.listview_speak).performClick();
        // No Italian voice yet: a toast is shown and the install-data action is started.
        assertEquals(words.getString(R.string.language_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(words).getNextStartedActivity().getAction());

        ShadowTextToSpeech.addLanguageAvailability(new Locale("it"));
        ((AudioManager) words.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        row(list, 0).findViewById(R.id.listview_speak).performClick();
        assertEquals(words.getString(R.string.volume_is_off), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tts(page)).getLastSpokenText());
    }

    /** saved: oldest first, so the list shows it last. */
    private void assertPagesLoadOnScroll(List<String> saved) {
        YourWordsActivity words = open(1);
        RecyclerView list = page(words, 1).getView().findViewById(R.id.history_list);
        // One page holds fifteen words.
        assertEquals(15, list.getAdapter().getItemCount());

        list.scrollToPosition(14);
        TestSupport.idle();
        // Reaching the end adds one entry at once, before any of the next words arrive.
        assertEquals(16, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The next five words arrive only after a second of looper time, so the load waits on a
        // delay.
        assertEquals(20, list.getAdapter().getItemCount());

        list.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(saved.get(0), text(row(list, 19), R.id.listview_item_title));
        // With all twenty words shown, reaching the end again loads nothing more.
        assertEquals(20, list.getAdapter().getItemCount());
    }

    /** Lets the next frame lay the list out again (frames wait for the clock, unlike plain idling). */
    private static void frame() {
        // idleFor moves the looper's clock forward 50 ms and runs everything due in that time,
        // layout frames included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static YourWordsActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YourWordsActivity.class).putExtra("history_type", type);
        return Robolectric.buildActivity(YourWordsActivity.class, intent).setup().get();
    }

    private static FolderDetailFragment page(YourWordsActivity activity, int type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Matched by folder id rather than by page index; if no page matches, the test fails.
            if (fragment instanceof FolderDetailFragment && ((FolderDetailFragment) fragment).getType().getId() == type) {
                return (FolderDetailFragment) fragment;
            }
        }
        throw new AssertionError("no page for folder " + type);
    }

    /** The page's own speech engine (each page makes one, so the shadow's "last instance" may be another page's). */
    private static TextToSpeech tts(FolderDetailFragment page) throws Exception {
        // The page keeps its engine in the private field ttsp, so it is read by reflection.
        Field field = FolderDetailFragment.class.getDeclaredField("ttsp");
        field.setAccessible(true);
        return (TextToSpeech) field.get(page);
    }

    /** Saves the first n distinct dictionary headwords in History, one second apart; returns them oldest first. */
    private static List<String> saveWords(int n) throws Exception {
        // Insertion order is kept, so the returned list runs oldest first.
        Set<String> seen = new LinkedHashSet<>();
        // Several prefixes, because one prefix may yield fewer than n distinct headwords; the set
        // skips a headword already saved under an earlier prefix.
        for (String prefix : new String[]{"", "m", "s", "n"}) {
            for (Word word : TestSupport.loadDictionaries().findRaw(prefix)) {
                // The size is checked before add, so at most n words are saved. Dates are 1000 ms
                // times the count so far, from 1000 up to 20000 for twenty words.
                if (seen.size() < n && seen.add(word.getMatched())) {
                    TestSupport.saveWord(word, 1, 1000L * seen.size());
                }
            }
        }
        // Fails if all the prefixes together give fewer than n distinct headwords.
        assertEquals(n, seen.size());
        return new ArrayList<>(seen);
    }

}
