/* Stand-in for MPAndroidChart's BarEntry: a bar's value at an index. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(y);
    }
}
