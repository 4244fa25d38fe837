/*
 * Runs the flow that fetches Tesseract data for the "vie" camera language under Robolectric with
 * native graphics. It goes from the camera action through the storage permission, the download
 * offer, DownloadManager and its progress dialog, and then on to reading a photo. The download
 * host is played through ShadowDownloadManager: the test points the single request at a file it
 * filled itself and sets the request's status. It then waits for the app's polling to close the
 * progress dialog. The photo steps reuse PhotoLookupJobTest's helpers, and its RealImagesMedia
 * shadow, so the image decoded is the one actually written.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.ocr.TessOCR;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * J10: with a camera language that neither engine covers yet, "capture photo" offers the
 * Tesseract data; the download lands in TessOCR's folder and Tesseract then reads photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoLookupJobTest.RealImagesMedia.class)
public class OcrDataJobTest {

    /**
     * The Vietnamese traineddata installed on the host machine. Its bytes become the fetched file,
     * and its length is the size expected at the destination.
     */
    private static final File DEBIAN_VIE = new File("/usr/share/tesseract-ocr/5/tessdata/vie.traineddata");

    private final UserConfig userConfig = new UserConfig(RuntimeEnvironment.getApplication());
    /**
     * Where the data must end up: TessOCR's folder, then tessdata/, then the file-list entry that
     * sits at the index of "vie".
     */
    private final File tessdataVie = new File(new TessOCR(RuntimeEnvironment.getApplication()).getOcrDir(),
            "tessdata/" + vietnamese(R.array.tessdata_file_list));

    /**
     * Runs before each test, so every home screen starts with "vie" as the camera language and two
     * rewarded points.
     */
    @Before
    public void vietnameseCameraWithPointsEarned() {
        userConfig.setSettingCameraInput("vie");
        userConfig.setRewardedPoint(2);
    }

    @Test
    public void yesDownloadsTheDataIntoTessOcrsFolderAndTesseractThenReadsPhotos() throws Exception {
        DictionaryActivity home = TestSupport.startHome().get();
        // What the download manager will have fetched.
        File fetched = new File(home.getExternalCacheDir(), "download");
        // The file is written before the flow starts, so it is already there when the request is
        // pointed at it below.
        Files.copy(DEBIAN_VIE.toPath(), fetched.toPath());

        // Storage permission is asked for first; the user allows it.
        capturePhoto(home);
        // Storage is not granted yet in this test, so capture photo first asks for it.
        assertEquals(DictionaryActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission callback is called by hand with a grant, just as the system would deliver
        // it.
        home.onRequestPermissionsResult(DictionaryActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.download_ocr_data_message),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Lets any queued work settle before the offer's Yes is clicked.
        TestSupport.idle();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through the main looper; the app then enqueues the
        // download and polls the host every 200 ms.
        shadowOf(Looper.getMainLooper()).runOneTask();

        // The host has finished the download it was given (the app polls its status).
        DownloadManager dm = (DownloadManager) home.getSystemService(Activity.DOWNLOAD_SERVICE);
        ShadowDownloadManager host = shadowOf(dm);
        // Exactly one request, so neither the click nor the polling enqueued a second one.
        assertEquals(1, host.getRequestCount());
        DownloadManager.Request request = host.getRequest(onlyDownloadId(dm));
        // Pointing the request at the prepared file and marking it successful is what the app's
        // next status poll sees.
        request.setDestinationUri(Uri.fromFile(fetched));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The requested URI is the entry at the "vie" index of the language URI array.
        assertEquals(Uri.parse(vietnamese(R.array.tessdata_array_language_uris)), shadowOf(request).getUri());
        assertEquals(home.getString(R.string.download_ocr_manager_request_title), shadowOf(request).getTitle().toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress title is the message resource formatted with 1 and 1.
        assertEquals(String.format(home.getString(R.string.download_ocr_manager_message), 1, 1), shadowOf(progress).getTitle().toString());

        // The wait ends only when the dialog has closed and the copy at the destination has the
        // full length. A partial copy keeps it waiting.
        TestSupport.waitFor(() -> !progress.isShowing() && tessdataVie.length() == DEBIAN_VIE.length());
        // Still one request after completion, so the app did not enqueue the download again.
        assertEquals(1, host.getRequestCount());

        // Tesseract, started with the new data, reads the next photo.
        PhotoLookupJobTest.pick(home, R.string.from_gallery);
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri photo = Uri.fromFile(PhotoLookupJobTest.writePhoto(new File(home.getCacheDir(), "photo.png"), "xin chào"));
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        PhotoLookupJobTest.crop(home, photo);
        PhotoLookupJobTest.assertSearched(home, "xin chào");
    }

    @Test
    public void aFailedDownloadEndsTheProgressWithoutData() throws Exception {
        // Granting storage in advance skips the prompt, so the offer is the latest dialog straight
        // after capture photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryActivity home = TestSupport.startHome().get();

        capturePhoto(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // The host gives up on the download, e.g. on a network error.
        DownloadManager dm = (DownloadManager) home.getSystemService(Activity.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(onlyDownloadId(dm));
        // A total size is set before failing, so the failure is reported on a download that claims
        // 1000 bytes.
        shadowOf(request).setTotalSize(1000);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);

        TestSupport.waitFor(() -> !progress.isShowing());
        assertEquals(1, shadowOf(dm).getRequestCount());
        // A failed download leaves no data in TessOCR's folder.
        assertFalse(tessdataVie.exists());
    }

    @Test
    public void noDownloadsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryActivity home = TestSupport.startHome().get();

        capturePhoto(home);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        assertFalse(offer.isShowing());
        // No was clicked, so nothing was handed to DownloadManager.
        assertEquals(0, shadowOf((DownloadManager) home.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequestCount());
        assertFalse(tessdataVie.exists());
    }

    @Test
    public void refusingStorageClosesTheScreenWithoutOffering() throws Exception {
        DictionaryActivity home = TestSupport.startHome().get();

        capturePhoto(home);
        home.onRequestPermissionsResult(DictionaryActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        // Denying storage on this path finishes the home screen, and no offer is left on screen.
        assertTrue(home.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Camera action, then "capture photo" in its sheet. */
    private static void capturePhoto(DictionaryActivity home) {
        toolbarMenu(home).performIdentifierAction(R.id.action_camera, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_capture_photo).performClick();
        TestSupport.idle();
    }

    /** The item of a tessdata array that belongs to the code "vie". */
    private static String vietnamese(int array) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Depends on the codes array and the array passed in being in the same order. If "vie"
        // were missing, the index would be -1 and the lookup below would throw.
        int index = Arrays.asList(res.getStringArray(R.array.tessdata_array_language_codes)).indexOf("vie");
        return res.getStringArray(array)[index];
    }

    private static long onlyDownloadId(DownloadManager dm) {
        // Queries every download and returns the id of the first row. The test fails if there is
        // none, and try-with-resources closes the cursor either way.
        try (Cursor cursor = dm.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
    }

    private static Menu toolbarMenu(DictionaryActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }
}
