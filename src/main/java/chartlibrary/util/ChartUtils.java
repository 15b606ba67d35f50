/*
 * Holds the fixed chart colours as ARGB ints, parsed once when the class loads. getColor wraps
 * ContextCompat.getColor so that a colour resource resolves the same way on every API level.
 */
package chartlibrary.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

/**
 * Chart colours, chosen to read on the tabs' light background.
 */
public class ChartUtils {

    public static final int COLOR_COLUMN = Color.parseColor("#1E88E5");
    public static final int COLOR_LINE = Color.parseColor("#E53935");
    public static final int COLOR_AXIS_X = Color.DKGRAY;
    public static final int COLOR_AXIS_Y = Color.DKGRAY;

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
