/*
 * Keeps a dictionary's looked-up words in a local SQLite database with two tables: one row per
 * saved word, and a table of named lists that each word row points to through its history_type
 * column. SQLiteOpenHelper opens the database on the first getReadableDatabase or
 * getWritableDatabase call. On a new database, onCreate then builds both tables and seeds list ids
 * 1 and 2, which the history and favorite methods use as fixed filters. Most reads format a SQL
 * string, run it with rawQuery and copy each row by column name into a TSHistory or HistoryType
 * before closing the cursor. Writes go through ContentValues with insert, update or delete, and
 * the memorized column adds a known or not-known flag that some reads filter on.
 */
package com.landetia.recommended.vietnameseitaliandictionary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landetia.recommended.vietnameseitaliandictionary.R;

import java.util.ArrayList;

/**
 * Every public method fetches its own database handle, so callers need nothing beyond the
 * constructor. The schema exists only in the name and type constants below, which onCreate and
 * every query share, so renaming one changes both the table layout and the SQL that reads it.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Kept only for onCreate, which reads the seeded list names from string resources through it.
     */
    private Context context;

    /**
     * Plain file name handed to SQLiteOpenHelper, which places it in the app's default database
     * directory.
     */
    public static final String DATABASE_NAME = "dictionary";
    /**
     * Rows from every list live in this one table (history, favorites and types made with
     * insertType) and are told apart only by their history_type value.
     */
    public static final String HISTORY_TABLE_NAME = "history";
    public static final String HISTORY_COLUMN_ID = "id";
    /**
     * AUTOINCREMENT lets SQLite assign ids on insert. The update, delete and image methods address
     * a single row by this value.
     */
    public final static String HISTORY_COLUMN_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";

    /* dict_name */
    public static final String HISTORY_COLUMN_DICTNAME = "dict_name";
    /**
     * Filled only by insertOrUpdateHistory; insertHistory leaves it NULL and updateHistory leaves
     * it as stored.
     */
    public final static String HISTORY_COLUMN_DICTNAME_TYPE = "text";

    /**
     * Matched exactly by findWord, insertOrUpdateHistory and the word-keyed update methods, and as
     * a substring through LIKE in the list queries.
     */
    public static final String HISTORY_COLUMN_WORD = "word";
    public final static String HISTORY_COLUMN_WORD_TYPE = "text";

    public static final String HISTORY_COLUMN_MEANING = "meaning";
    public final static String HISTORY_COLUMN_MEANING_TYPE = "text";

    public static final String HISTORY_COLUMN_FROM_LANGUAGE = "from_language";
    public final static String HISTORY_COLUMN_FROM_LANGUAGE_TYPE = "text";

    public static final String HISTORY_COLUMN_TO_LANGUAGE = "to_language";
    public final static String HISTORY_COLUMN_TO_LANGUAGE_TYPE = "text";

    /**
     * The insert and update methods put a long here, but the column is declared text, so SQLite's
     * TEXT affinity stores the number as text; getLong converts it back when rows are read.
     */
    public static final String HISTORY_COLUMN_CREATED_DATE = "created_date";
    /**
     * Because the stored values are text, ORDER BY created_date compares strings, which follows
     * numeric order only among values with the same number of digits.
     */
    public final static String HISTORY_COLUMN_CREATED_DATE_TYPE = "text";

    /**
     * Holds an id from the type table, 1 for history and 2 for favorites per the constants below.
     * Its string equals TYPE_TABLE_NAME, so one word names both this column and the other table.
     */
    public static final String HISTORY_COLUMN_TYPE = "history_type";
    public final static String HISTORY_COLUMN_TYPE_TYPE = "integer";

    /**
     * Written only by insertOrUpdateHistory, like the pronunciation and same_type_sequence
     * columns.
     */
    public static final String HISTORY_COLUMN_DEFINITION = "definition";
    public final static String HISTORY_COLUMN_DEFINITION_TYPE = "text";

    /* Pronunciation */
    public static final String HISTORY_COLUMN_PRONUNCIATION = "pronunciation";
    public final static String HISTORY_COLUMN_PRONUNCIATION_TYPE = "text";

    /* same_type_sequence */
    public static final String HISTORY_COLUMN_SAME_TYPE_SEQUENCE = "same_type_sequence";
    public final static String HISTORY_COLUMN_SAME_TYPE_SEQUENCE_TYPE = "text";

    /**
     * Written only by the two updateImageHistory overloads; no insert fills it, so a new row's
     * image stays NULL until one of them runs.
     */
    public final static String HISTORY_COLUMN_IMAGE = "image";
    public final static String HISTORY_COLUMN_IMAGE_TYPE = "BLOB";

    /**
     * Holds DB_NOT_KNOWN or DB_ALREADY_KNOWN. onCreate gives it DEFAULT 0, so every inserted row
     * starts as not known.
     */
    public static final String HISTORY_COLUMN_MEMORIZED = "memorized";
    public static final String HISTORY_COLUMN_MEMORIZED_TYPE = "integer";

    /**
     * Same string as HISTORY_COLUMN_TYPE. SQL keeps table and column names apart, so the shared
     * name causes no clash in the queries.
     */
    public static final String TYPE_TABLE_NAME = "history_type";
    public static final String TYPE_COLUMN_ID = "id";
    /**
     * insertType always supplies its own id, so AUTOINCREMENT only matters for inserts made
     * without one.
     */
    public final static String TYPE_COLUMN_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";

    /**
     * Names need not be unique; findType returns only the first row that matches.
     */
    public static final String TYPE_COLUMN_NAME = "name";
    public final static String TYPE_COLUMN_NAME_TYPE = "text";

    /**
     * These are the ids stored in history_type. 1 and 2 must stay equal to the rows seeded in
     * onCreate, which spells them out in its SQL.
     */
    public static final int DB_HISTORY_TYPE = 1;
    public static final int DB_FAVORITE_TYPE = 2;
    /**
     * Ids 3 and 4 are not seeded; a type row with one of them exists only if insertType created
     * it. On a fresh database the first insertType call gets id 3, since it takes the current max
     * of 2 plus one.
     */
    public static final int DB_NOTE_TYPE = 3;
    public static final int DB_MEMORIZED_TYPE = 4;

    /**
     * Values for the memorized column; 0 equals the column default, so a row nobody has flagged
     * counts as not known.
     */
    public static final int DB_NOT_KNOWN = 0;
    public static final int DB_ALREADY_KNOWN = 1;

    /**
     * Version 1 with a null cursor factory. SQLiteOpenHelper compares this version with the one
     * stored in the file to decide whether onCreate or onUpgrade runs.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME , null, 1);
        // Stored for onCreate, which runs on the first database access rather than during
        // construction.
        this.context = context;
    }

    /**
     * SQLiteOpenHelper calls this only for a new database and wraps the call in a transaction, so
     * if a statement here throws, no half-built schema is left behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order here does not matter to the rest of the class, because every read looks
        // columns up by name with getColumnIndex.
        db.execSQL(
                "CREATE TABLE " + HISTORY_TABLE_NAME
                        + "("
                        + HISTORY_COLUMN_ID + " " + HISTORY_COLUMN_ID_TYPE + ", "
                        + HISTORY_COLUMN_DICTNAME + " " + HISTORY_COLUMN_DICTNAME_TYPE + ", "
                        + HISTORY_COLUMN_WORD + " " + HISTORY_COLUMN_WORD_TYPE + ", "
                        + HISTORY_COLUMN_MEANING + " " + HISTORY_COLUMN_MEANING_TYPE + ", "
                        + HISTORY_COLUMN_TYPE + " " + HISTORY_COLUMN_TYPE_TYPE + ", "
                        + HISTORY_COLUMN_FROM_LANGUAGE + " " + HISTORY_COLUMN_FROM_LANGUAGE_TYPE + ", "
                        + HISTORY_COLUMN_TO_LANGUAGE + " " + HISTORY_COLUMN_TO_LANGUAGE_TYPE + ", "
                        + HISTORY_COLUMN_IMAGE + " " + HISTORY_COLUMN_IMAGE_TYPE + ", "
                        + HISTORY_COLUMN_DEFINITION + " " + HISTORY_COLUMN_DEFINITION_TYPE + ", "
                        + HISTORY_COLUMN_PRONUNCIATION + " " + HISTORY_COLUMN_PRONUNCIATION_TYPE + ", "
                        + HISTORY_COLUMN_SAME_TYPE_SEQUENCE + " " + HISTORY_COLUMN_SAME_TYPE_SEQUENCE_TYPE + ", "
                        + HISTORY_COLUMN_MEMORIZED + " " + HISTORY_COLUMN_MEMORIZED_TYPE + " DEFAULT 0, "
                        + HISTORY_COLUMN_CREATED_DATE + " " + HISTORY_COLUMN_CREATED_DATE_TYPE
                        + ")"
        );

        // The type table has only id and name. Nothing links it to the word table by constraint,
        // so a word row's history_type is not checked against ids stored here.
        db.execSQL(
                "CREATE TABLE " + TYPE_TABLE_NAME
                        + "("
                        + TYPE_COLUMN_ID + " " + TYPE_COLUMN_ID_TYPE + ", "
                        + TYPE_COLUMN_NAME + " " + TYPE_COLUMN_NAME_TYPE
                        + ")"
        );

        // default
        String historyType = context.getString(R.string.history_type_text);
        // Both seeded names are read from string resources once, at creation. They are stored in
        // the language the device used then and do not follow later locale changes.
        String favoriteType = context.getString(R.string.favorite_type_text);

        // Ids 1 and 2 are written explicitly so they match DB_HISTORY_TYPE and DB_FAVORITE_TYPE.
        // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so a
        // name with an apostrophe still forms valid SQL.
        db.execSQL("INSERT INTO " + TYPE_TABLE_NAME + "(" + TYPE_COLUMN_ID + ", " + TYPE_COLUMN_NAME + ") " + "VALUES (1, " + DatabaseUtils.sqlEscapeString(historyType) + ")");
        db.execSQL("INSERT INTO " + TYPE_TABLE_NAME + "(" + TYPE_COLUMN_ID + ", " + TYPE_COLUMN_NAME + ") " + "VALUES (2, " + DatabaseUtils.sqlEscapeString(favoriteType) + ")");
    }

    /**
     * Runs only when the version passed to the constructor is raised above the stored one. It
     * drops both tables, discarding every saved word and type, and creates them anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TYPE_TABLE_NAME);
        // Must come after both drops, because onCreate uses plain CREATE TABLE, which fails while
        // a table of that name still exists.
        onCreate(db);
    }

    /**
     * Always adds a new row, even when the word is already stored. dict_name, definition,
     * pronunciation, same_type_sequence and image stay NULL, and memorized takes its default 0.
     * The result of insert is not read, so the method returns true whether or not the row was
     * written.
     */
    public boolean insertHistory (String word, String meaning, String fromLanguage, String toLanguage, long createdDate, int type) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_WORD, word);
        contentValues.put(HISTORY_COLUMN_MEANING, meaning);
        contentValues.put(HISTORY_COLUMN_FROM_LANGUAGE, fromLanguage);
        contentValues.put(HISTORY_COLUMN_TO_LANGUAGE, toLanguage);
        contentValues.put(HISTORY_COLUMN_CREATED_DATE, createdDate);
        contentValues.put(HISTORY_COLUMN_TYPE, type);

        db.insert(HISTORY_TABLE_NAME, null, contentValues);

        return true;
    }

    /**
     * Reads the highest type id with max(), an aggregate that always yields one row. The fallback
     * of 1 applies only when no row can be moved to.
     */
    public int getMaxTypeId() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery( "SELECT max(" + TYPE_COLUMN_ID + ") as MAX_TYPE_ID FROM " + TYPE_TABLE_NAME, null );
        if(res != null && res.moveToFirst()) {
            // The value is read through the MAX_TYPE_ID alias named in the query.
            int maxId = res.getInt(res.getColumnIndex("MAX_TYPE_ID"));
            res.close();
            return maxId;
        }
        return 1;
    }

    /**
     * Picks the id as max plus one instead of leaving it to AUTOINCREMENT. With seeded types 1 and
     * 2, the new row gets 3; if type 3 is later deleted, the max is 2 again and the next new type
     * reuses 3. deleteType removes a type's word rows before the type, so a reused id starts
     * without words left over from deleteType.
     */
    public HistoryType insertType (String name) {
        Integer nextId = getMaxTypeId() + 1;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TYPE_COLUMN_NAME, name);
        contentValues.put(TYPE_COLUMN_ID, nextId);

        db.insert(TYPE_TABLE_NAME, null, contentValues);

        // The returned object is built from the arguments, not read back from the table, and the
        // result of insert is not checked.
        HistoryType historyType = new HistoryType();
        historyType.setName(name);
        historyType.setId(nextId);

        return historyType;
    }

    /**
     * A call with a primitive int resolves to this overload, while a call with an Integer object
     * resolves to the overload further down, which issues the same update. When no row has the id,
     * nothing changes and the returned object still carries the given id and name.
     */
    public HistoryType updateType (int id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TYPE_COLUMN_NAME, name);
        db.update(TYPE_TABLE_NAME, contentValues, TYPE_COLUMN_ID+"=?", new String[] { String.valueOf(id) });

        HistoryType historyType = new HistoryType();
        historyType.setName(name);
        historyType.setId(id);

        return historyType;
    }

    /**
     * Matches the name exactly, and SQLite's default BINARY collation makes = case-sensitive. With
     * duplicate names only the first row the query yields is returned; when nothing matches, the
     * result is null.
     */
    public HistoryType findType(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s = %s";
        // sqlEscapeString quotes the name, so it is compared as a text literal rather than read as
        // part of the statement.
        String sql = String.format(query, TYPE_TABLE_NAME, TYPE_COLUMN_NAME, DatabaseUtils.sqlEscapeString(name));

        HistoryType data = null;

        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.moveToFirst()){
            Integer id = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN_ID));
            data = new HistoryType();
            data.setId(id);
            data.setName(cursor.getString(cursor.getColumnIndex(TYPE_COLUMN_NAME)));
        }
        cursor.close();
        return data;
    }

    /**
     * Returns the open cursor positioned before its first row; the caller must move it and close
     * it. Because id is the primary key, the cursor holds zero or one row.
     */
    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery( "SELECT * FROM " + HISTORY_TABLE_NAME + " WHERE " + HISTORY_COLUMN_ID + " = " + id, null );
    }

    /**
     * Counts rows of every type together: history, favorites and user lists alike. The long from
     * queryNumEntries is narrowed to int.
     */
    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, HISTORY_TABLE_NAME);
    }

    /**
     * Overwrites only the six columns it puts. dict_name, definition, pronunciation,
     * same_type_sequence, image and memorized stay as stored. Integer.toString unboxes id, so a
     * null id throws NullPointerException before any update. The method returns true whatever
     * update reports.
     */
    public boolean updateHistory (Integer id, String word, String meaning, String fromLanguage, String toLanguage, long createdDate, int type) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_WORD, word);
        contentValues.put(HISTORY_COLUMN_MEANING, meaning);
        contentValues.put(HISTORY_COLUMN_FROM_LANGUAGE, fromLanguage);
        contentValues.put(HISTORY_COLUMN_TO_LANGUAGE, toLanguage);
        contentValues.put(HISTORY_COLUMN_CREATED_DATE, createdDate);
        contentValues.put(HISTORY_COLUMN_TYPE, type);
        db.update(HISTORY_TABLE_NAME, contentValues, "id = ?", new String[] { Integer.toString(id) } );

        return true;
    }

    /**
     * Reached when the caller passes an Integer object. It unboxes id, so null throws
     * NullPointerException; "id = ?" names the same column as TYPE_COLUMN_ID.
     */
    public HistoryType updateType (Integer id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TYPE_COLUMN_NAME, name);
        db.update(TYPE_TABLE_NAME, contentValues, "id = ?", new String[] { Integer.toString(id) } );

        HistoryType historyType = new HistoryType();
        historyType.setName(name);
        historyType.setId(id);

        return historyType;
    }

    /**
     * Upsert keyed on the word alone, across all types. If a word is stored as row 7 with type 2
     * and this runs with type 1, row 7 is rewritten with type 1 and the word leaves the favorites
     * list. Its image and memorized flag are not among the values, so they keep their old
     * contents. With no match, a new row is inserted with memorized defaulting to 0. Both paths
     * return true.
     */
    public boolean insertOrUpdateHistory (String dictName, String word, String meaning, String fromLanguage, String toLanguage, long createdDate, int type, String definition, String pronunciation, String sameTypeSequence) {
        SQLiteDatabase readableDb = this.getReadableDatabase();
        SQLiteDatabase writableDb = this.getWritableDatabase();
        String query = "SELECT * FROM %s WHERE %s = %s";
        // Exact match on the escaped word; if several rows share it, only the first one the query
        // returns is updated.
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString(word));

        Cursor cursor = readableDb.rawQuery(sql,null);
        if(cursor.moveToFirst()){
            Integer id = cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID));
            // Closed before the write, since only the id is needed from this cursor.
            cursor.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put(HISTORY_COLUMN_DICTNAME, dictName);
            contentValues.put(HISTORY_COLUMN_WORD, word);
            contentValues.put(HISTORY_COLUMN_MEANING, meaning);
            contentValues.put(HISTORY_COLUMN_FROM_LANGUAGE, fromLanguage);
            contentValues.put(HISTORY_COLUMN_TO_LANGUAGE, toLanguage);
            contentValues.put(HISTORY_COLUMN_CREATED_DATE, createdDate);
            contentValues.put(HISTORY_COLUMN_TYPE, type);
            contentValues.put(HISTORY_COLUMN_DEFINITION, definition);
            contentValues.put(HISTORY_COLUMN_PRONUNCIATION, pronunciation);
            contentValues.put(HISTORY_COLUMN_SAME_TYPE_SEQUENCE, sameTypeSequence);

            writableDb.update(HISTORY_TABLE_NAME, contentValues, "id = ?", new String[] { Integer.toString(id) } );

            return true;
        }
        // Reached only when the lookup found no row with this word.
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_DICTNAME, dictName);
        contentValues.put(HISTORY_COLUMN_WORD, word);
        contentValues.put(HISTORY_COLUMN_MEANING, meaning);
        contentValues.put(HISTORY_COLUMN_FROM_LANGUAGE, fromLanguage);
        contentValues.put(HISTORY_COLUMN_TO_LANGUAGE, toLanguage);
        contentValues.put(HISTORY_COLUMN_CREATED_DATE, createdDate);
        contentValues.put(HISTORY_COLUMN_TYPE, type);
        contentValues.put(HISTORY_COLUMN_DEFINITION, definition);
        contentValues.put(HISTORY_COLUMN_PRONUNCIATION, pronunciation);
        contentValues.put(HISTORY_COLUMN_SAME_TYPE_SEQUENCE, sameTypeSequence);

        writableDb.insert(HISTORY_TABLE_NAME, null, contentValues);

        return true;
    }

    /**
     * Returns the number of rows deleted, which is 0 or 1 because id is the primary key.
     */
    public Integer deleteHistory (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(HISTORY_TABLE_NAME,
                "id = ?",
                new String[] { Integer.toString(id) });
    }

    /**
     * Removes every word row of the type first and then the type row, returning only the type-row
     * count. Nothing here excludes ids 1 and 2, which the history and favorite methods keep
     * filtering on afterwards.
     */
    public Integer deleteType (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(HISTORY_TABLE_NAME,
                HISTORY_COLUMN_TYPE + " = ?",
                new String[] { Integer.toString(id) });
        // A result of 0 means no type row had this id, even if word rows were removed by the step
        // above.
        return db.delete(TYPE_TABLE_NAME,
                "id = ?",
                new String[] { Integer.toString(id) });
    }

    /**
     * Deletes every type 1 row and returns how many went, the same effect as calling
     * clearHistory(DB_HISTORY_TYPE).
     */
    public Integer clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete(HISTORY_TABLE_NAME,
                HISTORY_COLUMN_TYPE + " = ? ",
                new String[] { String.valueOf(DB_HISTORY_TYPE) });
    }

    /**
     * Deletes every type 2 row and returns how many went.
     */
    public Integer clearFavorite() {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete(HISTORY_TABLE_NAME,
                HISTORY_COLUMN_TYPE + " = ? ",
                new String[] { String.valueOf(DB_FAVORITE_TYPE) });
    }

    /**
     * Returns one page of type 1 rows whose word contains keyword, sorted by sortBy and
     * sortDirection. Both sort strings are placed into the SQL as written, so they must be a
     * column name and ASC or DESC, or the statement changes or fails. A null sortBy throws
     * NullPointerException at the equals check.
     */
    public ArrayList<TSHistory> getAllHistories(String keyword, String sortBy, String sortDirection, int offset, int limit) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        // Wrapping in % makes a substring match: "an" becomes '%an%', which matches both "banana"
        // and "and". An empty keyword gives '%%' and matches every non-null word, and a null
        // keyword becomes the literal text "null". A % or _ inside keyword also acts as a
        // wildcard, and SQLite's LIKE ignores case only for ASCII letters.
        String escapedQuery = DatabaseUtils.sqlEscapeString("%" + keyword + "%");

        // Both branches build the same statement when sortBy is created_date, since the second
        // would insert that same name; the first writes the column into the template directly.
        if (sortBy.equals(HISTORY_COLUMN_CREATED_DATE)) {
            String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY created_date %s LIMIT %s,%s";
            // LIMIT offset,count skips offset rows and then returns up to count rows, so offset 20
            // with limit 10 gives the 21st to 30th matches.
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_HISTORY_TYPE, sortDirection, offset, limit);
            cursor = db.rawQuery(sql, null);
        }
        else{
            String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s %s LIMIT %s,%s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_HISTORY_TYPE, sortBy, sortDirection, offset, limit);
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            // On an empty result, isAfterLast is already true after moveToFirst, so the loop is
            // skipped and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                // The value was stored as text under the column's affinity; getLong converts it
                // back to a number here.
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return arr;
    }

    /**
     * Works like the overload above, but the type comes from the caller instead of being fixed to
     * 1. Java picks this overload when an int sits in the second argument position.
     */
    public ArrayList<TSHistory> getAllHistories(String keyword, int type, String sortBy, String sortDirection, int offset, int limit) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String escapedQuery = DatabaseUtils.sqlEscapeString("%" + keyword + "%");

        if (sortBy.equals(HISTORY_COLUMN_CREATED_DATE)) {
            String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY created_date %s LIMIT %s,%s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, type, sortDirection, offset, limit);
            cursor = db.rawQuery(sql, null);
        }
        else{
            String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s %s LIMIT %s,%s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, type, sortBy, sortDirection, offset, limit);
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return arr;
    }

    /**
     * Sorted by ascending id, so seeded types 1 and 2 come first. Types made by insertType follow
     * in id order, which is creation order unless an id was reused after a delete.
     */
    public ArrayList<HistoryType> getAllHistoryTypes() {
        ArrayList<HistoryType> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TYPE_TABLE_NAME + " order by " + TYPE_COLUMN_ID + " asc", null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HistoryType s = new HistoryType();
                s.setId(cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN_ID)));
                s.setName(cursor.getString(cursor.getColumnIndex(TYPE_COLUMN_NAME)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return arr;
    }

    /**
     * Counts the same filter as getAllHistories without LIMIT, so the total covers all pages.
     * COUNT(*) returns one row even when nothing matches, giving 0 in that case. ORDER BY cannot
     * change a single-row result, but sortBy and sortDirection still go into the SQL and must be
     * valid.
     */
    public int countAllHistories(String keyword, String sortBy, String sortDirection) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String escapedQuery = DatabaseUtils.sqlEscapeString("%" + keyword + "%");

        if (sortBy.equals(HISTORY_COLUMN_CREATED_DATE)) {
            String query = "SELECT COUNT(*) AS countResult FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY created_date %s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_HISTORY_TYPE, sortDirection);
            cursor = db.rawQuery(sql, null);
        }
        else{
            String query = "SELECT COUNT(*) AS countResult FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s %s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_HISTORY_TYPE, sortBy, sortDirection);
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            // The count is read through the countResult alias given in the query.
            int count = cursor.getInt(cursor.getColumnIndex("countResult"));
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Gives the same count as the overload above for any type the caller names, matching the typed
     * getAllHistories overload.
     */
    public int countAllHistories(String keyword, int type, String sortBy, String sortDirection) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String escapedQuery = DatabaseUtils.sqlEscapeString("%" + keyword + "%");

        if (sortBy.equals(HISTORY_COLUMN_CREATED_DATE)) {
            String query = "SELECT COUNT(*) AS countResult FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY created_date %s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, type, sortDirection);
            cursor = db.rawQuery(sql, null);
        }
        else{
            String query = "SELECT COUNT(*) AS countResult FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s %s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, type, sortBy, sortDirection);
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(cursor.getColumnIndex("countResult"));
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Uses the same paging and sorting rules as getAllHistories, filtered to type 2.
     */
    public ArrayList<TSHistory> getAllFavorites(String keyword, String sortBy, String sortDirection, int offset, int limit) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String escapedQuery = DatabaseUtils.sqlEscapeString("%" + keyword + "%");
        if (sortBy.equals(HISTORY_COLUMN_CREATED_DATE)) {
            String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY created_date %s LIMIT %s,%s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_FAVORITE_TYPE, sortDirection, offset, limit);
            cursor = db.rawQuery(sql, null);
        }
        else{
            String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s %s LIMIT %s,%s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_FAVORITE_TYPE, sortBy, sortDirection, offset, limit);
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Count to pair with getAllFavorites: same filter on type 2, without LIMIT.
     */
    public int countAllFavorites(String keyword, String sortBy, String sortDirection) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor ;
        String escapedQuery = DatabaseUtils.sqlEscapeString("%" + keyword + "%");

        if (sortBy.equals(HISTORY_COLUMN_CREATED_DATE)) {
            String query = "SELECT COUNT(*) AS countResult FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY created_date %s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_FAVORITE_TYPE, sortDirection);
            cursor = db.rawQuery(sql, null);
        }
        else {
            String query = "SELECT COUNT(*) AS countResult FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s %s";
            String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, escapedQuery, HISTORY_COLUMN_TYPE, DB_FAVORITE_TYPE, sortBy, sortDirection);
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(cursor.getColumnIndex("countResult"));
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Takes no type, yet filters to type 1, newest first by created_date, with no offset. It
     * builds the same statement as getRecentHistories.
     */
    public ArrayList<TSHistory> getAllTypeHistories(String keyword, int limit) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s DESC  LIMIT %s";
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString("%" + keyword + "%"), HISTORY_COLUMN_TYPE, DB_HISTORY_TYPE, HISTORY_COLUMN_CREATED_DATE, limit);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Applies no type filter, so it returns the newest matching rows from every type, up to limit,
     * and a word in favorites or a user list appears here too.
     */
    public ArrayList<TSHistory> getAllTypeRecentHistories(String keyword, int limit) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s LIKE %s ORDER BY %s DESC  LIMIT %s";
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString("%" + keyword + "%"), HISTORY_COLUMN_CREATED_DATE, limit);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Returns up to limit type 1 rows whose word contains keyword, newest first.
     */
    public ArrayList<TSHistory> getRecentHistories(String keyword, int limit) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s DESC  LIMIT %s";
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString("%" + keyword + "%"), HISTORY_COLUMN_TYPE, DB_HISTORY_TYPE, HISTORY_COLUMN_CREATED_DATE, limit);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Paged and newest first for any type; with limit 20, offset 0 gives the first page and offset
     * 20 the second.
     */
    public ArrayList<TSHistory> getRecentHistoriesByType(String keyword, int type, int offset, int limit) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s DESC  LIMIT %s,%s";
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString("%" + keyword + "%"), HISTORY_COLUMN_TYPE, type, HISTORY_COLUMN_CREATED_DATE, offset, limit);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Sets the image of one row by id; a null blob stores NULL and clears it. Returns true
     * whatever update reports.
     */
    public boolean updateImageHistory (Integer id, byte[] blob) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_IMAGE, blob);
        db.update(HISTORY_TABLE_NAME, contentValues, "id = ?", new String[] { Integer.toString(id) } );

        return true;
    }

    /**
     * Keyed on the exact word, so every row holding that word gets the image, whatever its type.
     */
    public boolean updateImageHistory (String word, byte[] blob) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_IMAGE, blob);
        db.update(HISTORY_TABLE_NAME, contentValues, "word = ?", new String[] { word } );

        return true;
    }

    /**
     * Moves every row holding that exact word to the given type. Passing DB_FAVORITE_TYPE, for
     * instance, makes getAllFavorites return the word and drops it from the type 1 queries.
     * Returns true whether or not any row matched.
     */
    public boolean updateTypeHistory (String word, int type) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_TYPE, type);
        db.update(HISTORY_TABLE_NAME, contentValues, "word = ?", new String[] { word } );

        return true;
    }

    /**
     * Returns every matching row of the type, newest first, with no LIMIT, so the list grows with
     * the table.
     */
    public ArrayList<TSHistory> getAllHistoriesByType(String keyword, int type) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s ORDER BY %s DESC ";
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString("%" + keyword + "%"), HISTORY_COLUMN_TYPE, type, HISTORY_COLUMN_CREATED_DATE);
        Cursor cursor = db.rawQuery( sql, null );

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
                // whereas the other reads get -1 from getColumnIndex.
                s.setDefinition(cursor.getString(cursor.getColumnIndexOrThrow(HISTORY_COLUMN_DEFINITION)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Adds a memorized filter to the query of getAllHistoriesByType. The flag is compared as a
     * number, so pass DB_NOT_KNOWN or DB_ALREADY_KNOWN; newly inserted rows hold 0 and therefore
     * match DB_NOT_KNOWN.
     */
    public ArrayList<TSHistory> getAllHistoriesByTypeMemorized(String keyword, int type, int memorized) {
        ArrayList<TSHistory> arr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s LIKE %s AND %s = %s AND %s = %s ORDER BY %s DESC ";
        // The format arguments follow the placeholders in order: the memorized column and its
        // value first, then the type column and its value.
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString("%" + keyword + "%"), HISTORY_COLUMN_MEMORIZED, memorized, HISTORY_COLUMN_TYPE, type, HISTORY_COLUMN_CREATED_DATE);
        Cursor cursor = db.rawQuery( sql, null );

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return arr;
    }

    /**
     * Deletes every row of the given type and returns the count. The int is turned into a string
     * and bound to the placeholder.
     */
    public Integer clearHistory(int type) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(HISTORY_TABLE_NAME,
                HISTORY_COLUMN_TYPE + " = ? ",
                new String[] { "" + type });

    }

    /**
     * COUNT always produces one row, so an unused type gives 0. random(int) relies on this to
     * return early before running its query.
     */
    public int countByType(int type) {
        SQLiteDatabase db = this.getReadableDatabase();
        // type is an int, so concatenating it adds only digits to the statement.
        Cursor res =  db.rawQuery( "SELECT count(*) as COUNT_BY_TYPE FROM " + HISTORY_TABLE_NAME + " WHERE " + HISTORY_COLUMN_TYPE + " = " + type, null );
        if(res != null && res.moveToFirst()) {
            int count = res.getInt(res.getColumnIndex("COUNT_BY_TYPE"));
            res.close();
            return count;
        }
        return 0;
    }

    /**
     * Picks one row of the given type at offset abs(random() % count), which lies between 0 and
     * count - 1. For example, with 5 rows and random() returning -13, SQLite gives -13 % 5 = -3
     * and abs makes it 3, so the fourth row comes back. Without ORDER BY, the rows follow whatever
     * order SQLite scans them in. A type with no rows gives null.
     */
    public TSHistory random(int type) {
        // Checked first so that the random-offset query only runs when at least one row of the
        // type exists.
        if (countByType(type) == 0) return null;
        SQLiteDatabase db = this.getReadableDatabase();
        // start at a random offset within the rows of this type
        Cursor res =  db.rawQuery( "SELECT * FROM " + HISTORY_TABLE_NAME + " WHERE " + HISTORY_COLUMN_TYPE + " = " + type + " LIMIT 1 OFFSET abs(random() % (select count(*) from "+ HISTORY_TABLE_NAME +" WHERE " + HISTORY_COLUMN_TYPE + " = "+ type +"))", null );

        if(res != null) {
            res.moveToFirst();

            TSHistory s = new TSHistory();
            s.setId(res.getInt(res.getColumnIndex(HISTORY_COLUMN_ID)));
            s.setWord(res.getString(res.getColumnIndex(HISTORY_COLUMN_WORD)));
            s.setWordMeaning(res.getString(res.getColumnIndex(HISTORY_COLUMN_MEANING)));
            s.setFromLanguage(res.getString(res.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
            s.setToLanguage(res.getString(res.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
            s.setCreatedDate(res.getLong(res.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
            s.setType(res.getInt(res.getColumnIndex(HISTORY_COLUMN_TYPE)));
            s.setImageSource(res.getBlob(res.getColumnIndex(HISTORY_COLUMN_IMAGE)));
            s.setDictName(res.getString(res.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
            s.setDefinition(res.getString(res.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
            s.setPronunciation(res.getString(res.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
            s.setSameTypeSequence(res.getString(res.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
            // Closed before returning, since only the built object leaves the method.
            res.close();

            return s;
        }
        return null;
    }

    /**
     * Returns up to limit consecutive rows starting at one random offset, not limit separate
     * picks. With 10 rows of the type, limit 5 and an offset of 8, only the rows at offsets 8 and
     * 9 come back, so the list can hold fewer than limit items.
     */
    public ArrayList<TSHistory> random(int type, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<TSHistory> arr = new ArrayList<>();
        // The subquery repeats the type filter so the offset range matches the rows this query can
        // return; with 10 such rows, the offset lies between 0 and 9.
        Cursor cursor =  db.rawQuery( "SELECT * FROM " + HISTORY_TABLE_NAME + " WHERE " + HISTORY_COLUMN_TYPE + " = " + type + " LIMIT " + limit + " OFFSET abs(random() % (select count(*) from "+ HISTORY_TABLE_NAME +" WHERE " + HISTORY_COLUMN_TYPE + " = "+ type +"))", null );

        if(cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TSHistory s = new TSHistory();
                s.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID)));
                s.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
                s.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
                s.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
                s.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
                s.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
                s.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
                s.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
                s.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
                s.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
                s.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
                s.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
                arr.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return arr;
    }

    /**
     * Exact word match across all types, returning the first row or null. insertOrUpdateHistory
     * runs the same lookup before it decides whether to update or insert.
     */
    public TSHistory findWord(String word){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s = %s";
        String sql = String.format(query, HISTORY_TABLE_NAME, HISTORY_COLUMN_WORD, DatabaseUtils.sqlEscapeString(word));

        TSHistory item = null;

        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.moveToFirst()){
            Integer id = cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_ID));
            item = new TSHistory();
            item.setId(id);

            item.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));

            item.setWord(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_WORD)));
            item.setWordMeaning(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_MEANING)));
            item.setFromLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_FROM_LANGUAGE)));
            item.setToLanguage(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_TO_LANGUAGE)));
            item.setCreatedDate(cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_CREATED_DATE)));
            item.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COLUMN_TYPE)));
            item.setImageSource(cursor.getBlob(cursor.getColumnIndex(HISTORY_COLUMN_IMAGE)));
            item.setDictName(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DICTNAME)));
            item.setDefinition(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_DEFINITION)));
            item.setPronunciation(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_PRONUNCIATION)));
            item.setSameTypeSequence(cursor.getString(cursor.getColumnIndex(HISTORY_COLUMN_SAME_TYPE_SEQUENCE)));
        }
        cursor.close();
        return item;
    }

    /**
     * Resets memorized to DB_NOT_KNOWN for every row of the type, so all of them match
     * getAllHistoriesByTypeMemorized with DB_NOT_KNOWN afterwards.
     */
    public void updateNotKnown(int type) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_MEMORIZED, DB_NOT_KNOWN);

        db.update(HISTORY_TABLE_NAME, contentValues, HISTORY_COLUMN_TYPE + " = ?", new String[]{ String.valueOf(type) });
    }

    /**
     * Marks every row of the type as DB_ALREADY_KNOWN, the reverse of updateNotKnown.
     */
    public void updateKnown(int type) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_MEMORIZED, DB_ALREADY_KNOWN);

        db.update(HISTORY_TABLE_NAME, contentValues, HISTORY_COLUMN_TYPE + " = ?", new String[]{ String.valueOf(type) });
    }

    /**
     * Changes the flag only on the row whose id matches item's; a null item throws
     * NullPointerException before the update.
     */
    public void updateMemorized(TSHistory item, int memorized) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(HISTORY_COLUMN_MEMORIZED, memorized);

        db.update(HISTORY_TABLE_NAME, contentValues, HISTORY_COLUMN_ID + " = ?", new String[]{ String.valueOf(item.getId()) });
    }

    /**
     * Looks up a type row by id and returns null when none exists. The id is an int, so placing it
     * straight into the SQL adds only digits.
     */
    public HistoryType getHistoryType(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s = %s";
        String sql = String.format(query, TYPE_TABLE_NAME, TYPE_COLUMN_ID, id);

        HistoryType item = null;

        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.moveToFirst()){

            item = new HistoryType();
            item.setId(cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN_ID)));
            item.setName(cursor.getString(cursor.getColumnIndex(TYPE_COLUMN_NAME)));
        }
        cursor.close();
        return item;
    }
}
