/*
 * Test host that wraps Robolectric. The constructor resets shared static state, and launch builds
 * and resumes MainActivity. deliver turns recorded startService calls into onStartCommand on one
 * service instance. run advances the main looper clock so that timers, handler posts and alarms
 * fire, delivering after each step. Tests must call deliver or run after anything that starts the
 * service, or the intent stays queued.
 */
package app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import service.HeavyService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the launcher: the launcher's start of MainActivity, one
 * HeavyService that every intent passed to startService reaches (Robolectric records them but
 * runs no service), due alarms, and the phone's telephony state.
 */
public class AppHost {

    public final Application application = RuntimeEnvironment.getApplication();
    public final ShadowTelephonyManager telephony = shadowOf(application.getSystemService(TelephonyManager.class));
    /**
     * Null until launch().
     */
    public ActivityController<MainActivity> activity;
    /** The action of each intent delivered to the service, in order. */
    public final List<String> actions = new ArrayList<>();
    private ServiceController<HeavyService> serviceController;
    /**
     * Counts up across service instances, so each onStartCommand gets a fresh id.
     */
    private int startId = 0;

    public AppHost() {
        // These statics outlive a single host, so each host starts the service data at zero.
        HeavyService.alarmFlags = HeavyService.serviceFlags = HeavyService.networkType = HeavyService.signalStrength = 0;
        // Lets due alarms fire as the looper clock advances.
        ShadowAlarmManager.setAutoSchedule(true);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    public AppHost launch() {
        // setup() runs create, start and resume, so onResume has already queued the first service
        // intent that deliver hands over.
        activity = Robolectric.buildActivity(MainActivity.class, application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())).setup();
        deliver();
        return this;
    }

    public HeavyService service() {
        return serviceController == null ? null : serviceController.get();
    }

    /**
     * Hands each started intent to the running HeavyService, creating one when none runs, and
     * destroys it once it stopped itself.
     */
    public void deliver() {
        Intent intent;
        // The loop polls again after each command, so intents the service starts while handling
        // one are delivered in the same call.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (serviceController == null) {
                serviceController = Robolectric.buildService(HeavyService.class).create();
            }
            actions.add(intent.getAction());
            serviceController.get().onStartCommand(intent, 0, ++startId);
            // A service that called stopSelf is destroyed and dropped, so the next intent creates
            // a new instance, as Android would.
            if (shadowOf(serviceController.get()).isStoppedBySelf()) {
                serviceController.destroy();
                serviceController = null;
            }
        }
    }

    public void send(String action) {
        application.startService(new Intent(application, HeavyService.class).setAction(action));
        deliver();
    }

    /**
     * Runs the main looper for the given time in 100 ms steps, delivering what it starts.
     */
    public void run(long ms) {
        // The first idle runs whatever is already due. The 100 ms steps make run(1500) fifteen
        // steps, so timers fire near their set times.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            deliver();
        }
    }

    public void setServiceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        telephony.setServiceState(serviceState);
        // run(0) then processes whatever the state change queued and delivers any intents it
        // started.
        run(0);
    }
}
