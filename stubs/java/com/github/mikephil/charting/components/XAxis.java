/* Stand-in for MPAndroidChart's XAxis: where the labels sit, which draws nothing here. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }
}
