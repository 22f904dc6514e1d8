// Stand-in for achartengine (org.achartengine.renderer.XYSeriesRenderer), not served here.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** How one series is drawn; with no point style only its line is drawn. */
public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    /**
     * Null by default here, while the library starts at PointStyle.POINT and so draws markers
     * until told otherwise.
     */
    private PointStyle pointStyle;
    private float pointStrokeWidth = 1;
    private boolean fillPoints;
    private boolean displayChartValues;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }
}
