/* Stand-in for MPAndroidChart's IndexAxisValueFormatter: the label of each index on an axis, drawn nowhere here. */
package com.github.mikephil.charting.formatter;

import java.util.Collection;

public class IndexAxisValueFormatter {
    public IndexAxisValueFormatter(Collection<String> values) {
    }
}
