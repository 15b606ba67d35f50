/*
 * Hosts a two-page pager, detector first and options second, and drives HeavyService from the
 * activity lifecycle. Every resume sends the service a plain start intent. A stop that is not a
 * finish sends the background handoff when the BACKGROUND setting is positive. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, lets other code close the screen by
 * sending MainActivity.FINISH_ACTIVITY.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.microcadsystems.serge.jammerdetector.R;

import app.tabs.SignalOptionsTab;
import app.tabs.UsDetectTab;
import service.HeavyService;
import system.AppHelper;

/**
 * Shows the detector and options tabs and keeps HeavyService in foreground mode while on the
 * screen; off the screen with BACKGROUND on, it hands the service to background mode.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Finishes the activity on any FINISH_ACTIVITY local broadcast. Because the activity is then
     * finishing, onStop does not hand the service to background mode.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 gives the detector tab and every other position gives the options
                // tab. FragmentPagerAdapter calls this only for pages it has not created yet.
                return position == 0 ? new UsDetectTab() : new SignalOptionsTab();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_detector : R.string.tab_options);
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("MainActivity.FINISH_ACTIVITY"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only on create, so each return to the screen reaches the
        // service again.
        startService(new Intent(this, HeavyService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing() is true after finish(), so closing the screen for good never starts the
        // background timer. Leaving the screen with BACKGROUND at 0 changes nothing.
        if (!isFinishing() && AppHelper.getIntPreference(this, "BACKGROUND") > 0) {
            startService(new Intent(this, HeavyService.class).setAction("ACTION_RESTART_TIMER_BACKGROUND"));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
