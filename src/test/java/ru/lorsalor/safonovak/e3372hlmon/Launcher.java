package ru.lorsalor.safonovak.e3372hlmon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ModemStandIn;

/**
 * Starts the modem stand-in and the app under Robolectric, connects, prints the screen after
 * each poll, disconnects. Not part of the test run (its name does not end in Test); start it
 * with: mvn -B -q test -Dtest=Launcher [-Dmodem.folder=stubs/modem/sample] [-Dseconds=10]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final List<Integer> SIGNAL_VALUES =
            Arrays.asList(R.id.RSRP, R.id.Sinr, R.id.Rsrq, R.id.Rscp, R.id.Ecio);
    private static int toastsShown;

    @Test
    public void start() throws Exception {
        ModemStandIn modem = new ModemStandIn(Paths.get(System.getProperty("modem.folder", ModemStandIn.SAMPLE.toString())));
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 10);
        try {
            // IP_ADDRESS points the app at the stand-in on this machine.
            AppDriver app = new AppDriver("127.0.0.1");
            print(app.monitor, "opened");
            app.press(R.id.btnConnect);
            print(app.monitor, "Connect pressed");
            for (int polls = 1; System.currentTimeMillis() < end; ) {
                final int next = polls + 1;
                // A poll has been read once the next one asks for the status again.
                if (app.waitFor(() -> modem.count("/api/monitoring/status") >= next, end - System.currentTimeMillis())) {
                    print(app.monitor, "after poll " + polls++);
                }
            }
            if (app.text(R.id.btnConnect).equals("Disconnect")) {
                app.press(R.id.btnConnect);
            }
            print(app.monitor, "Disconnect pressed");
        } finally {
            modem.stop();
        }
    }

    /** Prints each shown view that has an id and text, which panel shows, and any new toast. */
    private static void print(Activity activity, String when) {
        StringBuilder out = new StringBuilder("---- " + when + " ----\n");
        printViews(activity.getWindow().getDecorView(), out);
        out.append("LTE panel: ").append(shows(activity, R.id.modeLTE))
                .append(", UMTS panel: ").append(shows(activity, R.id.modeUMTS)).append('\n');
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    private static void printViews(View view, StringBuilder out) {
        if (view instanceof TextView && view.getId() > 0 && view.isShown()) {
            TextView text = (TextView) view;
            out.append(String.format("%-12s %s", view.getResources().getResourceEntryName(view.getId()),
                    text.getText().toString().replace("\n", " | ")));
            if (SIGNAL_VALUES.contains(view.getId())) {
                out.append(String.format("  (colour #%08x)", text.getCurrentTextColor()));
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String shows(Activity activity, int panel) {
        return activity.findViewById(panel).isShown() ? "shown" : "hidden";
    }
}
