/*
 * Runs DBHelper on a fresh Robolectric database, opened before and closed after each test. save
 * writes one row with fixed languages and texts built from the word, so only word, folder and date
 * vary between rows. Tests cover the seeded folders and id numbering, saving a word again, keyword
 * paging and deleting a folder.
 */
package com.landetia.recommended.vietnameseitaliandictionary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.landetia.recommended.vietnameseitaliandictionary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private DBHelper db;

    @Before
    public void open() {
        db = new DBHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.close();
    }

    private void save(String word, int type, long date) {
        db.insertOrUpdateHistory("dict", word, word + " meaning", "vi", "it", date, type, word + " def", "", "m");
    }

    @Test
    public void seedsHistoryAndFavoritesAndNumbersNewFoldersAfterTheLargestId() {
        ArrayList<HistoryType> types = db.getAllHistoryTypes();
        // A new database holds two folders: id 1 named by history_type_text, and id 2.
        assertEquals(2, types.size());
        assertEquals(1, types.get(0).getId().intValue());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.history_type_text), types.get(0).getName());
        assertEquals(2, types.get(1).getId().intValue());

        // A new folder gets the largest id plus one: 3 after 1 and 2, and 3 again once folder 3 is
        // deleted, so freed ids are reused.
        assertEquals(3, db.insertType("Animals").getId().intValue());
        db.deleteType(3);
        assertEquals(3, db.insertType("Food").getId().intValue());
        assertEquals(3, db.findType("Food").getId().intValue());
        assertNull(db.findType("Animals"));
    }

    @Test
    public void savingAWordAgainUpdatesItsRowAndMovesItToTheGivenFolder() {
        save("nhà", DBHelper.DB_HISTORY_TYPE, 1000L);
        save("nhà", DBHelper.DB_FAVORITE_TYPE, 2000L);

        // The second save updates the existing row instead of adding one, so one row remains, now
        // in favourites.
        assertEquals(1, db.numberOfRows());
        TSHistory found = db.findWord("nhà");
        assertEquals(DBHelper.DB_FAVORITE_TYPE, found.getType());
        assertEquals(0, db.countByType(DBHelper.DB_HISTORY_TYPE));
    }

    @Test
    public void pagesMatchTheKeywordAnywhereInTheWord() {
        for (int i = 0; i < 5; i++) {
            save("xin " + i, DBHelper.DB_HISTORY_TYPE, 1000000000000L + i);
        }
        save("cảm ơn", DBHelper.DB_HISTORY_TYPE, 1000000000010L);

        // "in" matches the five "xin" words but not "cảm ơn"; newest first they run xin 4 to xin
        // 0, and arguments 1, 2 yield xin 3 and xin 2, so they act as offset then count.
        ArrayList<TSHistory> page = db.getAllHistories("in", DBHelper.DB_HISTORY_TYPE, DBHelper.HISTORY_COLUMN_CREATED_DATE, "DESC", 1, 2);
        assertEquals(2, page.size());
        assertEquals("xin 3", page.get(0).getWord());
        assertEquals("xin 2", page.get(1).getWord());
        // "ơ" matches inside "cảm ơn" only, showing the match is by substring.
        assertEquals(1, db.getAllHistories("ơ", DBHelper.DB_HISTORY_TYPE, DBHelper.HISTORY_COLUMN_CREATED_DATE, "DESC", 0, 10).size());
    }

    @Test
    public void deletingAFolderRemovesItsWords() {
        int folder = db.insertType("Lesson").getId();
        save("sách", folder, 1L);
        save("nước", DBHelper.DB_HISTORY_TYPE, 2L);

        // Deleting the folder also deletes its word, while the word in history stays.
        db.deleteType(folder);

        assertNull(db.findWord("sách"));
        assertEquals(1, db.numberOfRows());
        assertNull(db.getHistoryType(folder));
    }
}
