package chartlibrary.model;

import lecho.lib.hellocharts.model.SubcolumnValue;

/**
 * One value of a column, drawn by hellocharts.
 */
public class ColumnValue extends SubcolumnValue {

    public ColumnValue(float value, int color) {
        super(value, color);
    }

    @Override
    public ColumnValue setLabel(String label) {
        super.setLabel(label);
        return this;
    }
}
