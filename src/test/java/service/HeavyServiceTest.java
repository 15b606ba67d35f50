/*
 * Drives the whole app under Robolectric through the AppHost harness and checks how HeavyService
 * reacts. AppHost launches the activity, advances simulated time, injects telephony states and
 * delivers intents. The tests then read HeavyService's static fields, the status label, posted
 * notifications, tones, vibration and scheduled alarms. Settings are written before launch() so
 * the service sees them on its first tick. The static fields are read right after the event that
 * should change them.
 */
package service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.microcadsystems.serge.jammerdetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

import app.AppHost;
import system.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeavyServiceTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own host and the shared
     * preferences of that host's application.
     */
    private final AppHost host = new AppHost();
    /**
     * Used to seed settings before launch and to read back timestamps that the service stores,
     * such as ALARM_DELAY_TIME.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.application);
    /**
     * Records posted notifications, so a test can fetch the alarm notification by id 34512 and see
     * null once it is cancelled.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Launches the app and lets the first tick register the telephony listener. */
    private void launch() {
        host.launch();
        host.run(1500);
    }

    /**
     * Reads the status label of the current activity, which shows the text for the last service
     * state.
     */
    private String statusText() {
        return ((TextView) host.activity.get().findViewById(R.id.textViewAlarmUS)).getText().toString();
    }

    @Test
    public void serviceStateEventsSetFlagsAndReachTheDetector() {
        // An in-service event is expected to give flag value 2, and power-off gives 1.
        launch();
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        assertEquals(2, HeavyService.serviceFlags);
        assertEquals("In service", statusText());
        host.setServiceState(ServiceState.STATE_POWER_OFF);
        assertEquals(1, HeavyService.serviceFlags);

        // With OUT_OF_SERVICE set to 1, emergency-only gives flag 128 but still leaves alarmFlags
        // at 0.
        AppHelper.putIntPreference(host.application, "OUT_OF_SERVICE", 1);
        host.setServiceState(ServiceState.STATE_EMERGENCY_ONLY);
        assertEquals(128, HeavyService.serviceFlags);
        assertEquals(0, HeavyService.alarmFlags);
        assertEquals("Emergency calls only", statusText());
    }

    @Test
    public void lostServiceRaisesAlarmUntilSilenced() {
        // BACKGROUND, SOUND and SOUND_TYPE are stored before launch so that the first lost-service
        // alarm uses them: alarm type 3, a 100 ms vibration and a recorded tone.
        preferences.edit().putInt("BACKGROUND", 1).putInt("SOUND", 1).putInt("SOUND_TYPE", 1).apply();
        launch();
        host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(3, HeavyService.alarmType);
        assertEquals(100, shadowOf(host.application.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(28, ShadowToneGenerator.getPlayedTones().get(0).type());
        // 34512 is the id the alarm notification is posted under, and its first action is the
        // vibration switch.
        Notification alarm = notifications.getNotification(34512);
        assertEquals("Vibration off", alarm.actions[0].title.toString());

        // Cleared so the emptiness check below sees only tones played after ACTION_VIBRATION_OFF.
        ShadowToneGenerator.reset();
        host.send("ACTION_VIBRATION_OFF");
        // After silencing, a further emergency-only event keeps alarm type 3 but plays no tone.
        // Going back in service removes the notification.
        host.setServiceState(ServiceState.STATE_EMERGENCY_ONLY);
        assertEquals(3, HeavyService.alarmType);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        assertNull(notifications.getNotification(34512));
    }

    @Test
    public void alarmDelaySuppressesAlarmsUntilItPasses() {
        // With ALARM_DELAY at 2, a lost-service event only stores ALARM_DELAY_TIME, and repeats
        // stay silent while that stamp holds.
        AppHelper.putIntPreference(host.application, "ALARM_DELAY", 2);
        launch();
        host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(0, HeavyService.alarmFlags);
        long stamp = preferences.getLong("ALARM_DELAY_TIME", 0);
        assertTrue(stamp > 0);
        host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(0, HeavyService.alarmFlags);

        // Moving the stored stamp 11 earlier makes the delay count as passed, so the next event
        // raises alarmFlags 64. Returning to service resets the stamp to 0.
        preferences.edit().putLong("ALARM_DELAY_TIME", stamp - 11).apply();
        host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(64, HeavyService.alarmFlags);
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        assertEquals(0, preferences.getLong("ALARM_DELAY_TIME", -1));
    }

    @Test
    public void signalIsReadFromCellInfoOrSignalStrengths() {
        // Coarse location is granted before launch, ahead of the cell-info read on the first tick.
        shadowOf(host.application).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-85).build()).build();
        host.telephony.setAllCellInfo(Collections.singletonList(lte));
        launch();
        // A registered LTE cell gives networkType 4 and passes its RSRP of -85 through unchanged.
        assertEquals(4, HeavyService.networkType);
        assertEquals(-85, HeavyService.signalStrength);

        // Once cell info is empty and a tick has run, the signal-strength callback is used
        // instead. There, GSM RSSI -85 becomes 14 with networkType 0.
        host.telephony.setAllCellInfo(Collections.<CellInfo>emptyList());
        host.run(1000);
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build();
        host.telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(gsm)).build());
        assertEquals(0, HeavyService.networkType);
        assertEquals(14, HeavyService.signalStrength);

        // An absent SIM, seen on the next tick, gives flag 4 and the "No SIM card" label.
        host.telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        host.run(1000);
        assertEquals(4, HeavyService.serviceFlags);
        assertEquals("No SIM card", statusText());
    }

    @Test
    public void backgroundModeRunsOnTheAlarm() throws Exception {
        // The state is set before launch so the service starts out in service.
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        launch();
        // Each click flips BACKGROUND and deliver() runs the intents it sends. The first click
        // starts the foreground notification with an Exit action, the second stops it, and the
        // third turns background mode back on.
        host.activity.get().findViewById(R.id.checkBackground).performClick();
        host.deliver();
        assertEquals(1, AppHelper.getIntPreference(host.application, "BACKGROUND"));
        Notification foreground = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals("Exit", foreground.actions[0].title.toString());
        host.activity.get().findViewById(R.id.checkBackground).performClick();
        host.deliver();
        assertTrue(shadowOf(host.service()).isForegroundStopped());
        host.activity.get().findViewById(R.id.checkBackground).performClick();
        host.deliver();

        ((Spinner) host.activity.get().findViewById(R.id.spinnerBackgroundSpeed)).setSelection(6);
        host.activity.pause().stop();
        host.deliver();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(host.application.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(240000, alarm.interval);
        assertEquals("ACTION_START_SERVICE_BACKGROUND", shadowOf(alarm.operation).getSavedIntent().getAction());

        // No tick is expected within the next 60000 ms. After 180000 ms more, 245000 ms in all,
        // the 240000 ms alarm has fired once, giving exactly one tick.
        host.run(5000);
        int ticks = HeavyService.tickCount;
        host.run(60000);
        assertEquals("a 4 min interval stops after one evaluation", ticks, HeavyService.tickCount);
        host.run(180000);
        assertEquals(ticks + 1, HeavyService.tickCount);

        // Exit stops the service. Later lost-service events leave alarmFlags at 0, and the
        // repeating alarm does not bring the service back.
        shadowOf(host.service()).getLastForegroundNotification().actions[0].actionIntent.send();
        host.deliver();
        assertNull(host.service());
        host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals("an exited service hears no more events", 0, HeavyService.alarmFlags);
        host.run(240000);
        assertNull("nor comes back on the alarm", host.service());
    }

    @Test
    public void notificationActionsClearRestartAndStop() throws Exception {
        preferences.edit().putInt("BACKGROUND", 1).apply();
        launch();
        host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        // The alarm notification's second action clears it.
        notifications.getNotification(34512).actions[1].actionIntent.send();
        host.deliver();
        assertNull(notifications.getNotification(34512));

        // ACTION_RESTART is expected to produce one new tick within 1500 ms.
        host.send("ACTION_RESTART_AUDIO");
        host.send("ACTION_RESTART");
        int ticks = HeavyService.tickCount;
        host.run(1500);
        assertEquals(ticks + 1, HeavyService.tickCount);

        // After Exit, any action sent while the service is not running leaves it stopped.
        shadowOf(host.service()).getLastForegroundNotification().actions[0].actionIntent.send();
        host.deliver();
        assertNull(host.service());
        host.send("ACTION_NOTIFICATION_CLEAR");
        assertNull("an action while not running stops the service", host.service());
    }

    @Test
    public void debugModeShowsMonitoringMessages() {
        // With DEBUG_MODE on in background mode, stopping the activity and running 2000 ms should
        // show debug messages 2 to 5 as toasts. Each message doubles as the failure text, so a
        // missing toast is named.
        preferences.edit().putInt("DEBUG_MODE", 1).putInt("BACKGROUND", 1).apply();
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        launch();
        ((Spinner) host.activity.get().findViewById(R.id.spinnerBackgroundSpeed)).setSelection(6);
        host.activity.pause().stop();
        host.run(2000);
        for (int i = 2; i <= 5; i++) {
            assertTrue(AppHelper.debugMessages[i], ShadowToast.showedToast(AppHelper.debugMessages[i]));
        }
    }
}
