/*
 * Checks WordDetailActivity under Robolectric. Each test reaches the screen through a tapped
 * search result or through detailIntent, which copies a dictionary word's fields into the extras a
 * result row passes, and then inspects the single card onlyCard returns. Speech goes through
 * ShadowTextToSpeech: the available languages and the ringer mode decide between speaking and a
 * toast. Word taps call the text's SpecialClickableSpan directly through tap. assertStyle, with
 * only, checks the colour, bold and indent spans that cover each whole line exactly.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.view.SpecialClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** J3: a word's detail screen, its cards, voices and the lookup of the words in its text. */
@RunWith(RobolectricTestRunner.class)
public class WordDetailJobTest {

    @Test
    public void aTappedResultShowsItsCardSpeaksAndLooksUpAPhraseOfItsText() throws Exception {
        // Without this the shadow engine reports Vietnamese as unsupported, and the VN button
        // would show the not-supported toast instead of speaking.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi", "VN"));
        // Stored as 0.5; the engine keeps the rate scaled by 100, which is why the rate read back
        // below is 50.
        new UserConfig(RuntimeEnvironment.getApplication()).setSpeechRate(0.5f);
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();
        ListView results = home.findViewById(R.id.view_word_list_list);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        ((TextView) home.findViewById(androidx.appcompat.R.id.search_src_text)).setText("xin ch");
        // The search filters in the background, so the test idles until exactly one result, "xin
        // chào", remains for the prefix "xin ch".
        TestSupport.waitFor(() -> results.getCount() == 1);
        // getView builds a fresh row for position 0 rather than the one on screen; its title click
        // still starts the detail screen, caught below as the next started activity.
        results.getAdapter().getView(0, null, results).findViewById(R.id.listview_item_title).performClick();

        WordDetailActivity detail = open(shadowOf(home).getNextStartedActivity());
        assertEquals("xin chào", detail.getSupportActionBar().getTitle().toString());
        View card = onlyCard(detail);
        assertEquals("Vietnamese - Italian", text(card, R.id.txt_dict_name_title));
        TextView meaning = card.findViewById(R.id.txt_word_detail);
        assertEquals("* thán từ\n- ciao, salve\n- buon giorno", meaning.getText().toString());
        // Opening the word also saved it, so the database now finds it.
        assertTrue(new DBHelper(detail).findWord("xin chào") != null);

        // The voice buttons: "vi" with its icon, then "VN" with its icon.
        LinearLayout voices = card.findViewById(R.id.ll_speak);
        // Children 0 and 1 are the "vi" label and its icon, and 2 and 3 are the "VN" pair, so the
        // click on child 3 speaks with the vi-VN locale.
        assertEquals("VN", ((TextView) voices.getChildAt(2)).getText().toString());
        voices.getChildAt(3).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("xin chào", shadowOf(tts).getLastSpokenText());
        assertEquals(new Locale("vi", "VN"), shadowOf(tts).getCurrentLanguage());
        // TextToSpeech has no getter for its parameters, so the private mParams bundle is read by
        // reflection.
        assertEquals(50, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        // "buon" is the first word of "buon giorno"; only one word follows before the line ends,
        // so the choice lists just two phrases.
        tap(meaning, "buon");
        ListView phrases = ShadowDialog.getLatestDialog().findViewById(R.id.lv_words_selection);
        assertEquals(Arrays.asList("buon", "buon giorno"), items(phrases));
        // Position 1 picks "buon giorno", which a dictionary holds, so a bottom sheet opens with
        // its Italian - Vietnamese card.
        phrases.performItemClick(null, 1, 1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals("buon giorno", text(sheet.findViewById(R.id.tv_word)));
        LinearLayout sheetCards = sheet.findViewById(R.id.ll_word_detail);
        assertEquals("Italian - Vietnamese", text(sheetCards.getChildAt(0), R.id.txt_dict_name_title));

        // The maximize icon starts a full detail screen, from the first one, for the phrase the
        // sheet showed.
        sheet.findViewById(R.id.iv_maximized).performClick();
        WordDetailActivity buonGiorno = open(shadowOf(detail).getNextStartedActivity());
        assertEquals("buon giorno", buonGiorno.getSupportActionBar().getTitle().toString());
        assertEquals("Italian - Vietnamese", text(onlyCard(buonGiorno), R.id.txt_dict_name_title));
    }

    @Test
    public void anHCardColoursAndIndentsEachLineByItsRowId() throws Exception {
        TextView meaning = onlyCard(open(detailIntent("casa"))).findViewById(R.id.txt_word_detail);
        Spanned text = (Spanned) meaning.getText();

        assertEquals("/ˈka.sa/\ndanh từ giống cái\n• nhà, ngôi nhà\n◦ a casa\n\u200e ở nhà\n- fatto in casa\n\u200e làm tại nhà",
                text.toString());
        // Each line takes its colour from a string resource. The word class and the meaning line
        // are bold. Examples and their translations are indented by their own dimension, where 0
        // means no margin span is expected.
        assertStyle(text, "/ˈka.sa/", R.string.pa_color_text, false, 0);
        assertStyle(text, "danh từ giống cái", R.string.tl_color_text, true, 0);
        assertStyle(text, "• nhà, ngôi nhà", R.string.mn_T_color_text, true, 0);
        assertStyle(text, "◦ a casa", R.string.mh_T_color_text, false, R.dimen.mh_padding_left);
        assertStyle(text, "\u200e ở nhà", R.string.mh_n_T_color_text, false, R.dimen.mh_n_padding_left);
        assertStyle(text, "- fatto in casa", R.string.tn_T_color_text, false, R.dimen.tn_padding_left);
        assertStyle(text, "\u200e làm tại nhà", R.string.tn_n_T_color_text, false, R.dimen.tn_n_padding_left);
    }

    @Test
    public void theCollapseIconAndTheTitleHideAndShowTheCardBody() throws Exception {
        View card = onlyCard(open(detailIntent("nhà")));

        // The collapse icon hides both the meaning and the voice row, and a click on the title
        // brings both back.
        card.findViewById(R.id.iv_collapse).performClick();
        assertEquals(View.GONE, card.findViewById(R.id.txt_word_detail).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.ll_speak).getVisibility());
        card.findViewById(R.id.txt_dict_name_title).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.txt_word_detail).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_speak).getVisibility());
    }

    @Test
    public void aWordIsNotSpokenWithoutItsVoiceOrWithTheSoundOff() throws Exception {
        WordDetailActivity detail = open(detailIntent("casa"));
        LinearLayout voices = onlyCard(detail).findViewById(R.id.ll_speak);
        // The engine the screen made when it started, fetched before the clicks so the
        // silent-phone check reads that same engine.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // No Italian voice on the phone: the user is told and sent to install the voice data.
        voices.getChildAt(1).performClick();
        // Child 1 is the first voice's icon. With no Italian voice available, the screen shows a
        // toast and starts the install-data action instead of speaking.
        assertEquals(detail.getString(R.string.language_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(detail).getNextStartedActivity().getAction());

        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        // A silent ringer counts as sound off: even with the voice now available, the click only
        // shows a toast and nothing reaches the engine.
        detail.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        voices.getChildAt(1).performClick();
        assertEquals(detail.getString(R.string.volume_is_off), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void aTappedWordOffersUpToThreeFollowingWordsAndOnlyFoundWordsOpenTheSheet() throws Exception {
        WordDetailActivity detail = open(detailIntent("bere"));
        TextView meaning = onlyCard(detail).findViewById(R.id.txt_word_detail);
        String text = meaning.getText().toString();
        // The first "uống" ends its line, while the last one has four words after it in the
        // example's translation.
        assertEquals("/ˈbe.re/\nđộng từ\n• uống\n◦ bere un caffè\n\u200e uống một tách cà phê", text);

        // A word that ends its line is looked up at once.
        tap(meaning, text.indexOf("uống"));
        // Because the tapped word ends its line, the tap goes straight to the sheet without
        // offering phrases.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals("uống", text(sheet.findViewById(R.id.tv_word)));
        assertEquals("Vietnamese - Italian", text(((LinearLayout) sheet.findViewById(R.id.ll_word_detail)).getChildAt(0), R.id.txt_dict_name_title));
        sheet.findViewById(R.id.close_button).performClick();
        assertFalse(sheet.isShowing());

        // A word followed by others offers it with up to three following words; a phrase no
        // dictionary holds is only reported.
        tap(meaning, text.lastIndexOf("uống"));
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView phrases = choice.findViewById(R.id.lv_words_selection);
        // At most three following words are added, so "phê" never appears.
        assertEquals(Arrays.asList("uống", "uống một", "uống một tách", "uống một tách cà"), items(phrases));
        // "uống một" is in no dictionary: the choice closes, a not-found toast names the phrase,
        // and no sheet opens.
        phrases.performItemClick(null, 1, 1);
        assertFalse(choice.isShowing());
        assertEquals(detail.getString(R.string.word_not_found, "uống một"), ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());

        // A lone word that no dictionary holds is reported too.
        tap(meaning, text.indexOf("từ"));
        assertEquals(detail.getString(R.string.word_not_found, "từ"), ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
    }

    /** The extras a search result row passes for a dictionary word. */
    private static Intent detailIntent(String word) throws Exception {
        // The first match across the dictionaries; get(0) throws if no dictionary has the word.
        Word found = TestSupport.loadDictionaries().lookupRawWordInDicts(word).get(0);
        return new Intent(RuntimeEnvironment.getApplication(), WordDetailActivity.class)
                .putExtra("activity_title", found.getMatched())
                .putExtra("word_content", found.getContent())
                .putExtra("word", found.getMatched())
                .putExtra("dict_name", found.getDictName())
                .putExtra("definition", found.getDefinition())
                .putExtra("same_type_sequence", found.getSameTypeSequence());
    }

    private static WordDetailActivity open(Intent intent) {
        assertEquals(WordDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WordDetailActivity.class, intent).setup().get();
    }

    private static View onlyCard(WordDetailActivity detail) {
        LinearLayout cards = detail.findViewById(R.id.activity_word_detail_items);
        assertEquals(1, cards.getChildCount());
        return cards.getChildAt(0);
    }

    /** Taps the word of the text that starts at the given index, as LinkMovementMethod does. */
    private static void tap(TextView meaning, int start) {
        Spanned text = (Spanned) meaning.getText();
        // getSpans over one character returns every span touching it, and only a span that begins
        // at start is the tapped word. An index of -1 from a missing word matches no span and ends
        // in the AssertionError.
        for (SpecialClickableSpan span : text.getSpans(start, start + 1, SpecialClickableSpan.class)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) > start) {
                span.onClick(meaning);
                return;
            }
        }
        throw new AssertionError("no word at " + start);
    }

    private static void tap(TextView meaning, String word) {
        tap(meaning, meaning.getText().toString().indexOf(word));
    }

    private static void assertStyle(Spanned text, String line, int colorRes, boolean bold, int marginRes) {
        // First occurrence; the checked lines differ from one another within the text, so each
        // finds its own line.
        int start = text.toString().indexOf(line);
        int end = start + line.length();
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        ForegroundColorSpan color = only(text, start, end, ForegroundColorSpan.class);
        // The line is the assertion message, so a failure names the line.
        assertEquals(line, Color.parseColor(res.getString(colorRes)), color.getForegroundColor());
        StyleSpan style = only(text, start, end, StyleSpan.class);
        // A missing StyleSpan counts as not bold.
        assertEquals(line, bold, style != null && style.getStyle() == Typeface.BOLD);
        LeadingMarginSpan margin = only(text, start, end, LeadingMarginSpan.class);
        // A marginRes of 0 means no indent is expected, and a missing margin span counts as 0;
        // getLeadingMargin(true) gives the first line's margin.
        assertEquals(line, marginRes == 0 ? 0 : res.getDimensionPixelSize(marginRes),
                margin == null ? 0 : margin.getLeadingMargin(true));
    }

    /**
     * Keeps only spans that cover exactly start to end, so spans over a wider range, such as the
     * whole text, are ignored. It asserts there is at most one such span and returns null if there
     * is none.
     */
    private static <T> T only(Spanned text, int start, int end, Class<T> type) {
        T found = null;
        for (T span : text.getSpans(start, end, type)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == end) {
                assertNull(found);
                found = span;
            }
        }
        return found;
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each adapter item as its toString.
            items.add(list.getItemAtPosition(i).toString());
        }
        return items;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }
}
