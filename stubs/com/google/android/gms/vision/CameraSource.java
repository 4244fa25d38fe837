// Stand-in for Google Play services' com.google.android.gms.vision.CameraSource, a camera device
// that is not here: while started it delivers, at the requested pace on a background thread,
// frames decoded from the image file that the system property "ocr.camera.image" names (blank
// white frames when the property is unset or the file cannot be decoded) to the detector, and
// draws each frame on the preview surface.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static final String IMAGE_PROPERTY = "ocr.camera.image";
    private static final int BLANK_WIDTH = 640;
    private static final int BLANK_HEIGHT = 480;

    private final Detector<?> detector;
    private float requestedFps = 30.0f;
    private Size previewSize;
    private Thread frameThread;
    private volatile boolean running;
    /**
     * The frame thread waits on this between frames; stop() wakes it. A frame being recognised
     * is finished, not cut short.
     */
    private final Object pace = new Object();

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized CameraSource start(final SurfaceHolder surfaceHolder) throws IOException {
        if (running) {
            return this;
        }
        Bitmap first = nextFrame();
        previewSize = new Size(first.getWidth(), first.getHeight());
        running = true;
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                deliverFrames(surfaceHolder);
            }
        }, "CameraSource frames");
        frameThread.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        synchronized (pace) {
            pace.notifyAll();
        }
        if (frameThread != null) {
            try {
                frameThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            frameThread = null;
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return CAMERA_FACING_BACK;
    }

    private void deliverFrames(SurfaceHolder surfaceHolder) {
        long interval = (long) (1000 / requestedFps);
        while (running) {
            long begin = System.currentTimeMillis();
            Bitmap bitmap = nextFrame();
            // lockCanvas gives null while the surface does not exist.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
            long rest = interval - (System.currentTimeMillis() - begin);
            if (rest > 0) {
                synchronized (pace) {
                    try {
                        if (running) {
                            pace.wait(rest);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private Bitmap nextFrame() {
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(BLANK_WIDTH, BLANK_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(detector);
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
