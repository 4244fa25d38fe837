// Stand-in for Google Play services' com.google.android.gms.vision.text.TextBlock: one block of
// recognised text, its lines joined by "\n", with its bounding box in frame pixels.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {
    private final String value;
    private final Rect boundingBox;

    TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
