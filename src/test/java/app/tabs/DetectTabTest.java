/*
 * Drives the detector tab through local broadcasts and telephony changes. It sets HeavyService's
 * static fields by hand and broadcasts DATA_READY or DATA_ERROR. It then checks the charts, status
 * text, event log and error dialogs that result. dialogText is shared with OptionsTabTest to read
 * the newest dialog's message.
 */
package app.tabs;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.microcadsystems.serge.jammerdetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.AppHost;
import chartlibrary.view.ColumnChartView;
import chartlibrary.view.LineChartView;
import lecho.lib.hellocharts.model.SubcolumnValue;
import service.HeavyService;
import system.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DetectTabTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a freshly launched app.
     */
    private final AppHost host = new AppHost().launch();

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so run(0) is needed before the
        // receiver has run.
        host.run(0);
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dataReadyChartsTheSignal() {
        HeavyService.networkType = 4;
        HeavyService.signalStrength = -85;
        HeavyService.serviceFlags = 2;
        broadcast(new Intent("MainActivity.DATA_READY"));

        ColumnChartView columnChart = host.activity.get().findViewById(R.id.chartUS);
        SubcolumnValue column = columnChart.getColumnChartData().getColumns().get(0).getValues().get(0);
        // The asserted numbers fit values lifted by 123: -85 dBm becomes the column value 38. The
        // fixed top of 93 and bottom of 0 likewise match the line chart's -30 and -123.
        assertEquals(38f, column.getValue(), 0f);
        assertEquals("4G(LTE) -85 dBm", new String(column.getLabelAsChars()));
        assertEquals(93f, columnChart.getCurrentViewport().top, 0f);
        assertEquals(0f, columnChart.getCurrentViewport().bottom, 0f);

        LineChartView lineChart = host.activity.get().findViewById(R.id.chartUS_TIME);
        assertEquals(1, lineChart.getLineChartData().getLines().size());
        // Each DATA_READY adds one line, so a second broadcast gives two.
        broadcast(new Intent("MainActivity.DATA_READY"));
        assertEquals(2, lineChart.getLineChartData().getLines().size());
        assertEquals(-30f, lineChart.getCurrentViewport().top, 0f);
        assertEquals(-123f, lineChart.getCurrentViewport().bottom, 0f);
        // serviceFlags 2 reads as In service.
        assertEquals("In service", ((TextView) host.activity.get().findViewById(R.id.textViewAlarmUS)).getText().toString());
    }

    @Test
    public void eventLogRecordsStateChangesAndShowsThem() {
        host.run(1500);
        // Two equal states add only one entry, since logEvent skips a state equal to the last one.
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        assertEquals(1, AppHelper.getIntPreference(host.application, "EVENT_LOG_SIZE"));
        host.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(2, AppHelper.getIntPreference(host.application, "EVENT_LOG_SIZE"));

        Button logButton = host.activity.get().findViewById(R.id.buttonLog);
        assertEquals(View.VISIBLE, logButton.getVisibility());
        assertTrue(logButton.isEnabled());
        assertEquals(0xFFFFB300, ((ColorDrawable) logButton.getBackground()).getColor());
        logButton.performClick();
        // Newest first: the out-of-service alarm sits above the earlier In service entry.
        String[] entries = dialogText().split("\n");
        assertEquals(2, entries.length);
        assertTrue(entries[0], entries[0].contains("Alarm: cellular service lost"));
        assertTrue(entries[1], entries[1].contains("In service"));
    }

    @Test
    public void audioErrorShowsMessageWithCodeInDebugMode() {
        broadcast(new Intent("MainActivity.DATA_ERROR").putExtra("error", 7));
        // Without DEBUG_MODE the user text hides the code; with DEBUG_MODE 1 the code 7 is shown.
        assertEquals("The audio input could not be started.", dialogText());
        AppHelper.putIntPreference(host.application, "DEBUG_MODE", 1);
        broadcast(new Intent("MainActivity.DATA_ERROR").putExtra("error", 7));
        assertEquals("Debug Audio error: 7", dialogText());
    }
}
