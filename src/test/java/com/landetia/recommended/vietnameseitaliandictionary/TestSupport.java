package com.landetia.recommended.vietnameseitaliandictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.activity.LessonDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.activity.SplashActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.util.ZipUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

/** Shared steps of the app's tests: waiting for its background work, starting it, saving words. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The text a TextView inside the given view shows. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A laid-out row of a RecyclerView, by adapter position. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        return holder.itemView;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while background work (AsyncTasks, threads) goes on, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the app from its launcher activity, as a user does, and waits until the dictionaries are loaded. */
    public static ActivityController<DictionaryActivity> startHome() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<DictionaryActivity> home = Robolectric.buildActivity(DictionaryActivity.class, next).setup();
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> loading == null || !loading.isShowing());
        return home;
    }

    /** The dictionaries as DictionaryActivity unpacks and loads them on its first start. */
    public static QDictions loadDictionaries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dictFolder = new File(context.getFilesDir() + "/dict_data");
        if (!new File(dictFolder, "dictfolder").exists()) {
            ZipUtil.unzip(new ZipInputStream(context.getResources().openRawResource(R.raw.dictfolder)), dictFolder);
        }
        QDictions dictions = new QDictions(context);
        dictions.initDicts();
        return dictions;
    }

    /** Saves a dictionary word in a folder the way the app's star does (type 1 History, 2 Favorites, or a folder id). */
    public static Word saveWord(String word, int type) throws Exception {
        return saveWord(word, type, new Date().getTime());
    }

    /** Like saveWord(word, type), with a created date of its own, so that "newest" is certain. */
    public static Word saveWord(String word, int type, long date) throws Exception {
        Word found = loadDictionaries().lookupRawWordInDicts(word).get(0);
        saveWord(found, type, date);
        return found;
    }

    public static void saveWord(Word found, int type, long date) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertOrUpdateHistory(found.getDictName(), found.getMatched(), found.getContent(), "", "", date, type,
                found.getDefinition(), found.getPronunciation(), found.getSameTypeSequence());
        assertFalse(db.findWord(found.getMatched()) == null);
    }

    /** Saves the words in a new folder, as the lesson screens do, noting each one's definition; returns the folder id. */
    public static int makeLesson(Map<String, String> definitions, String... words) throws Exception {
        int folder = new DBHelper(RuntimeEnvironment.getApplication()).insertType("Lesson").getId();
        for (String word : words) {
            definitions.put(word, saveWord(word, folder).getDefinition());
        }
        return folder;
    }

    /** Opens a lesson's screen as its row does and taps one of its tiles; returns the intent of the screen it starts. */
    public static Intent tapLessonTile(int folder, int tileId, Class<? extends Activity> screen) {
        Intent lesson = new Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity.class)
                .putExtra("history_type", folder).putExtra("type_name", "Lesson");
        LessonDetailActivity detail = Robolectric.buildActivity(LessonDetailActivity.class, lesson).setup().get();
        detail.findViewById(tileId).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
