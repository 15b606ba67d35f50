/*
 * Remembers a vertical range from setupViewport and reapplies it through LineChartView.applyRange
 * each time column data is set, so the range survives hellocharts' recalculation.
 */
package chartlibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Viewport;

/**
 * hellocharts' column chart with a fixed vertical range that every new data set keeps.
 */
public class ColumnChartView extends lecho.lib.hellocharts.view.ColumnChartView {

    private Viewport fixedRange = null;

    public ColumnChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fixes the vertical range to bottom..top; the horizontal range follows the data.
     */
    public void setupViewport(boolean zoomEnabled, boolean valueSelectionEnabled, float top, float bottom) {
        setZoomEnabled(zoomEnabled);
        setValueSelectionEnabled(valueSelectionEnabled);
        // Only top and bottom are used later; the zero left and right give way to the data's own
        // horizontal extent. Call this before setting data, because with fixedRange still null the
        // first data set keeps the computed range.
        fixedRange = new Viewport(0, top, 0, bottom);
    }

    @Override
    public void setColumnChartData(ColumnChartData data) {
        super.setColumnChartData(data);
        LineChartView.applyRange(this, fixedRange);
    }
}
