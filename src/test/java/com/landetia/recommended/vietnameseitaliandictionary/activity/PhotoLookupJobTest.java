/*
 * Drives photo lookup from the home screen's camera action under Robolectric with native graphics.
 * The flow runs through the gallery or camera picker, permission prompts, the cropper and OCR, and
 * ends at the search list, the query and the title. RealImagesMedia and the FileProvider cache
 * reset let each test decode the PNG it wrote itself. The package-private helpers pick, crop,
 * assertSearched and writePhoto are shared with OcrDataJobTest. Results from other activities are
 * fed back with ShadowActivity.receiveResult, in the order the app starts them.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.ocr.TessOCR;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * J9: a photo from the gallery or the camera goes through the cropper and OCR, and the word read
 * becomes the search query and the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoLookupJobTest.RealImagesMedia.class)
public class PhotoLookupJobTest {

    /**
     * Robolectric's own shadow answers MediaStore.Images.Media.getBitmap with a blank bitmap;
     * this empty one in its place lets the framework decode the image the URI names.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class RealImagesMedia {
    }

    /**
     * Set up before the home screen starts, so the activity sees these values when it begins.
     */
    private final UserConfig userConfig = new UserConfig(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        userConfig.setRewardedPoint(1);
        // Runs before every test, because each test's cache folder differs from the roots a
        // previous test left in the static map.
        forgetFileProviderRoots();
    }

    @Test
    public void aGalleryPhotoIsReadByMobileVisionWithTheDefaultCameraLanguage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryActivity home = TestSupport.startHome().get();

        pick(home, R.string.from_gallery);
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery is opened with ACTION_PICK on the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        Uri photo = Uri.fromFile(writePhoto(new File(home.getCacheDir(), "gallery.png"), "gatto"));
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        crop(home, photo);

        assertSearched(home, "gatto");
    }

    @Test
    public void aCameraPhotoIsReadByTesseractWhenOnlyItsDataCoversTheLanguage() throws Exception {
        userConfig.setSettingCameraInput("vie");
        File tessdata = new File(new TessOCR(RuntimeEnvironment.getApplication()).getOcrDir(), "tessdata");
        // Copying vie.traineddata into TessOCR's tessdata folder makes Tesseract able to read the
        // "vie" camera language.
        tessdata.mkdirs();
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/vie.traineddata").toPath(),
                new File(tessdata, "vie.traineddata").toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryActivity home = TestSupport.startHome().get();

        // The camera permission is asked for first; the user allows it.
        pick(home, R.string.from_camera);
        assertEquals(DictionaryActivity.REQUEST_PERMISSION_CAMERA, shadowOf(home).getLastRequestedPermission().requestCode);
        // Drops anything started before the permission was granted, so the next started activity
        // is the camera intent.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(DictionaryActivity.REQUEST_PERMISSION_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The camera app writes its photo to the app's FileProvider URI.
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's own FileProvider authority. Writing to it through
        // the content resolver below lands the PNG where the app will read it.
        assertEquals(DictionaryActivity.APP_FILE_PROVIDER, output.getAuthority());
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            textImage("xin chào").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera returns no data. The image is taken from the output URI that the app put in
        // the intent.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        crop(home, output);

        assertSearched(home, "xin chào");
    }

    @Test
    public void storageAskedForByTheGalleryItemOpensTheGalleryOnceAllowed() throws Exception {
        // Storage is not granted in this test, so the gallery item has to ask for it.
        userConfig.setRewardedPoint(2);
        DictionaryActivity home = TestSupport.startHome().get();

        // Refused: the home screen stays.
        pick(home, R.string.from_gallery);
        // Answers whatever request code was last asked for, and is denied.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(home.isFinishing());

        // Asked again and allowed: the gallery opens.
        pick(home, R.string.from_gallery);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the work that follows the grant run before the gallery intent is checked.
        TestSupport.idle();
        assertEquals(Intent.ACTION_PICK, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aPhotoWithoutTextIsReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryActivity home = TestSupport.startHome().get();
        CharSequence title = home.getSupportActionBar().getTitle();

        pick(home, R.string.from_gallery);
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        // Empty text gives a plain white image with nothing to read.
        Uri photo = Uri.fromFile(writePhoto(new File(home.getCacheDir(), "blank.png"), ""));
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        crop(home, photo);

        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Does not recognize text in image!!", ShadowToast.getTextOfLatestToast());
        // The title keeps the text it had before the photo was read.
        assertEquals(title, home.getSupportActionBar().getTitle());
    }

    @Test
    public void aCancelledCameraOpensNoCropper() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        DictionaryActivity home = TestSupport.startHome().get();

        pick(home, R.string.from_camera);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(camera, Activity.RESULT_CANCELED, null);
        TestSupport.idle();

        // A cancelled camera result starts nothing, and the cropper is never opened.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    /**
     * FileProvider keeps the roots it read in a static map for the life of the process; each test
     * here has its own cache folder, so the roots an earlier test read are dropped.
     */
    private static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private static field. Java's getDeclaredField throws
        // NoSuchFieldException if no field has that name.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Camera action, "capture photo", then the camera or gallery item of the picker (also used by OcrDataJobTest). */
    static void pick(DictionaryActivity home, int item) {
        toolbarMenu(home).performIdentifierAction(R.id.action_camera, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_capture_photo).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        ListView items = picker.getListView();
        ListAdapter adapter = items.getAdapter();
        // Every item whose label equals the requested string gets clicked, because the loop does
        // not stop at the first match. If no label matches, nothing is clicked and the later
        // checks fail.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (home.getString(item).equals(adapter.getItem(i).toString())) {
                items.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        TestSupport.idle();
    }

    /** The cropper the app starts returns the image; its result goes back to the app. */
    static void crop(DictionaryActivity home, Uri expected) {
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // The app must start CropImageActivity with the photo URI as the intent's data.
        assertEquals(CropImageActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(expected, asked.intent.getData());
        // The cropper is built with the app's own intent. It must finish during setup, and its
        // result code and data are handed back to home as if it had returned.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, asked.intent).setup().get();
        assertTrue(cropper.isFinishing());
        shadowOf(home).receiveResult(asked.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    static void assertSearched(DictionaryActivity home, String word) throws Exception {
        ListView list = home.findViewById(R.id.view_word_list_list);
        // Polls until the first row's matched text equals the word read, so a list whose first row
        // is another word keeps the wait going.
        TestSupport.waitFor(() -> list.getCount() > 0 && word.equals(((Word) list.getItemAtPosition(0)).getMatched()));
        SearchView searchView = (SearchView) toolbarMenu(home).findItem(R.id.action_search).getActionView();
        assertEquals(word, searchView.getQuery().toString());
        assertEquals(word, home.getSupportActionBar().getTitle().toString());
    }

    static File writePhoto(File file, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            textImage(text).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the same file, so that callers can wrap it straight in Uri.fromFile.
        return file;
    }

    /** The text big and black on white. */
    private static Bitmap textImage(String text) {
        // A 480 by 160 white bitmap, with 64 px black text drawn from x 40 on a baseline at y 105.
        Bitmap bitmap = Bitmap.createBitmap(480, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        new Canvas(bitmap).drawText(text, 40, 105, paint);
        return bitmap;
    }

    private static Menu toolbarMenu(DictionaryActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }
}
