/*
 * Line-chart twin of ColumnChartView: setupViewport stores a vertical range, and setLineChartData
 * reapplies it after every new data set. The static applyRange does that work for both chart
 * types.
 */
package chartlibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.AbstractChartView;

/**
 * hellocharts' line chart with a fixed vertical range that every new data set keeps.
 */
public class LineChartView extends lecho.lib.hellocharts.view.LineChartView {

    private Viewport fixedRange = null;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fixes the vertical range to bottom..top; the horizontal range follows the data.
     */
    public void setupViewport(boolean zoomEnabled, boolean valueSelectionEnabled, float top, float bottom) {
        setZoomEnabled(zoomEnabled);
        setValueSelectionEnabled(valueSelectionEnabled);
        fixedRange = new Viewport(0, top, 0, bottom);
    }

    @Override
    public void setLineChartData(LineChartData data) {
        super.setLineChartData(data);
        applyRange(this, fixedRange);
    }

    /**
     * hellocharts recalculates the viewport from each new data set; this puts the fixed vertical
     * range back over it.
     */
    static void applyRange(AbstractChartView chart, Viewport range) {
        // Without a setupViewport call the range is null, and the chart keeps the viewport that
        // hellocharts computed.
        if (range != null) {
            // Starts from a copy of the computed maximum so that the horizontal extent of the new
            // data is kept. DetectTabTest expects -30 to -123 here.
            Viewport viewport = new Viewport(chart.getMaximumViewport());
            viewport.top = range.top;
            viewport.bottom = range.bottom;
            chart.setMaximumViewport(viewport);
            // Both viewports are set because the maximum bounds zooming and scrolling, while the
            // current one is what gets drawn.
            chart.setCurrentViewport(viewport);
        }
    }
}
