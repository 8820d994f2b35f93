/* Stand-in for MPAndroidChart's Legend: whether it shows, which draws nothing here. */
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
