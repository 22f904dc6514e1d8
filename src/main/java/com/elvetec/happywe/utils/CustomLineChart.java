/*
 * Extends AChartEngine's LineChart so that labels are drawn counter to the chart's scale when the
 * renderer is in vertical orientation. The scale comes from the parent's private mScale field,
 * read by reflection; all other drawing is inherited.
 */
package com.elvetec.happywe.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.lang.reflect.Field;
import java.util.List;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CustomLineChart extends LineChart {

    public CustomLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawText(final Canvas canvas, String text, float x, float y, Paint paint, float extraAngle) {
        float scale = getScale();
        if (scale == -1) {
            super.drawText(canvas, text, x, y, paint, extraAngle);
            return;
        }

        if (mRenderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL) {
            float angle = -mRenderer.getOrientation().getAngle();
            float inverse_scale = 1.0f / scale;
            canvas.scale(inverse_scale, scale);
            canvas.rotate(angle, 0, 0);
            // Maps the label point into the rotated, scaled space. For example, with scale 2 the
            // point x=10, y=40 becomes rotatedX -20, rotatedY 20.
            float rotatedX = -y / scale;
            float rotatedY = x * scale;
            // An extra label angle rotates around the label point itself, and is undone right
            // after drawing.
            if (extraAngle != 0f) {
                canvas.rotate(extraAngle, rotatedX, rotatedY);
            }
            drawString(canvas, text, rotatedX, rotatedY, paint);
            if (extraAngle != 0f) {
                canvas.rotate(-extraAngle, rotatedX, rotatedY);
            }
            canvas.rotate(-angle, 0, 0);
            canvas.scale(scale, inverse_scale);
        } else {
            if (extraAngle != 0f) {
                canvas.rotate(extraAngle, x, y);
            }
            drawString(canvas, text, x, y, paint);
            if (extraAngle != 0f) {
                canvas.rotate(-extraAngle, x, y);
            }
        }
    }

    protected void drawSeries(XYSeries series, Canvas canvas, Paint paint,
                              List<Float> pointsList, XYSeriesRenderer seriesRenderer, float yAxisValue,
                              int seriesIndex, XYMultipleSeriesRenderer.Orientation or, int startIndex) {

        // Only forwards to the parent.
        super.drawSeries(series, canvas, paint, pointsList, seriesRenderer, yAxisValue, seriesIndex, or, startIndex);
    }

    /**
     * Returns -1 when the field is missing or inaccessible, and the caller treats -1 as "unknown".
     * The boxed value is turned back into a float through its string form.
     */
    private float getScale() {
        try {
            Field field = LineChart.class.getDeclaredField("mScale");
            field.setAccessible(true);
            return Float.parseFloat(field.get(this).toString());
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            return -1f;
        }
    }
}
