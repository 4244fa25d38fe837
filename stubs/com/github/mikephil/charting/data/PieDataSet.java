// Stand-in for the MPAndroidChart chart library (data.PieDataSet): the slices of a pie chart with
// their colours, the gap between slices and the style of the value text drawn on them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private int[] colors = {Color.GRAY};
    private float sliceSpace = 0f;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 12f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<PieEntry>() : entries;
        this.label = label;
    }

    /** Slices take the colours in turn, starting again when there are more slices. */
    public void setColors(int... colors) {
        this.colors = colors;
    }

    /** The gap between neighbouring slices, in dp. */
    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    /** The size of the value text, in dp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
