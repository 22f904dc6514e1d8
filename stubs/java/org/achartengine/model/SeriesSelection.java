// Stand-in for achartengine (org.achartengine.model.SeriesSelection), not served here.
package org.achartengine.model;

public class SeriesSelection {
    private final double xValue;

    public SeriesSelection(double xValue) {
        this.xValue = xValue;
    }

    public double getXValue() {
        return xValue;
    }
}
