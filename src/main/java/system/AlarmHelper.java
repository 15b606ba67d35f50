/*
 * Schedules and cancels a single repeating elapsed-time alarm whose PendingIntent starts
 * HeavyService with the background start action. Both methods rebuild the same PendingIntent, so
 * cancelAlarm finds whatever setAlarm registered.
 */
package system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import service.HeavyService;

/**
 * The repeating alarm that wakes HeavyService in background mode with
 * ACTION_START_SERVICE_BACKGROUND.
 */
public class AlarmHelper {

    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, HeavyService.class).setAction("ACTION_START_SERVICE_BACKGROUND");
        // Request code 0, the same component and the same action make every call produce a
        // matching PendingIntent, which lets both cancel and replacement work.
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * First due after intervalMs, then every intervalMs. Setting it again replaces the alarm,
     * since the PendingIntent is the same.
     */
    public static void setAlarm(Context context, int intervalMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device.
            // With intervalMs 60000 the first start comes 60 s from now, then again every 60 s.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, intervalMs, getAlarmIntent(context));
        }
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(getAlarmIntent(context));
        }
    }
}
