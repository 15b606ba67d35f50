package chartlibrary.model;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.SubcolumnValue;

/**
 * A column of a column chart, drawn by hellocharts.
 */
public class Column extends lecho.lib.hellocharts.model.Column {

    public Column(List<ColumnValue> values) {
        super(new ArrayList<SubcolumnValue>(values));
    }
}
