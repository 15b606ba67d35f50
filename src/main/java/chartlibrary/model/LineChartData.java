package chartlibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a line chart, drawn by hellocharts.
 */
public class LineChartData extends lecho.lib.hellocharts.model.LineChartData {

    public LineChartData(List<Line> lines) {
        super(new ArrayList<lecho.lib.hellocharts.model.Line>(lines));
    }
}
