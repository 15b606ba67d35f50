/*
 * Collects static helpers shared by the service, the tabs and the logger. They cover integer
 * settings in the default SharedPreferences, list settings resolved through resource arrays,
 * permission checks and requests, vibration, alarm tones, dialogs, help buttons and the
 * keep-screen-on flag. Every method takes the Context it needs. Writes go through apply(), which
 * updates the in-memory values at once, so a read straight after a write already sees the new
 * value.
 */
package system;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.microcadsystems.serge.jammerdetector.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by the service and the tabs. Settings are ints in the default
 * SharedPreferences; list settings store the index of the chosen item.
 */
public class AppHelper {

    public static int viewWidth = 0;
    public static int viewHeight = 0;

    public static String[] debugMessages = {"Debug mode", "Monitoring started", "Monitoring stopped",
            "Background tick", "Wake lock taken", "Wake lock released"};

    public static void showDebugMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getIntPreference(Context context, String key) {
        // An absent key reads as 0, so an unset switch is off and an unset list index selects the
        // first item.
        return getPreferences(context).getInt(key, 0);
    }

    public static void putIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putLongPreference(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Returns 0 when the key already held the value, 1 when the key was absent and 2 when another
     * value was replaced.
     */
    public static int setPrefInt(Context context, String key, int value) {
        SharedPreferences preferences = getPreferences(context);
        // contains() is checked first because getInt alone cannot tell an absent key from a stored
        // 0. Storing 5 over 5 gives 0, over nothing gives 1, and over 3 gives 2. The value is
        // written in every case.
        int result = !preferences.contains(key) ? 1 : preferences.getInt(key, 0) == value ? 0 : 2;
        putIntPreference(context, key, value);
        return result;
    }

    public static int getPrefIndex(Context context, String key, int arrayId) {
        return getPrefIndex(context, key, arrayId, 0);
    }

    /**
     * The stored index, or defaultIndex when absent, kept inside the array.
     */
    public static int getPrefIndex(Context context, String key, int arrayId, int defaultIndex) {
        int length = context.getResources().getStringArray(arrayId).length;
        int index = getPreferences(context).getInt(key, defaultIndex);
        // Clamped into 0..length-1: with three entries a stored 7 gives 2 and a stored -1 gives 0.
        // An empty array also gives 0, since min yields -1 and max lifts it to 0.
        return Math.max(0, Math.min(index, length - 1));
    }

    /**
     * The entry of the integer array at the stored index, or defaultValue when the index is
     * outside the array.
     */
    public static int getArrayPreference(Context context, String key, int intArrayId, int defaultValue) {
        int[] values = context.getResources().getIntArray(intArrayId);
        int index = getIntPreference(context, key);
        // Unlike getPrefIndex this does not clamp, so an out-of-range index gives defaultValue
        // instead of the last entry.
        return index >= 0 && index < values.length ? values[index] : defaultValue;
    }

    public static String getAppTitle(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns false at the first permission that is not granted. An empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the activity for the permissions not granted yet.
     */
    public static void checkPermissions(Context context, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked on its own, so only the refused ones are requested.
            if (!hasPermissions(context, new String[]{permission}, requestCode)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The context must be an Activity, or this cast throws ClassCastException. The answer
            // arrives in that activity's permission callback together with requestCode.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
        }
    }

    public static void vibrate(Context context, int ms) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A missing vibrator service is skipped without error.
            vibrator.vibrate(ms);
        }
    }

    /**
     * Plays the sound that SOUND_TYPE selects.
     */
    public static void playSound(Context context) {
        // When the stored index lies outside R.array.integer_sound, tone type 0 is played.
        playSound(context, getArrayPreference(context, "SOUND_TYPE", R.array.integer_sound, 0));
    }

    /**
     * Plays an android.media.ToneGenerator tone type for half a second.
     */
    public static void playSound(Context context, int sound) {
        // Uses STREAM_ALARM at full volume, so the tone follows the device's alarm volume.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(sound, 500);
        // The generator is released a second later on the main looper, after the 500 ms tone has
        // ended. Each call builds its own generator.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, 1000);
    }

    public static void showMessage(Context context, int titleId, String text) {
        // The themed wrapper gives the dialog its custom style; the OK button only closes it.
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setTitle(titleId)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMessage(Context context, int titleId, int textId) {
        showMessage(context, titleId, context.getString(textId));
    }

    /**
     * The view named name in root shows the string resource of the same name on click.
     */
    public static void setupHelpButton(final Context context, View root, final String name) {
        // One name resolves both the view id and the help string, so a help button and its text
        // must share a resource name, as help_info_detector_button does.
        View button = root.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(context, R.string.app_name, context.getResources().getIdentifier(name, "string", context.getPackageName()));
            }
        });
    }

    public static void setKeepAwake(Activity activity, boolean keepAwake) {
        if (keepAwake) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Clears every stored setting, the event log among them, so that the defaults written next
     * start from a clean slate.
     */
    public static void onResetConfirmed(Context context) {
        // apply() empties the in-memory map at once, so reads straight after this see absent keys,
        // which getIntPreference turns into 0.
        getPreferences(context).edit().clear().apply();
    }

    /**
     * A cancelled reset leaves every setting as it was.
     */
    public static void onResetCancelled(Context context) {
    }
}
