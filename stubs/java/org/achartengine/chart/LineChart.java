// Stand-in for achartengine (org.achartengine.chart.LineChart), not served here.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Draws each series as a polyline with point markers inside the renderer's x/y range, over the
 * backgrounds, grid, labels and axes the renderer asks for.
 */
public class LineChart {
    /**
     * Axes and y labels always take this fixed colour here, while the library reads both colours
     * from renderer settings.
     */
    private static final int AXES_COLOR = Color.LTGRAY;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    /** Height-to-width scale of a vertical chart, read by subclasses by reflection; 1 here, as only horizontal charts are drawn. */
    private float mScale = 1;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * No chart title, axis titles or legend are drawn here, unlike the library, which adds them
     * when the renderer asks.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        RectF area = chartArea(x, y, width, height);
        double[] r = range();
        paint.reset();
        paint.setAntiAlias(true);
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(area, paint);
        }
        paint.setTextSize(mRenderer.getLabelsTextSize());

        // Labels here split the range into equal steps, while the library picks rounded step
        // sizes, so its label values and count can differ.
        int yLabels = mRenderer.getYLabels();
        for (int i = 0; i < yLabels; i++) {
            double value = yLabels == 1 ? r[2] : r[2] + i * (r[3] - r[2]) / (yLabels - 1);
            float sy = toScreenY(value, r, area);
            if (mRenderer.isShowGridY()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(area.left, sy, area.right, sy, paint);
            }
            paint.setColor(AXES_COLOR);
            paint.setTextAlign(Paint.Align.RIGHT);
            drawText(canvas, format(value), area.left - 4, sy + paint.getTextSize() / 3
                    + mRenderer.getYLabelsVerticalPadding(), paint, 0);
        }

        List<Double> xValues = new ArrayList<>();
        List<String> xTexts = new ArrayList<>();
        int xLabels = mRenderer.getXLabels();
        for (int i = 0; i < xLabels; i++) {
            double value = xLabels == 1 ? r[0] : r[0] + i * (r[1] - r[0]) / (xLabels - 1);
            if (!mRenderer.getXTextLabels().containsKey(value)) {
                xValues.add(value);
                xTexts.add(format(value));
            }
        }
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            xValues.add(label.getKey());
            xTexts.add(label.getValue());
        }
        float labelY = area.bottom + paint.getTextSize() * 4 / 3;
        for (int i = 0; i < xValues.size(); i++) {
            double value = xValues.get(i);
            if (value < r[0] || value > r[1]) continue;
            float sx = toScreenX(value, r, area);
            if (mRenderer.isShowGridX()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(sx, area.top, sx, area.bottom, paint);
            }
            paint.setColor(mRenderer.getXLabelsColor());
            paint.setTextAlign(mRenderer.getXLabelsAlign());
            drawText(canvas, xTexts.get(i), sx, labelY, paint, mRenderer.getXLabelsAngle());
        }

        if (mRenderer.isShowAxes()) {
            paint.setColor(AXES_COLOR);
            canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        }

        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            List<Float> points = new ArrayList<>();
            int startIndex = -1;
            for (int i = 0; i < series.getItemCount(); i++) {
                if (!inRange(series, i, r)) continue;
                if (startIndex < 0) startIndex = i;
                points.add(toScreenX(series.getX(i), r, area));
                points.add(toScreenY(series.getY(i), r, area));
            }
            if (!points.isEmpty()) {
                drawSeries(series, canvas, paint, points, mRenderer.getSeriesRendererAt(s), area.bottom, s,
                        mRenderer.getOrientation(), startIndex);
            }
        }
    }

    protected void drawSeries(XYSeries series, Canvas canvas, Paint paint, List<Float> pointsList,
                              XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex,
                              XYMultipleSeriesRenderer.Orientation or, int startIndex) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(seriesRenderer.getLineWidth());
        for (int i = 0; i + 3 < pointsList.size(); i += 2) {
            canvas.drawLine(pointsList.get(i), pointsList.get(i + 1), pointsList.get(i + 2), pointsList.get(i + 3), paint);
        }
        if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
            for (int i = 0; i + 1 < pointsList.size(); i += 2) {
                canvas.drawCircle(pointsList.get(i), pointsList.get(i + 1), mRenderer.getPointSize(), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        if (seriesRenderer.isDisplayChartValues()) {
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i + 1 < pointsList.size(); i += 2) {
                drawText(canvas, format(series.getY(startIndex + i / 2)), pointsList.get(i),
                        pointsList.get(i + 1) - mRenderer.getPointSize() - 4, paint, 0);
            }
        }
    }

    /** Draws text at (x, y), turned by extraAngle degrees around that point. */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float extraAngle) {
        if (extraAngle != 0f) {
            canvas.rotate(extraAngle, x, y);
        }
        drawString(canvas, text, x, y, paint);
        if (extraAngle != 0f) {
            canvas.rotate(-extraAngle, x, y);
        }
    }

    /** Draws text with its first baseline at y, one line per '\n'. */
    protected void drawString(Canvas canvas, String text, float x, float y, Paint paint) {
        String[] lines = text.split("\n");
        float lineHeight = paint.getFontSpacing();
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + i * lineHeight, paint);
        }
    }

    /**
     * The point nearest to (x, y), within the renderer's selectable buffer, of this chart drawn at
     * the given bounds; null if there is none or clicks are off.
     */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y, int left, int top, int width, int height) {
        if (!mRenderer.isClickEnabled()) {
            return null;
        }
        RectF area = chartArea(left, top, width, height);
        double[] r = range();
        double best = mRenderer.getSelectableBuffer();
        SeriesSelection selection = null;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                if (!inRange(series, i, r)) continue;
                double distance = Math.hypot(toScreenX(series.getX(i), r, area) - x, toScreenY(series.getY(i), r, area) - y);
                if (distance <= best) {
                    best = distance;
                    selection = new SeriesSelection(series.getX(i));
                }
            }
        }
        return selection;
    }

    private RectF chartArea(int x, int y, int width, int height) {
        int[] m = mRenderer.getMargins();
        return new RectF(x + m[1], y + m[0], x + width - m[3], y + height - m[2]);
    }

    private double[] range() {
        if (mRenderer.getRange() != null) {
            return mRenderer.getRange();
        }
        double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                r[0] = Math.min(r[0], series.getX(i));
                r[1] = Math.max(r[1], series.getX(i));
                r[2] = Math.min(r[2], series.getY(i));
                r[3] = Math.max(r[3], series.getY(i));
            }
        }
        if (r[0] > r[1]) return new double[] {0, 1, 0, 1};
        if (r[0] == r[1]) r[1] = r[0] + 1;
        if (r[2] == r[3]) r[3] = r[2] + 1;
        return r;
    }

    private static boolean inRange(XYSeries series, int i, double[] r) {
        double x = series.getX(i);
        double y = series.getY(i);
        return x >= r[0] && x <= r[1] && y >= r[2] && y <= r[3];
    }

    private static float toScreenX(double x, double[] r, RectF area) {
        return (float) (area.left + (x - r[0]) / (r[1] - r[0]) * area.width());
    }

    private static float toScreenY(double y, double[] r, RectF area) {
        return (float) (area.bottom - (y - r[2]) / (r[3] - r[2]) * area.height());
    }

    /**
     * Non-whole values get one decimal here; the library prints them in full unless a label number
     * format is set on the renderer.
     */
    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
