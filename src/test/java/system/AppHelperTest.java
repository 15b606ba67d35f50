/*
 * Checks two AppHelper preference rules against the Robolectric application context: the return
 * code of setPrefInt, and list lookups that stay inside their resource arrays.
 */
package system;

import android.content.Context;

import com.microcadsystems.serge.jammerdetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setPrefIntTellsAbsentUnchangedAndReplaced() {
        // setPrefInt returns 1 for an absent key, 0 for the same value and 2 for a replaced value,
        // and the stored value follows.
        assertEquals(1, AppHelper.setPrefInt(context, "SOUND_TYPE", 1));
        assertEquals(0, AppHelper.setPrefInt(context, "SOUND_TYPE", 1));
        assertEquals(2, AppHelper.setPrefInt(context, "SOUND_TYPE", 2));
        assertEquals(2, AppHelper.getIntPreference(context, "SOUND_TYPE"));
    }

    @Test
    public void listSettingsStayInsideTheirArrays() {
        // With nothing stored, the index falls back to 1, and the integer array yields 500 rather
        // than the fallback 7.
        assertEquals(1, AppHelper.getPrefIndex(context, "FOREGROUND2_SPEED", R.array.foreground2_speed, 1));
        assertEquals(500, AppHelper.getArrayPreference(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 7));

        // A stored 9 lies past the array's end: the index comes back as 3, and the value lookup
        // returns the fallback 7.
        AppHelper.putIntPreference(context, "FOREGROUND2_SPEED", 9);
        assertEquals(3, AppHelper.getPrefIndex(context, "FOREGROUND2_SPEED", R.array.foreground2_speed, 1));
        assertEquals(7, AppHelper.getArrayPreference(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 7));
    }
}
