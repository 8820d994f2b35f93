/* Stand-in for MPAndroidChart's BarData: a bar chart's data sets. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> dataSets;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Ignored here, unlike MPAndroidChart, which sizes each set's values.
     */
    public void setValueTextSize(float size) {
    }
}
