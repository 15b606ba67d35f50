/*
 * Watches the phone's cellular service state and signal strength from a started service, and turns
 * changes into alarm flags, notifications, vibration and sound. onStartCommand picks foreground or
 * background mode and calls startMonitoring, which registers the StateListener once and restarts a
 * TickTimer whose onTick calls readCellInfo. readCellInfo samples registered cells and
 * re-registers the listener for service-state events, plus signal-strength events when no dBm was
 * found. The listener's onServiceStateChanged fills alarmFlags and serviceFlags, applies the
 * ALARM_DELAY hold-off, broadcasts MainActivity.DATA_READY and calls updateAlarmState. Results are
 * kept in public static fields, and in background mode an AlarmHelper alarm and timed wake locks
 * keep evaluations coming after stopMonitoring.
 */
package service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.microcadsystems.serge.jammerdetector.R;

import java.util.Calendar;
import java.util.List;

import system.AlarmHelper;
import system.AppHelper;
import system.EventLogger;
import system.TickTimer;

public class HeavyService extends Service {

    /**
     * Kind of the latest alarm as chosen in updateAlarmState: 0 for none, otherwise 1, 6, 2 or 3
     * depending on which bit group of alarmFlags is set, with the last matching group winning.
     */
    public static int alarmType = 0;

    /**
     * Counts each onTick of the timer; here it is only read for logging.
     */
    public static int tickCount = 0;

    /**
     * Interval handed to each new TickTimer. onStartCommand sets it from FOREGROUND2_SPEED or
     * BACKGROUND_SPEED, and it is compared with 240000 to choose the wake-lock length and whether
     * a background pass ends with stopMonitoring.
     */
    public static int timerIntervalMs = 1000;

    /**
     * Bits that raise an alarm. onServiceStateChanged clears it, then sets 64 (out of service),
     * 128 (emergency only) or 256 (other states) when the OUT_OF_SERVICE preference is not
     * positive.
     */
    public static int alarmFlags = 0;
    /**
     * Status bits that raise no alarm: 1 power off, 2 in service, 4 SIM not ready (set by
     * readCellInfo), and 64, 128 or 256 for the same states as alarmFlags when OUT_OF_SERVICE is
     * positive.
     */
    public static int serviceFlags = 0;

    /**
     * Radio kind of the last registered cell seen by readCellInfo: 1 GSM, 2 CDMA, 3 WCDMA, 4 LTE,
     * and 0 when no cell was found or the scan was skipped.
     */
    public static int networkType = 0;
    /**
     * Latest reading: either a cell dBm from readCellInfo, or from onSignalStrengthsChanged the
     * GSM ASU value or a negative EVDO or CDMA dBm; 0 when nothing was available.
     */
    public static int signalStrength = 0;
    public static int spareValue = 0;
    public static boolean startStopMode = true;
    /**
     * Application context, set in onCreate and used for every preference, broadcast and
     * system-service call.
     */
    private Context context;
    private final String logTag = "HEAVY_SERVICE";
    private TelephonyManager telephonyManager;
    /**
     * Created once and kept across stop and start, so every telephonyManager.listen call addresses
     * the same registration.
     */
    private StateListener stateListener;
    final int alarmNotificationId = 34512;
    /**
     * Id passed to startForeground; cancelNotifications also cancels it on shutdown and when
     * monitoring stops in foreground mode.
     */
    final int foregroundNotificationId = 65123;
    private final int iRetryCount = 10;
    private final int reservedValue = 4;
    final int tickIntervalMs = 1000;
    final byte magicByte1 = 0x43;
    final byte magicByte2 = (byte) 0xD0;
    final byte magicByte3 = (byte) 0xC2;
    final byte magicByte4 = 0x73;
    /**
     * Non-null only while the timer runs; readCellInfo does nothing while it is null.
     */
    private TickTimer tickTimer = null;
    /**
     * Most recent lock from acquireWakeLock; releaseWakeLock can only reach this one.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * True between startMonitoring and stopMonitoring. It decides which actions onStartCommand
     * accepts and, together with backgroundMode, whether the listener reacts.
     */
    private boolean running = false;
    private int scratchA = 0;
    private int scratchB = 0;
    private int scratchC = 0;
    private boolean spareFlag = false;
    /**
     * Cleared by ACTION_VIBRATION_OFF to mute vibration and sound; updateAlarmState sets it again
     * on the first evaluation without an alarm.
     */
    private boolean alertActive = true;
    /**
     * True for background runs. It makes stopMonitoring keep the telephony listener and the
     * restart alarm, and it makes readCellInfo skip the cell scan.
     */
    private boolean backgroundMode = false;
    private byte[] audioBuffer = new byte[1000];

    private final BroadcastReceiver audioDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("HeavyService.AUDIO_DATA_READY")) {
            }
        }
    };

    /**
     * Runs the evaluation on each service-state event and records signal strength when
     * readCellInfo asks for those events.
     */
    private class StateListener extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // In background mode the listener stays registered after stopMonitoring, so events
            // still arrive; this check lets them through there but drops them in a stopped
            // foreground service.
            if (backgroundMode || running) {
                // Both flag sets start empty, so each event describes only the current state.
                alarmFlags = 0;
                serviceFlags = 0;
                switch (serviceState.getState()) {
                    case ServiceState.STATE_IN_SERVICE:
                        serviceFlags |= 2;

                        // Reaching service resets the OUT_OF_SERVICE preference, so the next loss
                        // of service is recorded in alarmFlags again.
                        AppHelper.putIntPreference(context, "OUT_OF_SERVICE", 0);
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        // A positive OUT_OF_SERVICE preference records the state in serviceFlags
                        // instead, so no alarm is raised for it.
                        if (AppHelper.getIntPreference(context, "OUT_OF_SERVICE") > 0) {
                            serviceFlags |= 64;
                        } else {
                            alarmFlags |= 64;
                        }
                        break;
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        if (AppHelper.getIntPreference(context, "OUT_OF_SERVICE") > 0) {
                            serviceFlags |= 128;
                        } else {
                            alarmFlags |= 128;
                        }
                        break;
                    case ServiceState.STATE_POWER_OFF:
                        // Radio off is only a status bit and never raises an alarm.
                        serviceFlags |= 1;
                    break;
                    default:
                        if (AppHelper.getIntPreference(context, "OUT_OF_SERVICE") > 0) {
                            serviceFlags |= 256;
                        } else {
                            alarmFlags |= 256;
                        }
                        break;
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // ALARM_DELAY hold-off. The first alarm stamps ALARM_DELAY_TIME with the current
                // second and is suppressed. Later alarms are suppressed until more than the
                // allowed seconds have passed, and any alarm-free event resets the stamp to 0.
                // With an allowed value of 30, alarms at seconds 1000 and 1020 are suppressed
                // (stamp 1000, elapsed 20), and one at 1031 fires (elapsed 31).
                if (sharedPreferences.getInt("ALARM_DELAY", 0) > 0) {
                    if (alarmFlags > 0) {
                        long timeInStartSeconds = Calendar.getInstance().getTimeInMillis()/1000;
                        long timeInAlarmSeconds = sharedPreferences.getLong("ALARM_DELAY_TIME", 0);
                        if (timeInAlarmSeconds > 0) {
                            long elapsedSeconds = timeInStartSeconds - timeInAlarmSeconds;
                            int allowedElapsedSeconds = AppHelper.getArrayPreference(context, "ALARM_DELAY", R.array.integer_alarm_delay, 0);
                            if (elapsedSeconds <= allowedElapsedSeconds) {
                                alarmFlags = 0;
                            }
                        } else {
                            alarmFlags = 0;
                            AppHelper.putLongPreference(context, "ALARM_DELAY_TIME", timeInStartSeconds);
                        }
                    } else {
                        AppHelper.putLongPreference(context, "ALARM_DELAY_TIME", 0L);
                    }
                }

                // Announces the freshly set static flags before updateAlarmState alerts on them
                // and possibly stops monitoring.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_READY"));
                updateAlarmState();
                super.onServiceStateChanged(serviceState);
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Stays 0 when neither EVDO nor CDMA reports a negative dBm.
            int iStrength = 0;
            if (signalStrength.isGsm()) {
                // Android reports this in ASU (0 to 31, 99 for unknown), not dBm, so the unit of
                // the stored value depends on the network.
                iStrength = signalStrength.getGsmSignalStrength();
            } else {
                Log.i(logTag, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++CDMA");
                if (signalStrength.getEvdoDbm() < 0) {
                    iStrength = signalStrength.getEvdoDbm();
                } else if (signalStrength.getCdmaDbm() < 0) {
                    iStrength = signalStrength.getCdmaDbm();
                }
            }
            HeavyService.signalStrength = iStrength;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(logTag, "The new HeavyService was Created");
        // Every later call uses this context, and Android runs onCreate before onStartCommand, so
        // the context is set before its first use.
        context = getApplicationContext();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "HeavyService Destroyed: bRunning - " + running);
        stopMonitoring();
        // stopMonitoring keeps the telephony listener in background mode, so it is dropped here.
        if (telephonyManager != null) {
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, is the plain foreground start. This also covers
        // a restart by the system after START_STICKY.
        if (intent != null && intent.getAction() != null) {
            String strAction = intent.getAction();
            // Background start is accepted whether or not monitoring is running. The timed wake
            // lock is taken first, so the CPU stays up while startMonitoring schedules the restart
            // alarm.
            if (strAction.equals("ACTION_START_SERVICE_BACKGROUND")) {
                Log.i(logTag, "ACTION_START_SERVICE_BACKGROUND");
                backgroundMode = true;
                timerIntervalMs = AppHelper.getArrayPreference(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
                acquireWakeLock(timerIntervalMs);
                startMonitoring();
            } else if (running) {
                switch (strAction) {
                    case "ACTION_BACKGROUND_ON":
                        Log.i(logTag, "ACTION_BACKGROUND_ON");
                        // Only shows the foreground notification; backgroundMode is left unchanged
                        // here.
                        showNotification(1, context.getString(R.string.text_jammer_foreground));
                        break;
                    case "ACTION_BACKGROUND_OFF":
                        Log.i(logTag, "ACTION_BACKGROUND_OFF");
                        backgroundMode = false;
                        // The true argument also removes the foreground notification.
                        stopForeground(true);
                        break;
                    case "ACTION_VIBRATION_OFF":
                        Log.i(logTag, "ACTION_VIBRATION_OFF");
                        alertActive = false;
                        break;
                    case "ACTION_NOTIFICATION_CLEAR":
                        Log.i(logTag, "ACTION_NOTOFICATION_CLEAR");
                        // The 0 service id skips that cancel, so the foreground notification
                        // stays.
                        cancelNotifications(alarmNotificationId, 0);
                        break;
                    case "ACTION_RESTART_TIMER_FOREGROUND":
                        backgroundMode = false;
                        timerIntervalMs = AppHelper.getArrayPreference(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
                        // The running TickTimer received the old interval when it was built;
                        // dropping it first makes setTimerEnabled(true) build a new one with the
                        // new value.
                        setTimerEnabled(false);
                        setTimerEnabled(true);
                        Log.i(logTag, "ACTION_RESTART_TIMER_FOREGROUND: " + timerIntervalMs);
                        break;
                    case "ACTION_RESTART_TIMER_BACKGROUND":
                        backgroundMode = true;
                        timerIntervalMs = AppHelper.getArrayPreference(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
                        int iTempInterval = timerIntervalMs;
                        acquireWakeLock(timerIntervalMs);
                        // The restart alarm never fires sooner than 240000 ms. A BACKGROUND_SPEED
                        // of 10000 gives an alarm of 1800000 while the timer still ticks every
                        // 10000, whereas 300000 is used as it is.
                        if (iTempInterval < 240000) {
                            iTempInterval = 1800000;
                        }
                        AlarmHelper.setAlarm(context, iTempInterval);
                        setTimerEnabled(false);
                        setTimerEnabled(true);
                        Log.i(logTag, "ACTION_RESTART_TIMER_BACKGROUND: " + timerIntervalMs);
                        break;
                    case "ACTION_RESTART_AUDIO":
                        Log.i(logTag, "ACTION_RESTART_AUDIO");
                        Log.i(logTag, "ACTION_RESTART_AUDIO: ");
                        restartAudio();
                        break;
                    case "ACTION_RESTART":
                        Log.i(logTag, "ACTION_RESTART");
                        startMonitoring();
                        break;
                    case "ACTION_STOP_SERVICE":
                        Log.i(logTag, "ACTION_STOP_SERVICE");
                        shutdownService();
                        break;
                }
            } else if (strAction.equals("ACTION_STOP_SERVICE")) {
                // Between background evaluations the service is not running, but exit must still
                // cancel the alarm that would start it again.
                shutdownService();
            } else {
                Log.i(logTag, "stopSelf ACTION: " + strAction);
                stopSelf();
            }
        } else {
            backgroundMode = false;
            timerIntervalMs = AppHelper.getArrayPreference(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
            Log.i(logTag, "START_FOREGROUND: " + timerIntervalMs);
            startMonitoring();
        }
        // START_STICKY asks Android to recreate the service after it is killed, delivering a null
        // intent that the last branch treats as a foreground start.
        return START_STICKY;
    }

    /**
     * When notificationType > 0, this is the foreground notification with an exit action that sends
     * ACTION_STOP_SERVICE. Otherwise it is the alarm notification with vibration-off and clear
     * actions. The alarm notification is posted under alarmNotificationId, so a repeated alarm
     * replaces the previous one.
     */
    private void showNotification(int notificationType, String message) {
        // Tapping the body of either notification opens the app's launch activity.
        Intent intentMain = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intentMain, 0);
        PendingIntent pendingIntent = null;
        PendingIntent pendingIntentClear = null;
        String iconName;
        if (notificationType > 0) {
            // All the service intents here use request code 0 but differ in action, so they remain
            // separate PendingIntents.
            pendingIntent = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction("ACTION_STOP_SERVICE"), 0);
            iconName = "ic_launcher";
        } else {
            pendingIntent = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction("ACTION_VIBRATION_OFF"), 0);
            pendingIntentClear = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction("ACTION_NOTIFICATION_CLEAR"), 0);

            iconName = "ic_alarm";
        }
        // The icon is looked up by name among mipmap resources, so the notification type selects
        // the launcher or the alarm icon.
        int iResourceId = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());

        // Decoded at full size, then scaled to 128x128 for the large icon below.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), iResourceId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(iResourceId)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setAutoCancel(true)
                .setContentText(message)
                .setContentIntent(pendingIntentMain);

        if (notificationType > 0) {
            builder.setContentTitle(AppHelper.getAppTitle(this));
            if (pendingIntent != null) {
                builder.addAction(android.R.drawable.ic_dialog_alert, context.getString(R.string.text_jammer_exit), pendingIntent);
            }
            // Posts this notification under foregroundNotificationId and makes the service a
            // foreground service.
            startForeground(foregroundNotificationId, builder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (pendingIntent != null) {
                    builder.addAction(android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_vibration_off), pendingIntent);
                }

                if (pendingIntentClear != null) {
                    builder.addAction(android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_notification_clear), pendingIntentClear);
                }
                notificationManager.notify(alarmNotificationId, builder.build());
            }
        }
    }

    /**
     * Cancels each id that is positive; a 0 argument leaves that notification alone.
     */
    private void cancelNotifications(int moduleNotificationNumber, int serviceNotificationNumber) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (moduleNotificationNumber > 0) {
                notificationManager.cancel(moduleNotificationNumber);
            }
            if (serviceNotificationNumber > 0) {
                notificationManager.cancel(serviceNotificationNumber);
            }
        }
    }

    /**
     * Acts only while running, so repeated calls, such as from updateAlarmState and then
     * onDestroy, do nothing extra.
     */
    private void stopMonitoring() {
        if (running) {
            running = false;
            // Unregistered exactly when startMonitoring registered it, because both sides are
            // gated by the same running flag.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(audioDataReceiver);
            if (tickTimer != null) {
                tickTimer.cancel();
                tickTimer = null;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // In background mode the restart alarm, the notifications and the telephony listener
            // stay in place, so the next alarm and later service-state events still lead to an
            // evaluation.
            if (!backgroundMode) {
                AlarmHelper.cancelAlarm(context);
                cancelNotifications(alarmNotificationId, foregroundNotificationId);
                Log.i(logTag, "PhoneStateListener.LISTEN_NONE");
                telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
            }
            // Releases only the last wake lock. The timer is already cancelled at this point, so
            // no tick will take a new one.
            releaseWakeLock();
            int iDebug = sharedPreferences.getInt("DEBUG_MODE", 0);
            if (iDebug > 0) {
                AppHelper.showDebugMessage(context, AppHelper.debugMessages[2]);
            }
        }
    }

    /**
     * Can be called while already running, for example by ACTION_RESTART or a repeated background
     * start. The alarm and timer steps run on every call; the registration block runs only on the
     * first call after a stop.
     */
    private void startMonitoring() {
        Log.i(logTag, "START_SERVICE: bRunning - " + running);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Background runs schedule the AlarmHelper alarm that restarts monitoring after
        // updateAlarmState has stopped it; foreground runs cancel that alarm.
        if (backgroundMode) {
            int iInterval = AppHelper.getArrayPreference(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
            acquireWakeLock(iInterval);
            // Same floor as in ACTION_RESTART_TIMER_BACKGROUND: an interval below 240000 ms
            // schedules the alarm at 1800000 ms instead.
            if (iInterval < 240000) {
                iInterval = 1800000;
            }
            AlarmHelper.setAlarm(context, iInterval);
        } else {
            AlarmHelper.cancelAlarm(context);
        }

        if (!running) {
            running = true;

            LocalBroadcastManager.getInstance(context).registerReceiver(audioDataReceiver, new IntentFilter("HeavyService.AUDIO_DATA_READY"));
            // The foreground notification appears only when the BACKGROUND preference is positive.
            if (sharedPreferences.getInt("BACKGROUND", 0) > 0) {
                showNotification(1, context.getString(R.string.text_jammer_foreground));
            }

            // readCellInfo and stopMonitoring use telephonyManager and stateListener, so they rely
            // on this block having run at least once. The listener is made only once, because
            // background mode keeps it registered and a second one would hear each event again.
            if (stateListener == null) {
                stateListener = new StateListener();
            }
            telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            restartAudio();
        }
        // Restarted on every call, so a changed timerIntervalMs takes effect.
        setTimerEnabled(false);
        setTimerEnabled(true);
    }

    private void restartAudio() {
    }

    /**
     * Runs on each tick. In foreground mode it samples registered cells for network type and dBm,
     * then sets the listener's event mask according to whether a dBm was found.
     */
    private void readCellInfo() {
        // Skipped once the timer has been cancelled and cleared.
        if (tickTimer != null) {
            int iSignalStrength = 0;

            // Reset on each tick, so it stays 0 in background mode and when no registered cell is
            // found.
            networkType = 0;
            // getAllCellInfo needs API 17 and the coarse location permission; background ticks
            // skip the scan entirely.
            if (!backgroundMode && Build.VERSION.SDK_INT >= 17) {
                if (AppHelper.hasPermissions(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0)) {
                    List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();

                    if (cellInfo != null) {
                        // Each registered cell overwrites the result, so the last one in the list
                        // wins.
                        for (int i = 0; i < cellInfo.size(); ++i) {
                            if (cellInfo.get(i).isRegistered()) {
                                if (cellInfo.get(i) instanceof CellInfoWcdma) {
                                    // WCDMA cell signal readings need API 18; on API 17 such a
                                    // cell changes nothing.
                                    if (Build.VERSION.SDK_INT >= 18) {
                                        iSignalStrength = ((CellInfoWcdma) cellInfo.get(i)).getCellSignalStrength().getDbm();
                                        networkType = 3;
                                    }
                                } else if (cellInfo.get(i) instanceof CellInfoCdma) {
                                    iSignalStrength = ((CellInfoCdma) cellInfo.get(i)).getCellSignalStrength().getDbm();
                                    networkType = 2;
                                } else if (cellInfo.get(i) instanceof CellInfoGsm) {
                                    // No dBm is read for GSM, so a GSM-only result leaves
                                    // iSignalStrength at 0, and the listener is then asked for
                                    // signal-strength events below.
                                    networkType = 1;
                                } else if (cellInfo.get(i) instanceof CellInfoLte) {
                                    iSignalStrength = ((CellInfoLte) cellInfo.get(i)).getCellSignalStrength().getDbm();
                                    networkType = 4;
                                }
                            }
                        }
                    }
                }
            }

            try {
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    // With a dBm in hand, or in background mode, signal-strength events are not
                    // needed; otherwise onSignalStrengthsChanged supplies the value. Calling
                    // listen again with the same listener replaces its event mask.
                    if (backgroundMode || iSignalStrength != 0) {
                        telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
                        // In background mode this stores 0, since the scan was skipped.
                        HeavyService.signalStrength = iSignalStrength;
                    } else {
                        telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
                    }
                } else {
                    // Without a ready SIM, the status becomes 4 alone and receivers are told at
                    // once.
                    serviceFlags = 4;
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_READY"));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Full exit in either mode. It drops the foreground state, the restart alarm and both
     * notifications, asks the activity to close, then stops the service, whose onDestroy
     * unregisters the listener.
     */
    private void shutdownService() {
        stopForeground(true);
        AlarmHelper.cancelAlarm(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.FINISH_ACTIVITY"));
        cancelNotifications(alarmNotificationId, foregroundNotificationId);
        stopSelf();
    }

    /**
     * The parameter shadows the field running, so this method only starts or stops the timer and
     * never changes the service state. Starting reuses an existing timer, so callers pass false
     * first to get a new one.
     */
    private void setTimerEnabled(boolean running) {
        if (running) {
            if (tickTimer == null) {
                // Built with the timerIntervalMs that is current at this moment.
                tickTimer = new TickTimer(timerIntervalMs, 1000) {

                    @Override
                    public void onTick() {
                        ++tickCount;
                        Log.i(logTag, "iCntTick: " + tickCount + " bStartStopMode: " + startStopMode);
                        // Each tick samples cells and refreshes the listener registration. In
                        // background mode it also renews the timed wake lock so the CPU stays up
                        // until the next tick.
                        readCellInfo();
                        int iDebug = AppHelper.getIntPreference(context, "DEBUG_MODE");
                        if (iDebug > 0 && backgroundMode) {
                            AppHelper.showDebugMessage(context, AppHelper.debugMessages[3]);

                        }
                        if (backgroundMode) {
                            acquireWakeLock(timerIntervalMs);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }

                };
            }
            tickTimer.start();
        } else {
            if (tickTimer != null) {
                tickTimer.cancel();
                tickTimer = null;
            }
        }
    }

    private void acquireWakeLock(long iInterval) {
        // short intervals keep the CPU awake longer between ticks
        long lDelay = 10000;
        // Example: an interval of 10000 is below 240000 and gets a 240000 ms lock, while 300000
        // keeps the 10000 ms default.
        if (iInterval < 240000) {
            lDelay = 240000;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Each call makes a new lock object and overwrites wakeLock, so only the latest lock
            // can be released; the timeout ends each lock on its own.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(lDelay);
                int iDebug = AppHelper.getIntPreference(context, "DEBUG_MODE");
                if (iDebug > 0) {
                    AppHelper.showDebugMessage(context, AppHelper.debugMessages[4]);
                }
            }
        }
    }

    private void releaseWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The last lock taken is the one to release; earlier timed ones expire on their own.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                int iDebug = AppHelper.getIntPreference(context, "DEBUG_MODE");
                if (iDebug > 0) {
                    AppHelper.showDebugMessage(context, AppHelper.debugMessages[5]);
                }
            }
        }
    }

    /**
     * Turns alarmFlags into alarmType and a message, then alerts by notification, vibration and
     * sound as the preferences allow. It also logs the event and ends a long-interval background
     * pass.
     */
    private void updateAlarmState() {
        String strMessage = "";
        alarmType = 0;
        // Bit groups 15, 16, 32 and 448 (64, 128 and 256) are checked in order. Later groups
        // overwrite alarmType while their texts are appended. This file sets only the 448 bits,
        // which give alarmType 3.
        if ((alarmFlags & 15) > 0) {
            strMessage = context.getString(R.string.text_jammer_rf_detector) + " - " + context.getString(R.string.text_jammer_alarm);
            alarmType = 1;
        }
        if ((alarmFlags & 16) > 0) {
            strMessage += context.getString(R.string.text_jammer_us_detector) + " - " + context.getString(R.string.text_jammer_alarm);
            alarmType = 6;
        }
        if ((alarmFlags & 32) > 0) {
            strMessage += context.getString(R.string.text_jammer_lost_connection) + " - " + context.getString(R.string.text_jammer_alarm);
            alarmType = 2;
        }
        if ((alarmFlags & 448) > 0) {
            strMessage += context.getString(R.string.text_jammer_alarm);
            alarmType = 3;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Any positive value counts as an alarm, including bits outside the four groups.
        if (alarmFlags > 0) {
            Log.i(logTag, "iAlarm: " + alarmFlags);
            if (sharedPreferences.getInt("BACKGROUND", 0) > 0) {
                showNotification(0, strMessage);
            }

            // Three 100 ms pulses separated by 100 ms sleeps, which block the calling thread for
            // about 200 ms.
            if (sharedPreferences.getInt("VIBRATION", 0) != 0) {
                if (alertActive) {
                    AppHelper.vibrate(context, 100);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AppHelper.vibrate(context, 100);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AppHelper.vibrate(context, 100);
                }
            }
            if (sharedPreferences.getInt("SOUND", 0) != 0) {
                if (alertActive) {
                    AppHelper.playSound(context);
                }
            }

        } else {
            // After a muted alarm, the first alarm-free evaluation clears the alarm notification
            // and unmutes alerts for the next alarm.
            if (!alertActive) {
                cancelNotifications(alarmNotificationId, 0);
            }
            alertActive = true;
        }
        if (sharedPreferences.getInt("EVENT_LOG", 0) > 0) {
            EventLogger.logEvent(context, 0);
        }
        // With a background interval of at least 240000 ms, each pass is one-shot: monitoring
        // stops here and the AlarmHelper alarm starts it again. Shorter intervals keep the timer
        // running.
        if (backgroundMode && timerIntervalMs >= 240000) {
            stopMonitoring();
        }
    }

}
