/*
 * Robolectric tests of the home screen's star buttons, its recent-words section and its
 * collapsible sections. Words are seeded with TestSupport.saveWord and a type, and type reads the
 * stored value back through DBHelper. Types 1 and 2 are the two states the star flips between,
 * with 2 drawn as icn_favorite, and a type-3 word moves to 2 on its first click. rowWords and
 * listWords read the recent words from the row layout and from the list. layout turns visibility,
 * collapse icons and height weights into one string, so whole-screen states can be compared across
 * restarts.
 */
package com.landetia.recommended.vietnameseitaliandictionary.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4: the star moves a word between History and Favorites; recent words and the collapse choices on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobTest {

    @Test
    public void starredAndViewedWordsShowInRecentWhoseStarsMoveThemAndTheSliderFollows() throws Exception {
        // "nhà" is seeded with type 1 before home starts, so it is already among the recent words.
        TestSupport.saveWord("nhà", 1);
        ActivityController<DictionaryActivity> controller = TestSupport.startHome();
        DictionaryActivity home = controller.get();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ListView results = home.findViewById(R.id.view_word_list_list);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ((EditText) home.findViewById(androidx.appcompat.R.id.search_src_text)).setText("tr");
        // In the test data the prefix "tr" gives four results, and position 2 is expected to be
        // "trà".
        TestSupport.waitFor(() -> results.getCount() == 4);

        // Calling getView without a recycled view builds a fresh row bound to position 2, and its
        // star acts on that word.
        View star = results.getAdapter().getView(2, null, results).findViewById(R.id.listview_image);
        star.performClick();
        assertEquals(2, type("trà"));
        assertEquals(R.drawable.icn_favorite, shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(1, type("trà"));
        star.performClick();
        // Three clicks give 2, 1, 2, which leaves "trà" starred for the rest of the test.
        assertEquals(2, type("trà"));

        // "treno" is viewed, then the user comes back and closes the search.
        results.getAdapter().getView(1, null, results).findViewById(R.id.listview_item_title).performClick();
        // The detail screen is run through its whole lifecycle, as if viewed and closed, before
        // home resumes.
        Intent viewed = shadowOf(home).getNextStartedActivity();
        controller.pause().stop();
        Robolectric.buildActivity(WordDetailActivity.class, viewed).setup().pause().stop().destroy();
        controller.restart().resume();
        toolbar.collapseActionView();

        LinearLayout rows = home.findViewById(R.id.ll_recent_items);
        ListView recent = home.findViewById(R.id.list);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_recent).getVisibility());
        // Both the row layout and the list show the viewed word first, then the starred one, then
        // the seeded one.
        assertEquals(Arrays.asList("treno", "trà", "nhà"), rowWords(rows));
        assertEquals(Arrays.asList("treno", "trà", "nhà"), listWords(recent));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_flashcard).getVisibility());

        rows.getChildAt(1).findViewById(R.id.view_word_row_item_favorite).performClick();
        assertEquals(1, type("trà"));
        // Unstarring "trà" leaves no type-2 word, and the flashcard section is expected to hide.
        assertEquals(View.GONE, home.findViewById(R.id.ll_flashcard).getVisibility());
        recent.getAdapter().getView(0, null, recent).findViewById(R.id.listview_image).performClick();
        assertEquals(2, type("treno"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_flashcard).getVisibility());
        TestSupport.idle();
        // The slider shows "treno", the only starred word at this point.
        assertEquals("treno", ((TextView) home.findViewById(R.id.imageSlider).findViewById(R.id.word)).getText().toString());
    }

    @Test
    public void aWordOfAnotherFolderIsStarredIntoFavoritesAndThenBackToHistory() throws Exception {
        // Both words are seeded with type 3, so their stars start out unfilled.
        TestSupport.saveWord("nhà", 3);
        TestSupport.saveWord("mèo", 3);
        DictionaryActivity home = TestSupport.startHome().get();
        LinearLayout rows = home.findViewById(R.id.ll_recent_items);
        ListView recent = home.findViewById(R.id.list);

        // The row is found by its word, so the test does not depend on row order.
        ImageView rowStar = rows.getChildAt(rowWords(rows).indexOf("mèo")).findViewById(R.id.view_word_row_item_favorite);
        assertEquals(R.drawable.icn_star, shadowOf(rowStar.getDrawable()).getCreatedFromResId());
        rowStar.performClick();
        assertEquals(2, type("mèo"));
        assertEquals(R.drawable.icn_favorite, shadowOf(rowStar.getDrawable()).getCreatedFromResId());
        rowStar.performClick();
        assertEquals(1, type("mèo"));

        ImageView listStar = recent.getAdapter().getView(listWords(recent).indexOf("nhà"), null, recent).findViewById(R.id.listview_image);
        assertEquals(R.drawable.icn_star, shadowOf(listStar.getDrawable()).getCreatedFromResId());
        listStar.performClick();
        assertEquals(2, type("nhà"));
        listStar.performClick();
        assertEquals(1, type("nhà"));
    }

    @Test
    public void theCollapseIconsFlipTheirSectionsAndTheChoicesAreKeptAcrossRestarts() throws Exception {
        // A type-2 word is seeded so that each section has content before it is collapsed.
        TestSupport.saveWord("nhà", 2);
        DictionaryActivity home = TestSupport.startHome().get();
        // This snapshot is taken before any click and is compared again after two restarts.
        String shown = layout(home);

        home.findViewById(R.id.iv_collapse_recent).performClick();
        home.findViewById(R.id.iv_collapse_flashcard).performClick();
        home.findViewById(R.id.iv_collapse_translate).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.ll_recent_items).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cv_flashcard).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_translate_content).getVisibility());
        UserConfig config = new UserConfig(home);
        // All three choices are written to UserConfig, which is what lets a fresh activity show
        // them.
        assertEquals(Arrays.asList(false, false, false),
                Arrays.asList(config.isRecentShow(), config.isFlashCardShow(), config.isTranslateShow()));
        String collapsed = layout(home);

        DictionaryActivity again = TestSupport.startHome().get();
        assertEquals(collapsed, layout(again));

        again.findViewById(R.id.iv_collapse_recent).performClick();
        again.findViewById(R.id.iv_collapse_flashcard).performClick();
        again.findViewById(R.id.iv_collapse_translate).performClick();
        assertEquals(shown, layout(again));
        // A third start confirms that the re-expanded state was saved as well.
        assertEquals(shown, layout(TestSupport.startHome().get()));
    }

    /** What the three home sections show and how they share the height. */
    private static String layout(DictionaryActivity home) {
        StringBuilder out = new StringBuilder();
        int[] views = {R.id.divide_llrecent, R.id.ll_recent_items, R.id.list, R.id.divide_flashcard, R.id.cv_flashcard,
                R.id.divide_translate, R.id.ll_translate_content, R.id.iv_open_translate};
        for (int id : views) {
            // Visibility is written as its int value, so a line reads like "list=8 " when that
            // view is GONE.
            out.append(home.getResources().getResourceEntryName(id)).append('=').append(home.findViewById(id).getVisibility()).append(' ');
        }
        for (int id : new int[]{R.id.iv_collapse_recent, R.id.iv_collapse_flashcard, R.id.iv_collapse_translate}) {
            int icon = shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
            out.append(home.getResources().getResourceEntryName(icon)).append(' ');
        }
        LinearLayout main = home.findViewById(R.id.ll_main);
        // The weight sum, the main height and each section's height and weight are recorded,
        // because collapsing a section changes how the height is shared.
        out.append("sum=").append(main.getWeightSum()).append(" main=").append(main.getLayoutParams().height);
        for (int id : new int[]{R.id.ll_recent, R.id.ll_translate}) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) home.findViewById(id).getLayoutParams();
            out.append(' ').append(params.height).append('/').append(params.weight);
        }
        return out.toString();
    }

    private static int type(String word) {
        // A fresh DBHelper is made for each call, so it reads the type as currently stored.
        return new DBHelper(RuntimeEnvironment.getApplication()).findWord(word).getType();
    }

    private static List<String> rowWords(LinearLayout rows) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            words.add(((TextView) rows.getChildAt(i).findViewById(R.id.view_word_row_item_word)).getText().toString());
        }
        return words;
    }

    private static List<String> listWords(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item of the list's adapter is a Word, and its matched headword is what the list
            // shows.
            words.add(((Word) list.getItemAtPosition(i)).getMatched());
        }
        return words;
    }
}
