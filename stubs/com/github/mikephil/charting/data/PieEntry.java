// Stand-in for the MPAndroidChart chart library (data.PieEntry): one slice of a pie chart, with
// its value and an attached data object.
package com.github.mikephil.charting.data;

public class PieEntry {

    private final float value;
    private final Object data;

    public PieEntry(float value, Object data) {
        this.value = value;
        this.data = data;
    }

    public float getValue() {
        return value;
    }
}
