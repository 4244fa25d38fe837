package com.landetia.recommended.vietnameseitaliandictionary.ocrreader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.TextBlock;
import com.landetia.recommended.vietnameseitaliandictionary.ocrreader.ui.camera.GraphicOverlay;

/**
 * One recognised TextBlock on the overlay: its box, and its lines written inside the box.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {
    private static final int RECT_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.YELLOW;

    private final TextBlock textBlock;
    private final Paint rectPaint;
    private final Paint textPaint;

    OcrGraphic(GraphicOverlay overlay, TextBlock textBlock) {
        super(overlay);
        this.textBlock = textBlock;

        rectPaint = new Paint();
        rectPaint.setColor(RECT_COLOR);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setAntiAlias(true);
    }

    public TextBlock getTextBlock() {
        return textBlock;
    }

    /**
     * x and y are view coordinates; the block's box is translated from the preview into the view.
     */
    @Override
    public boolean contains(float x, float y) {
        return translateRect(new RectF(textBlock.getBoundingBox())).contains(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = translateRect(new RectF(textBlock.getBoundingBox()));
        canvas.drawRect(rect, rectPaint);

        // Each line gets an equal share of the box's height, written from its left edge.
        String[] lines = textBlock.getValue().split("\n");
        float lineHeight = rect.height() / lines.length;
        textPaint.setTextSize(lineHeight * 0.8f);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], rect.left, rect.top + lineHeight * (i + 1) - lineHeight * 0.2f, textPaint);
        }
    }
}
