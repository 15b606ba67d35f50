/*
 * Displays the latest cellular signal reading, taken from HeavyService static fields, as a
 * single-column bar, a scrolling history line and status indicators. A local broadcast receiver,
 * registered in onResume and removed in onPause, calls refreshDisplay on each DATA_READY and shows
 * an error dialog on DATA_ERROR. Each refreshDisplay converts the raw level to dBm and appends it
 * to a 128-sample ring buffer. It then rebuilds both chart data sets, the alarm text and the log
 * button from HeavyService state and preferences. onCreateView also records the root view size in
 * AppHelper after the first layout pass.
 */
package app.tabs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import chartlibrary.util.ChartUtils;
import chartlibrary.view.ColumnChartView;
import chartlibrary.view.LineChartView;

import com.microcadsystems.serge.jammerdetector.R;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;

import service.HeavyService;
import system.AppHelper;
import system.EventLogger;

public class UsDetectTab extends Fragment {

    public static int counter = 0;

    private final String tag = "TAB_DETECT_US";
    private Context context = null;
    /**
     * Toggled on each refresh so cycleText alternates between green and white, giving one visible
     * tick per data update.
     */
    private boolean blinkOn = false;

    /**
     * Levels in dBm. Readings above minLevel are capped to it; floorLevel stands for no signal and
     * is the zero of the column.
     */
    private final int minLevel = -30;
    private final int floorLevel = -123;
    private final int maxLevel = 123;

    private ColumnChartView columnChart;
    private TextView scaleMinText;
    private TextView scaleMaxText;
    private LineChartView lineChart;
    private TextView seekLabel;
    private TextView cycleText;

    private TextView alarmText;
    private Button logButton;

    private double levelsA[];
    private double levelsB[];

    /**
     * levelHistory is a ring buffer written at historyIndex. historyWrapped tells refreshDisplay
     * whether the upper half holds older samples that must be drawn first.
     */
    private final int sampleCount = 128;
    private float levelHistory[] = new float[sampleCount];
    private int historyIndex = 0;
    private boolean historyWrapped = false;

    ProgressDialog progressDialog = null;

    private boolean layoutReady = false;

    // deal with task from service
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("RestrictedApi")
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the fragment is attached to its activity.
            if(isAdded()) {
                String action = intent.getAction();
                if(action != null) {
                    if (action.equals("MainActivity.DATA_READY")) {
                        refreshDisplay(); // data ready, display it
                    }

                    if (action.equals("MainActivity.DATA_ERROR")) {
                        // UsDetectTab.this.context is the fragment's activity; the parameter named
                        // context shadows it here.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UsDetectTab.this.context);
                        // With DEBUG_MODE on, the numeric error extra is shown instead of the
                        // generic audio error text.
                        if (preferences.getInt("DEBUG_MODE", 0) > 0) {
                            String text = "Debug Audio error: " + intent.getExtras().getInt("error");
                            AppHelper.showMessage(UsDetectTab.this.context, R.string.text_error, text);
                        } else {
                            AppHelper.showMessage(UsDetectTab.this.context, R.string.text_error, R.string.text_audio_error);
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView");

        context = getActivity();
        progressDialog = new ProgressDialog(context);

        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.tab_detect_jammer, container, false);

        // get dynamic size
        ViewTreeObserver observer = root.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the size is captured only
                // once. API 16 renamed the removal method, which is why the version check is
                // needed.
                if (Build.VERSION.SDK_INT >= 16) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Stored in AppHelper's static fields and overwritten each time a new view is
                // created.
                AppHelper.viewWidth = root.getWidth();
                AppHelper.viewHeight = root.getHeight();
            }
        });
        layoutReady = false;

        scaleMinText = root.findViewById(R.id.textScaleMin);
        seekLabel = root.findViewById(R.id.textSeek);
        scaleMaxText = root.findViewById(R.id.textScaleMax);

        cycleText = root.findViewById(R.id.textViewCycleUS);
        columnChart = root.findViewById(R.id.chartUS);
        lineChart = root.findViewById(R.id.chartUS_TIME);
        lineChart.setZoomEnabled(false);

        // The tallest column: levels are capped at minLevel, and the column height is measured
        // from floorLevel.
        columnChart.setupViewport(false, true, minLevel - floorLevel, 0.0f);
        lineChart.setupViewport(false, false, minLevel, floorLevel);

        alarmText = root.findViewById(R.id.textViewAlarmUS);
        logButton = root.findViewById(R.id.buttonLog);

        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.showLog(context, 0);
            }
        });

        Button stopButton = root.findViewById(R.id.buttonStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startService(new Intent(context, HeavyService.class).setAction("ACTION_STOP_SERVICE"));
            }
        });

        AppHelper.setupHelpButton(context, root, "help_info_detector_button");

        levelsA = new double[2];
        levelsB = new double[2];

        return root;
    }

    /**
     * Touches the views, so it must run on the main thread after onCreateView. DATA_READY
     * broadcasts drive it, once per sample.
     */
    public void refreshDisplay() {
        int level = HeavyService.signalStrength;

        // convert the reported level to dBm, 99 means no value
        if(level > 0) {
            // 99 marks no value and becomes 0. Other positive raw values map as raw * 2 +
            // floorLevel, capped at minLevel: raw 20 gives 40 - 123 = -83 dBm, and raw 50 gives
            // -23, capped to -30. Zero or negative raw values pass through unchanged.
            if (level == 99) {
                level = 0;
            } else {
                level = level * 2 + floorLevel;
                if (level > minLevel) {
                    level = minLevel;
                }
            }
        }

        List<Column> columns = new ArrayList<>();
        List<SubcolumnValue> values = new ArrayList<>();
        String label = "";

        // Unlisted network types leave the prefix empty.
        switch(HeavyService.networkType) {
            case 1:
                label = "2G(GSM) ";
                break;
            case 2:
                label = "3G(CDMA) ";
                break;
            case 3:
                label = "3G(WCDMA) ";
                break;
            case 4:
                label = "4G(LTE) ";
                break;
        }

        // With no value, the label shows the no-cellular text only when an alarm is active or
        // serviceFlags bit 0 is set; otherwise it is blank. The level then drops to floorLevel, so
        // the column has height 0.
        if(level == 0) {
            if (HeavyService.alarmFlags > 0 || (HeavyService.serviceFlags & 1) > 0) {
                label += context.getString(R.string.text_jammer_no_cellular);
            } else {
                label = "";
            }
            level = floorLevel;
        } else {
            label += String.valueOf(level) + " " + context.getString(R.string.text_dbm);
        }

        // Height is measured from floorLevel, so -83 dBm gives a column 40 high.
        values.add(new SubcolumnValue(level - floorLevel, ChartUtils.COLOR_COLUMN).setLabel(label));
        Column column = new Column(values);
        column.setHasLabels(true);
        columns.add(column);
        columnChart.setColumnChartData(new ColumnChartData(columns));

        List<Line> levels = new ArrayList<>();

        // The foreground speed preference is looked up in integer_foreground2_speed and treated as
        // milliseconds per sample, so x values are in seconds. Example: 500 gives 0.5 s per point.
        final int step = AppHelper.getArrayPreference(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
        final float delay = step / 1000.0f;      // sec.

        List<PointValue> allPointsDead = new ArrayList<>();

        // The new sample is stored before the index advances, so historyIndex always points at the
        // next free slot.
        levelHistory[historyIndex] = level;
        for(int n = 0; n < sampleCount; n++) {
            // A flat line at floorLevel across all 128 positions fixes the x axis to the full
            // window even while the real history is still short.
            allPointsDead.add(new PointValue(n * delay, floorLevel));
        }
        levels.add(new Line(allPointsDead));

        historyIndex++;
        // At the halfway mark the upper half is about to be overwritten, so it stops being drawn.
        // At the end the index wraps to 0 and the upper half becomes the older block. Example:
        // after 130 samples, historyIndex is 2 and wrapped is true, so slots 64 to 127 are drawn
        // first, then 0 and 1, for 66 points.
        if(historyIndex == sampleCount / 2) {
            historyWrapped = false;
        } else {
            if(historyIndex == sampleCount) {
                historyIndex = 0;
                historyWrapped = true;
            }
        }

        int n = 0;
        List<PointValue> points = new ArrayList<>();
        if(historyWrapped) {
            for (int k = sampleCount / 2; k < sampleCount; k++) {
                points.add(new PointValue(n * delay, levelHistory[k]));
                n++;
            }
        }
        for (int m = 0; m < historyIndex; m++) {
            points.add(new PointValue(n * delay, levelHistory[m]));
            n++;
        }
        // The history line is added only once it has at least two points.
        if(n > 1) {
            Line line = new Line(points);
            line.setColor(ChartUtils.COLOR_LINE);
            levels.add(line);
        }

        LineChartData lineData = new LineChartData(levels);
        Axis axisX = new Axis().setHasLines(true).setName(context.getString(R.string.text_detector_sec)).setTextColor(ChartUtils.COLOR_AXIS_X);
        lineData.setAxisYLeft(new Axis().setHasLines(true).setName(context.getString(R.string.text_detector_level_dbm)).setTextColor(ChartUtils.COLOR_AXIS_Y));
        lineData.setAxisXBottom(axisX);
        lineChart.setLineChartData(lineData);

        // display indicators
        if(HeavyService.alarmFlags > 0) {
            alarmText.setBackgroundColor(Color.RED);
            alarmText.setText(context.getString(R.string.text_jammer_alarm));
        } else {
            boolean isService = false;
            label = "";
            // Bits are tested in order, and each later match replaces the label. Bits 0x40, 0x100,
            // 0x80 and 4 also turn the background red, while bits 1 and 2 only change the text.
            // Example: flags 0x42 show the in-service text on red.
            if ((HeavyService.serviceFlags & 0x40) > 0) {
                isService = true;
                label = context.getString(R.string.text_jammer_out_of_service);
            }
            if ((HeavyService.serviceFlags & 0x100) > 0) {
                isService = true;
                label = context.getString(R.string.text_jammer_out_of_service);
            }
            if((HeavyService.serviceFlags & 0x80) > 0) {
                isService = true;
                label = context.getString(R.string.text_jammer_emergency_only);
            }
            if((HeavyService.serviceFlags & 4) > 0) {
                isService = true;
                label = context.getString(R.string.text_jammer_no_sim_card);
            }
            if((HeavyService.serviceFlags & 1) > 0) {
                label = context.getString(R.string.text_jammer_power_off);
            }
            if((HeavyService.serviceFlags & 2) > 0) {
                label = context.getString(R.string.text_jammer_in_service);
            }
            int alarmBackground;
            if(isService) {
                alarmBackground = Color.RED;
            } else {
                alarmBackground = Color.GREEN;
            }

            alarmText.setBackgroundColor(alarmBackground);
            alarmText.setText(label);
        }

        if(blinkOn)
            cycleText.setBackgroundColor(Color.GREEN);
        else {
            cycleText.setBackgroundColor(Color.WHITE);
        }
        blinkOn = !blinkOn;

        // The log button is shown only when EVENT_LOG is on, and is clickable only when
        // EVENT_LOG_SIZE is positive.
        if(AppHelper.getIntPreference(context, "EVENT_LOG") > 0) {
            logButton.setVisibility(View.VISIBLE);
            if(AppHelper.getIntPreference(context, "EVENT_LOG_SIZE") > 0) {
                logButton.setEnabled(true);
                logButton.setBackgroundColor(ChartUtils.getColor(context, R.color.alarmed_log_button));
            } else {
                logButton.setEnabled(false);
                logButton.setBackgroundColor(ChartUtils.getColor(context, R.color.disabled_log_button));
            }
        } else {
            logButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(tag, "onResume");
        // Both actions go to the same receiver, and onReceive branches on the action.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, new IntentFilter("MainActivity.DATA_READY"));
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, new IntentFilter("MainActivity.DATA_ERROR"));
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(tag, "onPause");
        // A single unregister removes the receiver for both filters, so no refresh reaches the
        // views while the fragment is paused.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
    }

}
