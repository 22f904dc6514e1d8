// Stand-in for achartengine (org.achartengine.GraphicalView), not served here.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.LineChart;
import org.achartengine.model.SeriesSelection;

/** Shows a chart over its whole size and remembers where it was last touched. */
public class GraphicalView extends View {
    private final LineChart chart;
    private final Paint paint = new Paint();
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    public GraphicalView(Context context, LineChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    /** The point at the last touch, or null when there is none there or clicks are off in the renderer. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (Float.isNaN(touchX)) {
            return null;
        }
        return chart.getSeriesAndPointForScreenCoordinate(touchX, touchY, 0, 0, getWidth(), getHeight());
    }

    public void repaint() {
        postInvalidate();
    }
}
