/*
 * Shows and edits the alarm and detection settings kept in the default SharedPreferences, and
 * sends start-service intents to HeavyService when a change calls for a timer restart, an audio
 * restart or a background mode switch. loadSettings copies stored values into the checkboxes and
 * spinners, and saveSettings writes them back. Alarm delay, background and sound type are stored
 * the moment they change instead of waiting for a save. onCreateView binds the views, then
 * applyDefaults seeds first-run values and loads them. Only after that does the initialized flag
 * let setUserVisibleHint load on show and save on hide; onPause also saves.
 */
package app.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.microcadsystems.serge.jammerdetector.R;

import service.HeavyService;
import system.AppHelper;

public class SignalOptionsTab extends Fragment {

    private final String tag = "TAB_OPTIONS_SIGNAL_US";
    private Context context = null;

    private CheckBox vibrationCheck;
    private CheckBox soundCheck;
    private CheckBox backgroundCheck;
    private Spinner soundSpinner;
    private Spinner foregroundSpeedSpinner;
    private Spinner backgroundSpeedSpinner;
    private Spinner alarmDelaySpinner;
    private CheckBox locationCheck;
    private CheckBox keepAwakeCheck;

    private View rootView;

    /**
     * Stays false until onCreateView has bound every view and loaded the settings.
     * setUserVisibleHint can be called before onCreateView, when the view fields are still null,
     * so it checks this flag before loading or saving.
     */
    private boolean initialized = false;
    /**
     * OR-ed with the result of each alarm-delay save that returns a positive value, so once true
     * it stays true for the life of the fragment.
     */
    private boolean alarmDelayChanged = false;

    private void loadSettings() {
        // show stored settings:
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Flags are stored as ints, 1 for on and 0 for off, and a missing key reads as 0 (off).
        // saveSettings writes the same encoding.
        boolean isChecked = preferences.getInt("VIBRATION", 0) > 0;
        vibrationCheck.setChecked(isChecked);

        isChecked = preferences.getInt("SOUND", 0) > 0;
        soundCheck.setChecked(isChecked);

        isChecked = preferences.getInt("BACKGROUND", 0) > 0;
        backgroundCheck.setChecked(isChecked);

        // Spinners are restored from stored positions, looked up against the entry array that
        // backs each spinner.
        int index = AppHelper.getPrefIndex(context, "SOUND_TYPE", R.array.sound);
        soundSpinner.setSelection(index);

        index = AppHelper.getPrefIndex(context, "FOREGROUND2_SPEED", R.array.foreground2_speed, 1);
        foregroundSpeedSpinner.setSelection(index);

        index = AppHelper.getPrefIndex(context, "BACKGROUND_SPEED", R.array.background_speed);
        backgroundSpeedSpinner.setSelection(index);

        // isChecked still holds the BACKGROUND flag read above, because the spinner lookups do not
        // reassign it. So the background speed spinner and its label are enabled only while
        // background mode is on.
        backgroundSpeedSpinner.setEnabled(isChecked);
        TextView bsText = rootView.findViewById(R.id.textBackground);
        bsText.setEnabled(isChecked);

        isChecked = AppHelper.getIntPreference(context, "GET_LOCATION") > 0;
        locationCheck.setChecked(isChecked);

        isChecked = preferences.getInt("KEEP_AWAKE", 0) > 0;
        keepAwakeCheck.setChecked(isChecked);

        // Loading passes the keep-awake flag to setKeepAwake for the hosting activity, not just to
        // the checkbox, so the activity matches the stored value on every refresh.
        Activity activity = getActivity();
        AppHelper.setKeepAwake(activity, isChecked);

        index = AppHelper.getPrefIndex(context, "ALARM_DELAY", R.array.alarm_delay);
        alarmDelaySpinner.setSelection(index);
    }

    /**
     * Writes every control back as an int: checkboxes as 1 or 0, spinners as their selected
     * position. ALARM_DELAY is not written here because its spinner listener stores it on
     * selection.
     */
    private void saveSettings() {
        int value = vibrationCheck.isChecked() ? 1 : 0;
        AppHelper.setPrefInt(context, "VIBRATION", value);

        value = soundCheck.isChecked() ? 1 : 0;
        AppHelper.setPrefInt(context,"SOUND", value);

        value = soundSpinner.getSelectedItemPosition();
        AppHelper.setPrefInt(context,"SOUND_TYPE", value);

        value = backgroundCheck.isChecked() ? 1 : 0;
        AppHelper.setPrefInt(context,"BACKGROUND", value);

        value = keepAwakeCheck.isChecked() ? 1 : 0;
        AppHelper.setPrefInt(context,"KEEP_AWAKE", value);

        int speed = foregroundSpeedSpinner.getSelectedItemPosition();
        // The foreground timer restart is sent only when setPrefInt returns nonzero for the new
        // speed; the other writes ignore the return value.
        if(AppHelper.setPrefInt(context,"FOREGROUND2_SPEED", speed) != 0) {
            context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND"));
        }

        speed = backgroundSpeedSpinner.getSelectedItemPosition();
        AppHelper.setPrefInt(context,"BACKGROUND_SPEED", speed);

        value = locationCheck.isChecked() ? 1 : 0;
        AppHelper.setPrefInt(context, "GET_LOCATION", value);
    }

    /**
     * Sends ACTION_BACKGROUND_ON or ACTION_BACKGROUND_OFF based on the checkbox. It then enables
     * or disables the background speed controls, following the same rule as loadSettings.
     */
    private void updateBackgroundService() {
        context.startService(new Intent(context, HeavyService.class).setAction(backgroundCheck.isChecked() ? "ACTION_BACKGROUND_ON" : "ACTION_BACKGROUND_OFF"));
        boolean isChecked = backgroundCheck.isChecked();
        backgroundSpeedSpinner.setEnabled(isChecked);
        TextView bsText = rootView.findViewById(R.id.textBackground);
        bsText.setEnabled(isChecked);
    }

    /**
     * Seeds defaults when VIBRATION has never been stored (first run), or when request is true
     * from the reset dialog; keys not listed keep their values. In both cases it ends by loading,
     * so the controls show what is stored.
     */
    private void applyDefaults(boolean request) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(!preferences.contains("VIBRATION") || request) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("FOREGROUND2_SPEED", 1);
            editor.putInt("EVENT_LOG", 1);
            editor.putInt("BACKGROUND_SPEED", 5);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibration defaults to on only when the device reports a vibrator; a null service
            // counts as none. Example: a tablet without a vibration motor gets VIBRATION = 0.
            int value = vibrator != null && vibrator.hasVibrator() ? 1 : 0;
            editor.putInt("VIBRATION", value);
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so the loadSettings call below already sees the new values.
            editor.apply();

            // restart..
            context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND"));
            context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_AUDIO"));
        }
        loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView");

        // context is the hosting activity and every handler below uses it, so it must be set
        // before any listener can fire.
        context = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.tab_options_signal_jammer, container, false);

        rootView = root;

        alarmDelaySpinner = root.findViewById(R.id.spinnerAlarmDelay);
        alarmDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored immediately on selection. The other controls are saved before all are
                // redisplayed, so their unsaved changes stay.
                alarmDelayChanged |= (AppHelper.setPrefInt(context, "ALARM_DELAY", position) > 0);
                saveSettings();
                loadSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        vibrationCheck = root.findViewById(R.id.checkVibration);
        boolean isChecked = preferences.getInt("VIBRATION", 0) > 0;
        vibrationCheck.setChecked(isChecked);
        vibrationCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                assert vibrator != null;
                // Ticking the box on a device with no vibrator is undone at once and a warning is
                // shown; unticking always goes through. The value itself is stored only by the
                // next saveSettings.
                if(!vibrator.hasVibrator()) {
                    vibrationCheck.setChecked(false);
                    AppHelper.showMessage(context, R.string.text_warning, R.string.text_vibration_error);
                }
            }
        });

        soundCheck = root.findViewById(R.id.checkSound);

        soundSpinner = root.findViewById(R.id.spinnerSound);
        int index = AppHelper.getPrefIndex(context, "SOUND_TYPE", R.array.sound);
        soundSpinner.setSelection(index);
        soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // listen click on custom item
                int soundType = AppHelper.setPrefInt(context, "SOUND_TYPE", position);
                // A preview plays only when setPrefInt returns 2. The sound comes from
                // integer_sound at the same position as the spinner entry, so that array must be
                // at least as long as R.array.sound.
                if(soundType == 2) {
                    // play the selected sound
                    int[] sounds = getResources().getIntArray(R.array.integer_sound);
                    int soundId = sounds[position];
                    AppHelper.playSound(context, soundId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        backgroundCheck = root.findViewById(R.id.checkBackground);
        backgroundCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background mode is stored immediately, before the service is told, rather than
                // waiting for saveSettings.
                AppHelper.setPrefInt(context, "BACKGROUND", backgroundCheck.isChecked() ? 1 : 0);
                updateBackgroundService();
            }
        });

        keepAwakeCheck = root.findViewById(R.id.checkKeepAwake);
        keepAwakeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Keep-awake takes effect on the activity right away; the flag itself is stored by
                // the next saveSettings.
                AppHelper.setKeepAwake(activity, keepAwakeCheck.isChecked());
            }
        });

        foregroundSpeedSpinner = root.findViewById(R.id.spinnerForegroundSpeed);
        index = AppHelper.getPrefIndex(context, "FOREGROUND2_SPEED", R.array.foreground2_speed, 1);
        foregroundSpeedSpinner.setSelection(index);

        backgroundSpeedSpinner = root.findViewById(R.id.spinnerBackgroundSpeed);

        locationCheck = root.findViewById(R.id.checkLocation);
        locationCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions are requested only when the box is ticked, using request code 1.
                // Unticking just clears the flag on the next save.
                if(locationCheck.isChecked()) {
                    // ask for location permission
                    AppHelper.checkPermissions(context, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1);
                }
            }
        });

        Button defaultButton = root.findViewById(R.id.buttonDefault);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(context, R.style.AlertDialogCustom))
                        .setTitle(context.getString(R.string.text_warning))
                        .setMessage(context.getString(R.string.text_default_dialog_title))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirm, the reset callback runs, then defaults are forced.
                                // The background state is sent to the service again because
                                // applyDefaults does not touch BACKGROUND.
                                AppHelper.onResetConfirmed(context);
                                applyDefaults(true);
                                updateBackgroundService();
                            }
                        })
                        .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppHelper.onResetCancelled(context);
                            }
                        })
                        .show();
            }
        });

        AppHelper.setupHelpButton(context, root, "help_info_options_button");

        // Passing false seeds defaults only on first run. initialized is set after this call so
        // visibility callbacks cannot load or save earlier.
        applyDefaults(false);
        initialized = true;

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Hiding the tab saves its controls. Showing it reloads, so values stored elsewhere since
        // the last load appear.
        if (initialized) {
            if (isVisibleToUser) {
                // Refresh tab data:
                loadSettings();
            } else {
                // Save tab data:
                saveSettings();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(tag, "onPause");
        // Saves on pause as well, because a pause can happen without any visibility change.
        saveSettings();
    }
}
