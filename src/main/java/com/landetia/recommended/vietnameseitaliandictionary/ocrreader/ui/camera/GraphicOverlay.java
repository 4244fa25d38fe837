package com.landetia.recommended.vietnameseitaliandictionary.ocrreader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.ocrreader.OcrGraphic;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which renders a series of custom graphics to be overlaid on
 * top of an associated preview (i.e., the camera preview). The creator can add
 * graphics objects, update the objects, and remove them, triggering the
 * appropriate drawing and invalidation within the view. <p> Supports scaling and mirroring of the
 * graphics relative to the camera's preview properties. The idea is that detection items are
 * expressed in terms of a preview size, but need to be scaled up to the full view size, and also
 * mirrored in the case of the front-facing camera. <p> Associated {@link Graphic} items should
 * use the following methods to convert to view coordinates for the graphics that are drawn: <ol>
 * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of the
 * supplied value from the preview scale to the view scale.</li> <li>{@link Graphic#translateX(float)}
 * and {@link Graphic#translateY(float)} adjust the coordinate from the preview's coordinate
 * system to the view coordinate system.</li> </ol>
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic>
        extends View {
    /**
     * Shared by every overlay instance: the first constructor call creates it and later instances
     * reuse it, so changing its style affects all overlays.
     */
    private static Paint focusPaint;
    private static final int FOCUS_COLOR = Color.RED;
    /**
     * Guards the graphics set and the camera and scale fields, which are written from other
     * threads and read in onDraw.
     */
    private final Object lock = new Object();
    private int previewWidth;
    /**
     * Ratio of view size to preview size, recomputed on each draw. It stays 1.0 until a preview
     * size is known, so graphics draw in preview pixels until then.
     */
    private float widthScaleFactor = 1.0f;
    private int previewHeight;
    private float heightScaleFactor = 1.0f;
    /**
     * Only Camera.CameraInfo.CAMERA_FACING_FRONT mirrors x; any other value leaves it unmirrored.
     */
    private int facing = 0;
    /**
     * Adding the same graphic twice keeps one entry, and iteration order is not defined.
     */
    private Set<T> graphics = new HashSet<>();

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics
     * element. Add instances to the overlay using {@link GraphicOverlay#add(Graphic)}.
     */
    public static abstract class Graphic {
        private GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas.  Drawing should use the following methods to
         * convert to view coordinates for the graphics that are drawn:
         *
         * <ol>
         * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
         * the supplied value from the preview scale to the view scale.</li>
         * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
         * coordinate from the preview's coordinate system to the view coordinate system.</li>
         * </ol>
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Determines if the supplied raw coordinates intersect this {@link Graphic} object.<br/>In
         * this scenario, the raw coordinates represent the user's touch input.
         * <p>
         * It's important that the raw coordinates first be translated by calling
         * {@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)}.
         *
         * @param x The raw x coordinate of the user's touch input.
         * @param y The raw y coordinate of the user's touch input.
         *
         * @return True if the provided coordinates intersect the graphic.  False otherwise.
         */
        public abstract boolean contains(float x, float y);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleX(float horizontal) {
            // Example: a preview width of 640 on a 1280-pixel-wide view gives factor 2.0, so 100
            // becomes 200.
            return horizontal * mOverlay.widthScaleFactor;
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleY(float vertical) {
            return vertical * mOverlay.heightScaleFactor;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateX(float x) {
            if (mOverlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera mirrors horizontally: on a 1080-pixel-wide view, a scaled x of 100
                // lands at 980.
                return mOverlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateY(float y) {
            return scaleY(y);
        }

        /**
         * Each edge is translated separately, so with the front camera the result's left can be
         * greater than its right.
         */
        public RectF translateRect(RectF rect){
            RectF boundingBox = new RectF();
            boundingBox.left = translateX(rect.left);
            boundingBox.top = translateY(rect.top);
            boundingBox.right = translateX(rect.right);
            boundingBox.bottom = translateY(rect.bottom);
            return boundingBox;
        }

        /**
         * Posts a redraw request instead of drawing, so a graphic may call it from any thread.
         */
        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialised once for the process, then reused by all later constructors.
        if (focusPaint == null) {
            focusPaint = new Paint();
            focusPaint.setColor(FOCUS_COLOR);
            focusPaint.setStyle(Paint.Style.STROKE);
            focusPaint.setStrokeWidth(3);
        }
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate, not invalidate, so add, remove and clear may be called off the UI
        // thread.
        postInvalidate();
    }

    /**
     * Adds a graphic to the overlay.
     */
    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay.
     */
    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * rawX and rawY are screen coordinates, so the view's on-screen position is subtracted before
     * hit-testing. Returns the first hit in set order, or null when no graphic contains the point.
     */
    public T getGraphicAtLocation(float rawX, float rawY) {
        synchronized (lock) {
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            for (T graphic : graphics) {
                // Example: with the view at (0, 200) on screen, a touch at (50, 300) is tested as
                // (50, 100).
                float x = rawX - location[0];
                float y = rawY - location[1];
                if (graphic.contains(x, y)) {
                    return graphic;
                }
            }
            return null;
        }
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform
     * image coordinates later.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        // Scale factors are not changed here; onDraw derives them from these values on the next
        // draw.
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    /**
     * Draws the focus box and only those graphics whose text lies entirely inside it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // A zero preview size means setCameraInfo has not run yet. The previous factors are
            // kept, which also avoids dividing by zero.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }

            // Get parameters of the focus box
            int width = getWidth();
            int height = getHeight();
            int boxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_width);
            int boxHeight = getContext().getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_height);

            int boxY = getContext().getResources().getDimensionPixelSize(R.dimen.ocrcapture_box_y);
            // The box is centred horizontally, with its top at ocrcapture_box_y. Example: box_y
            // 100 and height 200 give centre 200, top 100, bottom 300.
            int centerY = boxY + (boxHeight / 2);
            Point center = new Point(width / 2, centerY);
            // Integer halving drops a pixel from odd sizes: a width of 301 spans 150 each side,
            // 300 pixels in total.
            int left = center.x - boxWidth / 2;
            int top = center.y - boxHeight / 2;
            int right = center.x + boxWidth / 2;
            int bottom = center.y + boxHeight /2;

            Rect box = new Rect(left, top, right, bottom);
            canvas.drawRect(box, focusPaint);

            RectF rectF = new RectF(left, top, right, bottom);
            // Every graphic must be an OcrGraphic; any other Graphic subclass throws
            // ClassCastException here.
            for (T graphic : graphics) {
                RectF textRect = new RectF(((OcrGraphic)graphic).getTextBlock().getBoundingBox());

                RectF textBox = graphic.translateRect(textRect);
                // A graphic is drawn only when its whole translated text box lies inside the focus
                // box; partial overlap hides it.
                if(rectF.contains(textBox)) {
                    graphic.draw(canvas);
                }

            }
        }
    }
}
