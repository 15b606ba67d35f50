package chartlibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of a line chart, drawn by hellocharts.
 */
public class Line extends lecho.lib.hellocharts.model.Line {

    public Line(List<PointValue> values) {
        super(new ArrayList<lecho.lib.hellocharts.model.PointValue>(values));
    }
}
