/*
 * Robolectric tests of QDictions's prefix search (findRaw) and exact lookup (lookupRawWordInDicts)
 * over the bundled test dictionaries. They also test load state shared across instances, and two
 * Utils helpers that extract meanings and pronunciation from definition HTML. The dictionary tests
 * get a loaded instance from TestSupport.loadDictionaries. headwords turns results into
 * "word@dictionary" strings so that order and source can be compared in one assertion.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landetia.recommended.vietnameseitaliandictionary.DictionaryConstants;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dictionaries as DictionaryActivity unpacks and loads them (ZipUtil.unzip of R.raw.dictfolder, then initDicts). */
@RunWith(RobolectricTestRunner.class)
public class QDictionsTest {

    /**
     * For example, the Vietnamese headword "ba" becomes "ba@Vietnamese-Italian".
     */
    private static List<String> headwords(Word[] words) {
        List<String> list = new ArrayList<>();
        for (Word word : words) {
            list.add(word.getMatched() + "@" + word.getDictName());
        }
        return list;
    }

    @Test
    public void prefixSearchMergesBothDictionariesIgnoringCase() throws Exception {
        QDictions dictions = TestSupport.loadDictionaries();

        // An upper-case "B" must find lower-case headwords, and the results from both dictionaries
        // come back in one array.
        List<String> found = headwords(dictions.findRaw("B"));

        assertEquals("ba@Vietnamese-Italian", found.get(0));
        assertEquals("bello@Italian-Vietnamese", found.get(1));
        assertTrue(found.contains("buon giorno@Italian-Vietnamese"));
        assertTrue(found.contains("bạn@Vietnamese-Italian"));
        for (String word : found) {
            assertTrue(word, word.startsWith("b"));
        }
        // An empty prefix matches every headword, so the result is capped at PAGE_SIZE entries.
        assertEquals(DictionaryConstants.PAGE_SIZE, dictions.findRaw("").length);
    }

    @Test
    public void exactLookupGivesTheEntryOfEachDictionaryWithItsDefinition() throws Exception {
        QDictions dictions = TestSupport.loadDictionaries();

        List<Word> nha = dictions.lookupRawWordInDicts("nhà");
        assertEquals(1, nha.size());
        assertEquals("m", nha.get(0).getSameTypeSequence());
        // This definition is checked by prefix, so the Italian equivalent must come first.
        assertTrue(nha.get(0).getDefinition(), nha.get(0).getDefinition().startsWith("casa"));

        List<Word> casa = dictions.lookupRawWordInDicts("casa");
        assertEquals(1, casa.size());
        assertEquals("Italian-Vietnamese", casa.get(0).getDictName());
        assertEquals("h", casa.get(0).getSameTypeSequence());
        assertTrue(casa.get(0).getDefinition(), casa.get(0).getDefinition().contains("nhà"));
        // The pronunciation is extracted from the HTML entry.
        assertTrue(casa.get(0).getPronunciation(), casa.get(0).getPronunciation().contains("ka"));
    }

    @Test
    public void aWordInNeitherDictionaryFindsNothing() throws Exception {
        QDictions dictions = TestSupport.loadDictionaries();

        assertTrue(dictions.lookupRawWordInDicts("zzz").isEmpty());
        // Exact lookup is case-sensitive, unlike findRaw: "Casa" finds nothing even though "casa"
        // exists.
        assertTrue(dictions.lookupRawWordInDicts("Casa").isEmpty());
        assertEquals(0, dictions.findRaw("zzz").length);
    }

    @Test
    public void anotherInstanceFindsTheSameWordsWithoutLoadingAgain() throws Exception {
        QDictions first = TestSupport.loadDictionaries();
        // The second instance is built straight from the application and already reports itself
        // initialised, so the loaded dictionaries are shared across instances.
        QDictions other = new QDictions(RuntimeEnvironment.getApplication());

        assertTrue(other.isInitialized());
        assertArrayEquals(headwords(first.findRaw("xin")).toArray(), headwords(other.findRaw("xin")).toArray());
        assertEquals(first.lookupRawWordInDicts("ciao").get(0).getContent(), other.lookupRawWordInDicts("ciao").get(0).getContent());
    }

    @Test
    public void theMeaningsOfADefinitionAreItsDashSpansAndNothingMore() {
        // Semicolons split meanings inside a dash span; a hyphen inside a word such as "e-mail"
        // does not; and a trailing <br> adds no empty meaning.
        assertEquals(Arrays.asList("a", "b", "c"), Utils.getImportantMeaningsHtml("- a; b<br>- c"));
        assertEquals(Arrays.asList("acqua", "e-mail"), Utils.getImportantMeaningsHtml("- acqua<br>- e-mail"));
        assertEquals(Arrays.asList("acqua"), Utils.getImportantMeaningsHtml("- acqua<br>"));
    }

    @Test
    public void anEmptyFallbackPronunciationCellGivesNoPronunciation() {
        assertEquals("", Utils.getHtmlPronunciation("<table><tr id=\"pa_ss_T_cv_id\"><td id=\"C_C\"></td></tr></table>"));
    }
}
