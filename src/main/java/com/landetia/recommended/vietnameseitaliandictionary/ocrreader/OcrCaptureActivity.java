/*
 * Shows the camera preview and feeds its frames to a Mobile Vision TextRecognizer. That happens
 * only after the camera permission is granted and the preview surface exists. On the detector's
 * thread, a processor keeps the blocks that lie wholly inside the focus box and puts them on the
 * GraphicOverlay. A tap on the overlay finds the block under it, looks its text up with QDictions
 * and opens WordDetailActivity with the first entry. cameraSource and surfaceAvailable together
 * gate every start: the camera stops with the surface or on pause, and is released on destroy.
 */
package com.landetia.recommended.vietnameseitaliandictionary.ocrreader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.ocrreader.ui.camera.GraphicOverlay;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;

import java.io.IOException;
import java.util.List;

/**
 * Camera lookup: the camera preview with the recognised text blocks that lie inside the focus
 * box drawn over it. Tapping a block looks its text up in the dictionaries and opens the first
 * entry found.
 */
public class OcrCaptureActivity extends AppCompatActivity {
    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private static final float REQUESTED_FPS = 2.0f;

    private SurfaceView preview;
    private GraphicOverlay<OcrGraphic> graphicOverlay;
    /**
     * Null until the permission is granted, and set back to null if starting fails. Only onCreate
     * and the permission result build one, so after a failed start the camera stays off for the
     * rest of this screen.
     */
    private CameraSource cameraSource;
    /**
     * The camera starts once it exists and the preview surface does.
     */
    private boolean surfaceAvailable;
    private GestureDetector gestureDetector;
    private QDictions dictions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_capture);
        preview = findViewById(R.id.ocr_capture_preview);
        graphicOverlay = findViewById(R.id.ocr_capture_graphic_overlay);
        dictions = new QDictions(this);

        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface may arrive after onResume has already tried to start and returned
                // early, so the start is tried again here.
                surfaceAvailable = true;
                startCameraSource();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared first, so a later onResume does not start the camera onto a surface that
                // no longer exists.
                surfaceAvailable = false;
                if (cameraSource != null) {
                    cameraSource.stop();
                }
            }
        });

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTap(e.getRawX(), e.getRawY());
            }
        });
        graphicOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true claims the whole gesture, so the detector also receives the later
                // events it needs to report a single tap.
                return true;
            }
        });

        // With the permission already held, the source is built now and started later by the
        // surface callback or onResume. Otherwise both steps wait for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
            startCameraSource();
        } else {
            // Without the camera this screen has nothing to show.
            Toast.makeText(this, R.string.ocr_capture_no_camera_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    private void createCameraSource() {
        TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        textRecognizer.setProcessor(new OcrDetectorProcessor());
        cameraSource = new CameraSource.Builder(getApplicationContext(), textRecognizer)
                .setRequestedFps(REQUESTED_FPS)
                .build();
    }

    private void startCameraSource() {
        // Called from onResume, the surface callback and the permission result, in any order; only
        // a call that finds both ready starts the camera.
        if (cameraSource == null || !surfaceAvailable) {
            return;
        }
        try {
            cameraSource.start(preview.getHolder());
            Size size = cameraSource.getPreviewSize();
            // The preview size is known only once the source has started, so the overlay gets it
            // after every start.
            graphicOverlay.setCameraInfo(size.getWidth(), size.getHeight(), cameraSource.getCameraFacing());
        } catch (IOException e) {
            e.printStackTrace();
            // A source that failed to start is released and dropped, so later onResume calls
            // return early instead of retrying.
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * The focus box in overlay coordinates, placed as GraphicOverlay draws it: centred
     * horizontally, its top at ocrcapture_box_y.
     */
    private RectF focusBox() {
        int boxWidth = getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_width);
        int boxHeight = getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_height);
        int centerX = graphicOverlay.getWidth() / 2;
        int centerY = getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_y) + (boxHeight / 2);
        // Uses integer halves. With an overlay 1080 wide, a 600 by 200 box and ocrcapture_box_y of
        // 300, centerX is 540 and centerY is 400, giving (240, 300, 840, 500). An odd width such
        // as 601 also gives 600.
        return new RectF(centerX - boxWidth / 2, centerY - boxHeight / 2, centerX + boxWidth / 2, centerY + boxHeight / 2);
    }

    /**
     * Looks up the text of the block under the tap, if any. rawX and rawY are screen
     * coordinates.
     */
    private boolean onTap(float rawX, float rawY) {
        OcrGraphic graphic = graphicOverlay.getGraphicAtLocation(rawX, rawY);
        if (graphic == null) {
            return false;
        }
        // The lines of a block make one phrase, lowercased for the search as the photo OCR does.
        String text = graphic.getTextBlock().getValue().replace('\n', ' ').toLowerCase();
        // The lookup matches a whole headword exactly and case-sensitively, so a headword stored
        // with capitals, or a phrase that is no headword, finds nothing.
        List<Word> words = dictions.lookupRawWordInDicts(text);
        if (words.size() <= 0) {
            Toast.makeText(this, String.format(getString(R.string.word_not_found), text), Toast.LENGTH_SHORT).show();
            return true;
        }
        // The first entry comes from the highest-ranked dictionary of R.array.dict_sort_arrays
        // that holds the text.
        Word word = words.get(0);
        Intent intent = new Intent(this, WordDetailActivity.class);
        // WordDetailActivity looks the word up again to show every dictionary's card. These extras
        // set its title, choose whose pronunciation is kept, and give the entry recorded in
        // History.
        intent.putExtra(Constants.ACTIVITY_TITLE, word.getMatched());
        intent.putExtra(Constants.WORD_CONTENT, word.getContent());
        intent.putExtra(Constants.WORD, word.getMatched());
        intent.putExtra(Constants.DICT_NAME, word.getDictName());
        intent.putExtra(Constants.DEFINITION, word.getDefinition());
        intent.putExtra(Constants.SAME_TYPE_SEQUENCE, word.getSameTypeSequence());
        // CLEAR_TOP closes any WordDetailActivity already in the task, and everything above it,
        // before the new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    /**
     * Runs on the camera's thread: each frame's blocks replace the overlay's graphics, keeping
     * only the blocks that lie wholly inside the focus box.
     */
    private class OcrDetectorProcessor implements Detector.Processor<TextBlock> {
        @Override
        public void receiveDetections(Detector.Detections<TextBlock> detections) {
            // Cleared every frame, so a block that leaves the box or is no longer read disappears
            // from the overlay at once.
            graphicOverlay.clear();
            RectF box = focusBox();
            SparseArray<TextBlock> items = detections.getDetectedItems();
            for (int i = 0; i < items.size(); i++) {
                TextBlock item = items.valueAt(i);
                OcrGraphic graphic = new OcrGraphic(graphicOverlay, item);
                // Only a box lying wholly inside the focus box, after translation into overlay
                // coordinates, counts; a block cut by the box's edge is dropped.
                if (box.contains(graphic.translateRect(new RectF(item.getBoundingBox())))) {
                    graphicOverlay.add(graphic);
                }
            }
        }

        @Override
        public void release() {
            graphicOverlay.clear();
        }
    }
}
