// Stand-in for achartengine (org.achartengine.chart.PointStyle), not served here.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
