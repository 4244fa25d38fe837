/*
 * Robolectric tests with native graphics that drive the camera text lookup from the home screen to
 * a word's detail. openCameraLookup reaches OcrCaptureActivity through the camera action and its
 * sheet, the same way a user does. The first test paints a scene at the overlay's size, saves it
 * as a PNG and points the "ocr.camera.image" system property at it, then fires the preview's
 * surface callbacks and waits for a recognised block under the focus box. It then checks that
 * block by hit-testing, by pixel colour and by taps. The second test denies the permission
 * request, and noCameraImage clears the property after every test.
 */
package com.landetia.recommended.vietnameseitaliandictionary.ocrreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.ocrreader.ui.camera.GraphicOverlay;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * J11: the camera lookup draws the words recognised inside its focus box, and a tap on one opens
 * its detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveCameraJobTest {

    @After
    public void noCameraImage() {
        // The property is global to the JVM, so leaving it set would hand this image to any later
        // test that opens the camera.
        System.clearProperty("ocr.camera.image");
    }

    @Test
    public void aWordInsideTheFocusBoxIsDrawnAndATapOnItOpensItsDetail() throws Exception {
        // The permission is granted before the screen opens, so setup does not stop at a request;
        // the refusal test leaves it ungranted and answers that request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<OcrCaptureActivity> controller = openCameraLookup();
        try {
            OcrCaptureActivity camera = controller.get();
            GraphicOverlay<OcrGraphic> overlay = camera.findViewById(R.id.ocr_capture_graphic_overlay);
            // The overlay has been laid out by setup(), and the scene is drawn at the overlay's
            // own size so that scene coordinates and overlay coordinates coincide.
            int width = overlay.getWidth();
            int height = overlay.getHeight();
            RectF box = focusBox(camera, width);
            // The camera sees, at the preview's size, "gatto" inside the focus box and "casa" below it.
            Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(48);
            Canvas canvas = new Canvas(scene);
            // The baseline sits 16 px below the box's centre and the text is 48 px, so the glyphs
            // straddle the centre line; the x offset of 30 px starts the word inside the box.
            canvas.drawText("gatto", box.left + 30, box.centerY() + 16, paint);
            // A baseline 120 px below the box's bottom edge puts every glyph of "casa" outside the
            // box.
            canvas.drawText("casa", box.left + 30, box.bottom + 120, paint);
            File image = new File(camera.getCacheDir(), "scene.png");
            try (OutputStream out = new FileOutputStream(image)) {
                scene.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The property is set before the surface callbacks run, because the wait that follows
            // depends on the recognition reading this image.
            System.setProperty("ocr.camera.image", image.getPath());

            overlay.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
            SurfaceView preview = camera.findViewById(R.id.ocr_capture_preview);
            // No real surface is ever created, so each callback registered on Robolectric's fake
            // holder is called by hand to start the preview.
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(preview.getHolder());
            }
            int[] onScreen = new int[2];
            // getGraphicAtLocation and the tap helper both take screen coordinates, so the
            // overlay's on-screen offset is added to every point.
            overlay.getLocationOnScreen(onScreen);
            // The point is 60 px right of the box's left edge, which is 30 px into "gatto", and it
            // lies on the box's centre line, inside the glyph height.
            float gattoX = onScreen[0] + box.left + 60;
            float gattoY = onScreen[1] + box.centerY();
            // Recognition runs asynchronously, so the test polls until a graphic covers the point
            // before reading it.
            TestSupport.waitFor(() -> overlay.getGraphicAtLocation(gattoX, gattoY) != null);
            OcrGraphic gatto = overlay.getGraphicAtLocation(gattoX, gattoY);
            assertEquals("gatto", gatto.getTextBlock().getValue());

            // The block's frame is drawn in white where the word is; "casa" is outside the box and has none.
            Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlay.draw(new Canvas(drawn));
            // translateRect maps the block's bounding box into overlay coordinates. The pixel at
            // the middle of its top edge can only be white if the overlay drew it, because the
            // target bitmap starts out transparent.
            RectF frame = gatto.translateRect(new RectF(gatto.getTextBlock().getBoundingBox()));
            assertEquals(Color.WHITE, drawn.getPixel((int) frame.centerX(), (int) frame.top));
            float casaX = onScreen[0] + box.left + 60;
            // The point is 15 px above the baseline of "casa", inside its glyphs, so a miss here
            // means the word outside the box was not turned into a graphic.
            float casaY = onScreen[1] + box.bottom + 105;
            assertNull(overlay.getGraphicAtLocation(casaX, casaY));

            // A tap off the blocks does nothing; a tap on "gatto" opens its entry.
            tap(overlay, casaX, casaY);
            // A tap with no block under it must neither start an activity nor show a toast.
            assertNull(shadowOf(camera).getNextStartedActivity());
            assertNull(ShadowToast.getLatestToast());
            tap(overlay, gattoX, gattoY);
            Intent detail = shadowOf(camera).getNextStartedActivity();
            assertEquals(WordDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("gatto", detail.getStringExtra(Constants.WORD));
            assertEquals("gatto", detail.getStringExtra(Constants.ACTIVITY_TITLE));
        } finally {
            // The lifecycle is ended in finally, so the activity is torn down even when an
            // assertion fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void refusingTheCameraClosesTheScreenWithAMessage() throws Exception {
        // The camera permission is never granted here, so setup ends with the activity asking for
        // it.
        OcrCaptureActivity camera = openCameraLookup().get();

        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(camera).getLastRequestedPermission().requestedPermissions);
        // The request code is read back and passed through unchanged, so the activity treats the
        // denial as the answer to its own request.
        int asked = shadowOf(camera).getLastRequestedPermission().requestCode;
        camera.onRequestPermissionsResult(asked, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(camera.getString(R.string.ocr_capture_no_camera_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }

    /** From home with a point earned: the camera action, then "camera lookup" in its sheet. */
    private static ActivityController<OcrCaptureActivity> openCameraLookup() throws Exception {
        new UserConfig(RuntimeEnvironment.getApplication()).setRewardedPoint(1);
        DictionaryActivity home = TestSupport.startHome().get();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_camera, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera_lookup).performClick();
        Intent lookup = shadowOf(home).getNextStartedActivity();
        assertEquals(OcrCaptureActivity.class.getName(), lookup.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, using the exact intent the
        // home screen produced.
        return Robolectric.buildActivity(OcrCaptureActivity.class, lookup).setup();
    }

    /** The focus box as GraphicOverlay draws it on a view of the given width. */
    private static RectF focusBox(OcrCaptureActivity camera, int width) {
        int boxWidth = camera.getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_width);
        int boxHeight = camera.getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_height);
        int top = camera.getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_y);
        // Each half is integer-divided separately. For example, a width of 481 and a box width of
        // 301 give left = 240 − 150 = 90 and right = 390. The test's 30 px and 60 px offsets stay
        // well clear of that one-pixel rounding.
        return new RectF(width / 2 - boxWidth / 2, top, width / 2 + boxWidth / 2, top + boxHeight);
    }

    /** A finger down and up at the screen point. */
    private static void tap(View view, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same point and are 50 ms apart with no move between them, so the
        // view reads them as a tap rather than a drag.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rawX, rawY, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rawX, rawY, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // Idling runs any work the click handler posted, so the caller's check for a started
        // activity sees its result.
        TestSupport.idle();
    }
}
