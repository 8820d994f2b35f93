/* Stand-in for MPAndroidChart's YAxis. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
