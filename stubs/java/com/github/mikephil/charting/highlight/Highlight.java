/* Stand-in for MPAndroidChart's Highlight: the entry a tap selected. */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
