/*
 * Tests the home search and the short meanings shown in its rows. Tapping the search action hides
 * the main layout and shows the word list. With no text, the list starts with the first raw match
 * of QDictions; for "tr" it lists the matching headwords of both dictionaries in a fixed order.
 * Collapsing the search brings home back with the app name as title. Two further tests check how
 * UIUtil shortens m-style and h-style meanings.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J2: the toolbar search lists the headwords of both dictionaries with short meanings. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Test
    public void theSearchActionListsTheMatchingWordsOfBothDictionariesAndCollapsingBringsHomeBack() throws Exception {
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();
        ListView list = home.findViewById(R.id.view_word_list_list);

        tapSearch(home);
        assertEquals(View.GONE, home.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.wordlistview).getVisibility());
        // The expected first entry is computed from QDictions for an empty query instead of
        // hard-coded. waitFor polls because the list is checked only after it has filled.
        String first = new QDictions(home).findRaw("")[0].getMatched();
        TestSupport.waitFor(() -> words(list).size() > 0 && first.equals(words(list).get(0)));

        type(home, "tr");
        // The saved nhà does not match "tr", so only dictionary headwords appear.
        TestSupport.waitFor(() -> words(list).equals(Arrays.asList("tre", "treno", "trà", "trường học")));
        // An h row (Italian-Vietnamese) gives pronunciation and meaning, an m row its first lines.
        assertEquals("/ˈtre/\nba", shortMeaning(list, 0));
        assertEquals("/ˈtrɛ.no/\ntàu hỏa", shortMeaning(list, 1));
        assertEquals("* danh từ\n- tè", shortMeaning(list, 2));

        collapseButton(home).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_recent).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.wordlistview).getVisibility());
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anMMeaningKeepsThreeShortLinesWithoutReferencesOrBrackets() {
        // The empty line and the @ reference line are dropped, and [kaza] and {f} are removed,
        // leaving spaces. Only three lines are kept, so palazzo is dropped.
        assertEquals("* danh từ\n-  casa  abitazione\n- edificio",
                UIUtil.getShortDisplayM("* danh từ<br> <br>@ xem: nhà<br>- [kaza] casa {f}, abitazione<br>- edificio<br>- palazzo"));
        // A line is cut at the first word boundary after 20 characters.
        assertEquals("- una parola molto lunga", UIUtil.getShortDisplayM("- una parola molto lunga davvero"));
        // A lone dash is no meaning at all.
        assertEquals("", UIUtil.getShortDisplayM("<br>-<br>"));
    }

    @Test
    public void anHMeaningJoinsThePronunciationsAndPutsEachMeaningOnItsOwnLine() {
        // The pronunciations /a/ and /b/ are joined with no separator. The pa_ss row [z] is
        // skipped because plain rows exist, and the ■ cell is not part of a meaning. Of the three
        // mn rows, tre is not shown.
        assertEquals("/a//b/\nuno\ndue", UIUtil.getShortDisplayH("<table>"
                + "<tr id=\"pa_T_cv_id\"><td id=\"C_C\">/a/</td></tr><tr id=\"pa_ss_T_cv_id\"><td id=\"C_C\">[z]</td></tr>"
                + "<tr id=\"pa_T_vc_id\"><td id=\"C_C\">/b/</td></tr>"
                + "<tr id=\"mn_T_cv_id\"><td id=\"I_C\">■</td><td id=\"C_C\">uno</td></tr>"
                + "<tr id=\"mn_T_vc_id\"><td id=\"C_C\">due</td></tr><tr id=\"mn_T_vc_id\"><td id=\"C_C\">tre</td></tr></table>"));
        // The ss rows stand in when the plain ones are missing.
        assertEquals("[x]\ntre", UIUtil.getShortDisplayH("<table><tr id=\"pa_ss_T_cv_id\"><td id=\"C_C\">[x]</td></tr>"
                + "<tr id=\"mn_ss_T_vc_id\"><td id=\"C_C\">tre</td></tr></table>"));
        // A table with only a tl row yields an empty string.
        assertEquals("", UIUtil.getShortDisplayH("<table><tr id=\"tl_T_cv_id\"><td id=\"C_C\">danh từ</td></tr></table>"));
    }

    /** Taps the toolbar's search icon. */
    private static void tapSearch(DictionaryActivity home) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
    }

    /** Types into the expanded search box. */
    private static void type(DictionaryActivity home, String text) {
        ((EditText) home.findViewById(androidx.appcompat.R.id.search_src_text)).setText(text);
    }

    /** The toolbar's back arrow that closes the expanded search. */
    private static View collapseButton(DictionaryActivity home) {
        // The collapse arrow is found among the toolbar's children by its AppCompat content
        // description. If no child matches, the search is not expanded and the helper throws.
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        String description = home.getString(androidx.appcompat.R.string.abc_toolbar_collapse_description);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && description.contentEquals(child.getContentDescription())) {
                return child;
            }
        }
        throw new AssertionError("the search is not expanded");
    }

    private static List<String> words(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is a Word; its matched headword is what the test compares.
            words.add(((Word) list.getItemAtPosition(i)).getMatched());
        }
        return words;
    }

    /** The row the list shows for a position. */
    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row, giving exactly the text
        // it would show at that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String shortMeaning(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.listview_item_short_description)).getText().toString();
    }
}
