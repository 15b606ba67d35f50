package chartlibrary.model;

/**
 * A point of a line chart, drawn by hellocharts.
 */
public class PointValue extends lecho.lib.hellocharts.model.PointValue {

    public PointValue(float x, float y) {
        super(x, y);
    }
}
