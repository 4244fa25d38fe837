// Stand-in for the MPAndroidChart chart library (utils.ColorTemplate): ready-made slice colour
// sets. The colours are this stand-in's own: bright, told apart from each other, and dark enough
// for white value text.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static final int[] JOYFUL_COLORS = {
            0xFF2E9E44, // green
            0xFFE0482A, // red-orange
            0xFF1E78D2, // blue
            0xFF8E3AB8, // purple
            0xFFD98A00  // amber
    };

    private ColorTemplate() {
    }
}
