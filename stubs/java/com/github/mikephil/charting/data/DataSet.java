/* Stand-in for MPAndroidChart's DataSet: entries; its label and colours draw nothing here. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {
    private final List<E> entries;

    protected DataSet(List<E> entries, String label) {
        this.entries = new ArrayList<>(entries);
    }

    public List<E> getEntries() {
        return entries;
    }

    public void setColors(List<Integer> colors) {
    }
}
