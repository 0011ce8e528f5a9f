package ru.lorsalor.safonovak.e3372hlmon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives MonitorActivity as a person would: the AsyncTasks run on a paused executor, in turn
 * with the main looper, so their order is fixed; the poller runs on its real schedule.
 */
final class AppDriver {
    private final PausedExecutorService executor = new PausedExecutorService();
    final ActivityController<MonitorActivity> controller;
    final MonitorActivity monitor;

    /** Saves IP_ADDRESS (when given) and opens the main screen. */
    AppDriver(String modemIp) {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        if (modemIp != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("IP_ADDRESS", modemIp).commit();
        }
        controller = Robolectric.buildActivity(MonitorActivity.class).setup();
        monitor = controller.get();
        settle();
    }

    void press(int buttonId) {
        monitor.findViewById(buttonId).performClick();
        settle();
    }

    /** Runs the queued tasks and the main looper until nothing is left for now. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /** Settles until the condition holds, for at most timeoutMs; says whether it held. */
    boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    String text(int id) {
        return text(monitor, id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
