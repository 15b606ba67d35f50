package chartlibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a column chart, drawn by hellocharts.
 */
public class ColumnChartData extends lecho.lib.hellocharts.model.ColumnChartData {

    public ColumnChartData(List<Column> columns) {
        super(new ArrayList<lecho.lib.hellocharts.model.Column>(columns));
    }
}
