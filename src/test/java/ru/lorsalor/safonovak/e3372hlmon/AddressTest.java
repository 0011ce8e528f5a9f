package ru.lorsalor.safonovak.e3372hlmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 2: open the app; change the modem's address. Nothing here connects. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void openingShowsDisconnectedWithBothPanelsHidden() {
        MonitorActivity monitor = new AppDriver(null).monitor;

        assertEquals("Disconnected (192.168.8.1)", AppDriver.text(monitor, R.id.txtStatus));
        assertEquals("Connect...", AppDriver.text(monitor, R.id.btnConnect));
        assertTrue(monitor.findViewById(R.id.btnConnect).isEnabled());
        assertTrue(monitor.findViewById(R.id.btnChangeIP).isEnabled());
        assertEquals(View.GONE, monitor.findViewById(R.id.modeLTE).getVisibility());
        assertEquals(View.GONE, monitor.findViewById(R.id.modeUMTS).getVisibility());
    }

    @Test
    public void validAddressIsSavedAndShownBackOnTheMainScreen() {
        MonitorActivity monitor = new AppDriver(null).monitor;
        monitor.findViewById(R.id.btnChangeIP).performClick();
        // Clicking Change IP starts the settings screen for a result; its intent is taken here so
        // that PrefActivity is built from that same intent.
        Intent intent = shadowOf(monitor).getNextStartedActivityForResult().intent;

        enterAddress(intent, "127.0.0.1", DialogInterface.BUTTON_POSITIVE);
        // The result comes back as cancelled, yet the status must still show the new address, so
        // the main screen is expected to reread it on any return.
        shadowOf(monitor).receiveResult(intent, Activity.RESULT_CANCELED, null);

        assertEquals("127.0.0.1", savedAddress(monitor));
        assertEquals("Disconnected (127.0.0.1)", AppDriver.text(monitor, R.id.txtStatus));
    }

    @Test
    public void badAddressesAndCancelKeepTheSavedOne() {
        MonitorActivity monitor = new AppDriver(null).monitor;
        Intent intent = new Intent(monitor, PrefActivity.class);
        for (String bad : new String[] {"", "300.1.1.1", "abc", "1.2.3", "1.2.3.4.5", "1..2.3"}) {
            enterAddress(intent, bad, DialogInterface.BUTTON_POSITIVE);
            assertEquals(bad, "192.168.8.1", savedAddress(monitor));
        }
        // A valid address paired with the negative button must not be saved either.
        enterAddress(intent, "10.1.1.1", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("192.168.8.1", savedAddress(monitor));
    }

    /** Opens the address entry on PrefActivity, types the text and presses the button. */
    private static void enterAddress(Intent intent, String address, int button) {
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = prefs.getListView();
        // Position 0 is the first item of the preference list, which these tests use as the
        // address entry.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(button).performClick();
        // Lets whatever the button posted finish before the caller reads the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String savedAddress(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("IP_ADDRESS", null);
    }
}
