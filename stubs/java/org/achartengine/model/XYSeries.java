// Stand-in for achartengine (org.achartengine.model.XYSeries), not served here.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Points kept in ascending x order. */
public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public synchronized void add(double x, double y) {
        // A repeated x stays unchanged here, placed after its twin; the library nudges it
        // slightly.
        int i = points.size();
        while (i > 0 && points.get(i - 1)[0] > x) i--;
        points.add(i, new double[] {x, y});
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
