/*
 * Checks MainActivity end to end through AppHost. Launching must show both tab titles, start the
 * service with default settings and report service state. The stop button must both end the
 * service and finish the activity.
 */
package app;

import android.support.v4.view.ViewPager;
import android.telephony.ServiceState;
import android.widget.TextView;

import com.microcadsystems.serge.jammerdetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.HeavyService;
import system.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTabsAndStartsServiceInForeground() {
        AppHost host = new AppHost().launch();
        ViewPager pager = host.activity.get().findViewById(R.id.pager);
        assertEquals("Detector", pager.getAdapter().getPageTitle(0));
        assertEquals("Options", pager.getAdapter().getPageTitle(1));
        // 1000 ms is the foreground interval that the default settings give. EVENT_LOG reads 1
        // after launch, which shows the defaults were written.
        assertEquals(1000, HeavyService.timerIntervalMs);
        assertEquals(1, AppHelper.getIntPreference(host.application, "EVENT_LOG"));

        // The service-state listener must be registered by the first tick before a state change
        // can reach it.
        host.run(1500);
        host.setServiceState(ServiceState.STATE_IN_SERVICE);
        TextView status = host.activity.get().findViewById(R.id.textViewAlarmUS);
        assertEquals("In service", status.getText().toString());
    }

    @Test
    public void stopButtonEndsServiceAndActivity() {
        AppHost host = new AppHost().launch();
        host.activity.get().findViewById(R.id.buttonStop).performClick();
        // deliver hands over whatever the click started. The service then stops itself and AppHost
        // drops it.
        host.deliver();
        assertNull(host.service());
        assertTrue(host.activity.get().isFinishing());
    }
}
