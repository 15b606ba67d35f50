/*
 * Runs as a JUnit test so that Robolectric can start the app. It launches through AppHost, waits
 * for the first timer tick, and sets the phone's signal and service state from system properties.
 * It then runs for the chosen number of seconds. Finally it reports the service statics, the
 * detector status and every option control, and saves a picture of the window.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.microcadsystems.serge.jammerdetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.FileOutputStream;
import java.util.Collections;

import service.HeavyService;

/**
 * The start command (README): launches the app as the home screen would, with AppHost doing
 * Android's part, the phone in -Dstate (in, out, emergency or off) with a GSM signal of -Dlevel
 * dBm, for -Dseconds more; then prints what the window shows and saves it to target/app-window.png.
 * Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost().launch();
        // Robolectric reports the signal only to listeners already registered: the first tick.
        host.run(1500);
        // -Dlevel defaults to -85 and sets the GSM RSSI of the single reported cell signal.
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(Integer.getInteger("level", -85)).build();
        host.telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(gsm)).build());
        String state = System.getProperty("state", "in");
        // Any -Dstate value other than out, emergency or off, including the default, selects in
        // service.
        host.setServiceState(state.equals("out") ? ServiceState.STATE_OUT_OF_SERVICE : state.equals("emergency")
                ? ServiceState.STATE_EMERGENCY_ONLY : state.equals("off") ? ServiceState.STATE_POWER_OFF : ServiceState.STATE_IN_SERVICE);
        // -Dseconds defaults to 5, which gives run(5000): fifty 100 ms steps.
        host.run(1000L * Integer.getInteger("seconds", 5));

        MainActivity activity = host.activity.get();
        System.out.println("Service running: " + (host.service() != null) + ", tick " + HeavyService.tickCount
                + ", serviceFlags " + HeavyService.serviceFlags + ", alarmType " + HeavyService.alarmType);
        System.out.println("Detector status: " + ((TextView) activity.findViewById(R.id.textViewAlarmUS)).getText());
        // Each check box prints its label and its state; the spinners below print only the
        // selected item.
        for (int id : new int[]{R.id.checkVibration, R.id.checkSound, R.id.checkBackground, R.id.checkKeepAwake, R.id.checkLocation}) {
            CheckBox box = activity.findViewById(id);
            System.out.println("Option " + box.getText() + ": " + (box.isChecked() ? "on" : "off"));
        }
        for (int id : new int[]{R.id.spinnerSound, R.id.spinnerForegroundSpeed, R.id.spinnerBackgroundSpeed, R.id.spinnerAlarmDelay}) {
            System.out.println("Option " + ((Spinner) activity.findViewById(id)).getSelectedItem());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/app-window.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/app-window.png");
    }
}
