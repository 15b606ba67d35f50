/*
 * Turns the service flags held in HeavyService's static fields into one state text. It prepends a
 * timestamped line with that text and the signal strength to a log kept as one newline-joined
 * string. Each log number has its own entries key and last-state key, while EVENT_LOG_SIZE is a
 * single counter for all logs. showLog shows the stored string in a dialog.
 */
package system;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.microcadsystems.serge.jammerdetector.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import service.HeavyService;

/**
 * Event log of service-state changes. The entries live in the default SharedPreferences beside
 * EVENT_LOG_SIZE, newest first, so a reset of the settings clears both together.
 */
public class EventLogger {

    /**
     * Paired by index with serviceTexts.
     */
    private static final int[] serviceBits = {0x40, 0x100, 0x80, 4, 1, 2};
    private static final int[] serviceTexts = {R.string.text_jammer_out_of_service, R.string.text_jammer_out_of_service,
            R.string.text_jammer_emergency_only, R.string.text_jammer_no_sim_card, R.string.text_jammer_power_off,
            R.string.text_jammer_in_service};

    /**
     * The state text as the detector tab shows it: the alarm, else the last matching service bit.
     */
    private static String getStateText(Context context) {
        if (HeavyService.alarmFlags > 0) {
            return context.getString(R.string.text_jammer_alarm);
        }
        String state = "";
        // Every bit is tested and a later match overwrites an earlier one. With bits 4 and 2 both
        // set, the text for 2 wins because it comes last in the array. When nothing matches, the
        // empty string is kept.
        for (int i = 0; i < serviceBits.length; i++) {
            if ((HeavyService.serviceFlags & serviceBits[i]) > 0) {
                state = context.getString(serviceTexts[i]);
            }
        }
        return state;
    }

    /**
     * Adds an entry only when the state differs from the last one, since Android repeats the
     * current state each time the listener is registered.
     */
    public static void logEvent(Context context, int log) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String state = getStateText(context);
        // The previous state starts as null, so the first call always logs.
        if (state.equals(preferences.getString("EVENT_LOG_STATE" + log, null))) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String entry = time + "  " + state + "  " + HeavyService.signalStrength;
        String entries = preferences.getString("EVENT_LOG_ENTRIES" + log, "");
        // All four values go into one edit, so state, entries and count change together. The new
        // line goes in front, which gives newest first.
        preferences.edit()
                .putString("EVENT_LOG_STATE" + log, state)
                .putString("EVENT_LOG_ENTRIES" + log, entries.isEmpty() ? entry : entry + "\n" + entries)
                .putInt("EVENT_LOG_SIZE", preferences.getInt("EVENT_LOG_SIZE", 0) + 1)
                .apply();
    }

    public static void showLog(Context context, int log) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppHelper.showMessage(context, R.string.text_event_log, preferences.getString("EVENT_LOG_ENTRIES" + log, ""));
    }
}
