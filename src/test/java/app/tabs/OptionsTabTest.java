/*
 * Tests the options tab. Settings are read when its page is shown and written when it is hidden.
 * Single controls act at once: vibration check, sound choice, keep awake, location permission,
 * alarm delay and reset. Help buttons show their texts. The host is not launched in the field, so
 * a test may write settings before launch; each test then calls launch itself.
 */
package app.tabs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.CellInfo;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.microcadsystems.serge.jammerdetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.Collections;

import app.AppHost;
import service.HeavyService;
import system.AppHelper;

import static app.tabs.DetectTabTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTabTest {

    private final AppHost host = new AppHost();

    @SuppressWarnings("unchecked")
    private <T> T view(int id) {
        // The unchecked cast lets the caller pick the view type at the call site. The activity
        // must be launched first.
        return (T) host.activity.get().findViewById(id);
    }

    private boolean keepsScreenOn() {
        // Reads the window flag directly, the same flag that setKeepAwake adds or clears.
        return (host.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void settingsAreLoadedWhenShownAndSavedWhenHidden() {
        host.launch();
        // Written after launch but before the page is shown, so the checks below prove the tab
        // reads settings when it becomes visible.
        AppHelper.putIntPreference(host.application, "SOUND", 1);
        AppHelper.putIntPreference(host.application, "BACKGROUND_SPEED", 2);
        ViewPager pager = view(R.id.pager);
        pager.setCurrentItem(1);
        assertTrue(this.<CheckBox>view(R.id.checkSound).isChecked());
        assertEquals(2, this.<Spinner>view(R.id.spinnerBackgroundSpeed).getSelectedItemPosition());

        this.<Spinner>view(R.id.spinnerForegroundSpeed).setSelection(3);
        this.<CheckBox>view(R.id.checkSound).setChecked(false);
        // Leaving the page saves the choices and restarts the foreground timer; deliver hands that
        // intent to the service.
        pager.setCurrentItem(0);
        host.deliver();
        assertEquals(0, AppHelper.getIntPreference(host.application, "SOUND"));
        assertEquals(3, AppHelper.getIntPreference(host.application, "FOREGROUND2_SPEED"));
        assertEquals("ACTION_RESTART_TIMER_FOREGROUND", host.actions.get(host.actions.size() - 1));
        // Index 3 of the foreground speed list gives a 5000 ms interval.
        assertEquals(5000, HeavyService.timerIntervalMs);
    }

    @Test
    public void vibrationBoxWithoutVibratorIsUncheckedWithWarning() {
        host.launch();
        shadowOf(host.application.getSystemService(Vibrator.class)).setHasVibrator(false);
        CheckBox vibration = view(R.id.checkVibration);
        // Unchecking first makes the click an attempt to turn vibration on.
        vibration.setChecked(false);
        vibration.performClick();
        assertFalse(vibration.isChecked());
        assertEquals("This device has no vibrator.", dialogText());
    }

    @Test
    public void changedSoundChoiceIsStoredAndPlayed() {
        host.launch();
        this.<Spinner>view(R.id.spinnerSound).setSelection(2);
        host.run(0);
        assertEquals(2, AppHelper.getIntPreference(host.application, "SOUND_TYPE"));
        // Choosing index 2 stores it and plays tone type 20 right away.
        assertEquals(20, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void keepAwakeFollowsTheSettingAndTheBox() {
        // Stored before launch, so the flag must be applied when the tab is created.
        AppHelper.putIntPreference(host.application, "KEEP_AWAKE", 1);
        host.launch();
        assertTrue(keepsScreenOn());
        // A click turns the box off and clears the flag at once.
        this.<CheckBox>view(R.id.checkKeepAwake).performClick();
        assertFalse(keepsScreenOn());
    }

    @Test
    public void locationBoxRequestsPermissionAndCellInfoIsReadOnceGranted() {
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build();
        // Cell info is set before launch, but without location permission the service leaves
        // networkType at 0.
        host.telephony.setAllCellInfo(Collections.singletonList(lte));
        host.launch();
        host.run(1500);
        assertEquals(0, HeavyService.networkType);

        this.<CheckBox>view(R.id.checkLocation).performClick();
        Activity activity = host.activity.get();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Granting the requested permissions and running for a second lets the next tick read the
        // registered LTE cell: network type 4 and its RSRP of -90.
        shadowOf(host.application).grantPermissions(requested);
        host.run(1000);
        assertEquals(4, HeavyService.networkType);
        assertEquals(-90, HeavyService.signalStrength);
    }

    @Test
    public void defaultButtonResetsOnlyWhenConfirmed() {
        host.launch();
        this.<CheckBox>view(R.id.checkBackground).performClick();
        AppHelper.putIntPreference(host.application, "SOUND", 1);

        // Cancel leaves the SOUND value written above untouched.
        this.<android.view.View>view(R.id.buttonDefault).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(0);
        assertEquals(1, AppHelper.getIntPreference(host.application, "SOUND"));

        // Cleared so that only the actions sent by the confirmed reset are compared.
        host.actions.clear();
        this.<android.view.View>view(R.id.buttonDefault).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        // After the reset SOUND reads 0 and EVENT_LOG is back to 1, so the defaults were written
        // again, and the background box is unchecked. The service receives the foreground timer,
        // audio and background-off actions in that order.
        assertEquals(0, AppHelper.getIntPreference(host.application, "SOUND"));
        assertEquals(1, AppHelper.getIntPreference(host.application, "EVENT_LOG"));
        assertFalse(this.<CheckBox>view(R.id.checkBackground).isChecked());
        assertEquals(Arrays.asList("ACTION_RESTART_TIMER_FOREGROUND", "ACTION_RESTART_AUDIO", "ACTION_BACKGROUND_OFF"), host.actions);
    }

    @Test
    public void alarmDelayChoiceIsStoredAtOnce() {
        host.launch();
        this.<CheckBox>view(R.id.checkSound).performClick();
        // The alarm delay is stored on selection, not when the page is left.
        this.<Spinner>view(R.id.spinnerAlarmDelay).setSelection(3);
        host.run(0);
        assertEquals(3, AppHelper.getIntPreference(host.application, "ALARM_DELAY"));
        // The sound box toggled above keeps its unsaved state, so storing the delay does not
        // reload the page.
        assertTrue("other unsaved choices stay", this.<CheckBox>view(R.id.checkSound).isChecked());
    }

    @Test
    public void helpButtonsShowTheirTabsHelp() {
        host.launch();
        this.<android.view.View>view(R.id.help_info_detector_button).performClick();
        // Each help button shows the string that shares its id name.
        assertEquals(host.application.getString(R.string.help_info_detector_button), dialogText());
        this.<android.view.View>view(R.id.help_info_options_button).performClick();
        assertEquals(host.application.getString(R.string.help_info_options_button), dialogText());
    }
}
