package ru.lorsalor.safonovak.e3372hlmon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints its screen. Not part of the test run (its name
 * does not end in Test); start it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(monitor);
    }

    /** Prints each view that has an id and shows text, and which signal panel shows. */
    static void print(Activity activity) {
        StringBuilder out = new StringBuilder("---- screen ----\n");
        printViews(activity.getWindow().getDecorView(), out);
        out.append("LTE panel: ").append(shows(activity, R.id.modeLTE))
                .append(", UMTS panel: ").append(shows(activity, R.id.modeUMTS)).append('\n');
        System.out.print(out);
    }

    private static void printViews(View view, StringBuilder out) {
        if (view instanceof TextView && view.getId() > 0 && view.isShown()) {
            TextView text = (TextView) view;
            out.append(String.format("%-12s %s%n", view.getResources().getResourceEntryName(view.getId()),
                    text.getText().toString().replace("\n", " | ")));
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
