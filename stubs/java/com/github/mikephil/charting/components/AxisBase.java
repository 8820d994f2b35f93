/* Stand-in for MPAndroidChart's AxisBase: an axis' line, grid and label settings, which draw nothing here. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public abstract class AxisBase {
    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGridLineWidth(float width) {
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
    }
}
