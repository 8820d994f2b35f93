/* Stand-in for MPAndroidChart's PieEntry: a slice's value. */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value, Object data) {
        super(value);
    }

    public float getValue() {
        return getY();
    }
}
