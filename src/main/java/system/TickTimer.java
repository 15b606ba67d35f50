/*
 * Schedules one Runnable on a main-looper Handler; each run queues the next run before calling
 * onTick. start and cancel both remove any queued run first. onTick always runs on the main
 * thread, while onFinish runs on whichever thread calls cancel().
 */
package system;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer on the main thread. After start(), onTick() runs once the start delay has
 * passed and then every interval until cancel(), which runs onFinish(). The interval is fixed:
 * a new one takes a new timer.
 */
public abstract class TickTimer {

    private final long intervalMs;
    private final long startDelayMs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is queued first, so a cancel() made inside onTick() removes it.
            handler.postDelayed(this, intervalMs);
            onTick();
        }
    };

    public TickTimer(long intervalMs, long startDelayMs) {
        this.intervalMs = intervalMs;
        this.startDelayMs = startDelayMs;
    }

    public abstract void onTick();

    public abstract void onFinish();

    public void start() {
        // Removing first makes a second start() restart the delay instead of running two tick
        // chains.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, startDelayMs);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        // onFinish runs even when no tick was pending.
        onFinish();
    }
}
