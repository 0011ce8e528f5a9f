/*
 * Runs the app against ModemStandIn, which answers the app's requests from a folder of XML files.
 * Each test picks the sample folder or builds one in a temporary folder from copied sample files
 * and written XML. It then connects through AppDriver and checks the screen, the toasts and the
 * requests the modem logged. Tests set the app and modem fields, and the @After method reads them:
 * it disconnects first so no poller keeps asking, then stops the modem. waitForFirstPoll counts
 * status requests to know that one poll's readings have reached the views.
 */
package ru.lorsalor.safonovak.e3372hlmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ModemStandIn;

/** Jobs 3 to 5 against the modem stand-in on 127.0.0.1: connect, monitor, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private ModemStandIn modem;
    private AppDriver app;

    @After
    public void stopPollingAndModem() {
        // Only a connected app is pressed here, because from the Connect... state the same button
        // would start a new connection.
        if (app != null && app.text(R.id.btnConnect).equals("Disconnect")) {
            app.press(R.id.btnConnect);
        }
        // Null when a test fails before it creates the modem.
        if (modem != null) {
            modem.stop();
        }
    }

    @Test
    public void connectsAndMonitorsAnLteModemWithAtc() throws Exception {
        modem = new ModemStandIn(ModemStandIn.SAMPLE);
        connect();

        assertTrue(ShadowToast.showedToast("INFO: ATC is available"));
        assertEquals("HardWare: CL2E3372HM\nFirmWare: 22.323.62.00.143\nWebUI: 17.100.18.05.143",
                app.text(R.id.txtStatus));
        assertEquals("Test Network", app.text(R.id.Operator));
        assertEquals("001", app.text(R.id.MCC));
        assertEquals("01", app.text(R.id.MNC));
        waitForFirstPoll();
        assertEquals("LTE", app.text(R.id.NetType));
        assertTrue(app.monitor.findViewById(R.id.modeLTE).isShown());
        assertFalse(app.monitor.findViewById(R.id.modeUMTS).isShown());
        // The Rx texts carry a trailing slash; ViewModelTest traces how the modem's numbers are
        // scaled.
        assertEquals("1845.0/", app.text(R.id.freqRx));
        assertEquals("1750.0", app.text(R.id.freqTx));
        assertEquals("20/", app.text(R.id.bandwidthRx));
        assertEquals("20", app.text(R.id.bandwidthTx));
        assertEquals(View.VISIBLE, app.monitor.findViewById(R.id.freqRx).getVisibility());
        // Using the bands in ViewModelTest: -95dBm lies between -91 and -100, so it is orange.
        // SINR 13 is the lowest blue value. RSRQ -10.5 rounds down to -11, which is also blue.
        assertReading(app, R.id.RSRP, "-95dBm", ViewModelTest.ORANGE);
        assertReading(app, R.id.Sinr, "13dB", ViewModelTest.BLUE);
        assertReading(app, R.id.Rsrq, "-10.5dB", ViewModelTest.BLUE);
        assertEquals("-69dBm", app.text(R.id.Rssi));
        // The hex and decimal forms are the same numbers: 0x1F4A is 8010, and 0x1A2B3C is 1715004.
        assertEquals("1F4A", app.text(R.id.LAChex));
        assertEquals("8010", app.text(R.id.LacDec));
        assertEquals("1A2B3C", app.text(R.id.HCID));
        assertEquals("1715004", app.text(R.id.CellId));
    }

    @Test
    public void monitorsAUmtsModemWithoutAtc() throws Exception {
        modem = new ModemStandIn(umtsModem());
        connect();

        assertTrue(ShadowToast.showedToast("INFO: ATC is not available"));
        waitForFirstPoll();
        assertEquals("UMTS", app.text(R.id.NetType));
        assertTrue(app.monitor.findViewById(R.id.modeUMTS).isShown());
        assertFalse(app.monitor.findViewById(R.id.modeLTE).isShown());
        // On UMTS the frequency is INVISIBLE, not GONE, so it still takes up its space.
        assertEquals(View.INVISIBLE, app.monitor.findViewById(R.id.freqRx).getVisibility());
        // RSCP -90 lies in the blue band from -85 to -94; Ec/Io -7 is above the green edge of -8.
        assertReading(app, R.id.Rscp, "-90dBm", ViewModelTest.BLUE);
        assertReading(app, R.id.Ecio, "-7dB", ViewModelTest.GREEN);
        assertEquals("-71dBm", app.text(R.id.Rssi));
        // Without ATC, the signal API's decimal cell id 6699 is shown as is and as hex 1a2b. Lac
        // 00C8 from signal-para shows as decimal 200.
        assertEquals("6699", app.text(R.id.CellId));
        assertEquals("1a2b", app.text(R.id.HCID));
        assertEquals("00C8", app.text(R.id.LAChex));
        assertEquals("200", app.text(R.id.LacDec));
    }

    @Test
    public void disconnectStopsAndClears() throws Exception {
        modem = new ModemStandIn(ModemStandIn.SAMPLE);
        connect();
        waitForFirstPoll();
        assertEquals("LTE", app.text(R.id.NetType));

        app.press(R.id.btnConnect);

        assertEquals("Disconnected (127.0.0.1)", app.text(R.id.txtStatus));
        assertEquals("Connect...", app.text(R.id.btnConnect));
        assertTrue(app.monitor.findViewById(R.id.btnChangeIP).isEnabled());
        // Each of these texts must be empty after disconnect, not left holding the last poll's
        // values.
        for (int id : new int[] {R.id.MCC, R.id.MNC, R.id.Operator, R.id.LacDec, R.id.CellId,
                R.id.LAChex, R.id.HCID, R.id.Rssi, R.id.freqRx, R.id.freqTx, R.id.bandwidthRx, R.id.bandwidthTx}) {
            assertEquals("", app.text(id));
        }
        assertFalse(app.monitor.findViewById(R.id.modeLTE).isShown());
        assertFalse(app.monitor.findViewById(R.id.modeUMTS).isShown());
    }

    @Test
    public void aModemWithoutAtcAfterOneWithAtcIsReadWithoutIt() throws Exception {
        Path folder = umtsModem();
        // Adding add_param.xml on top of the UMTS files makes the first connection report ATC.
        copySample(folder, "config/deviceinformation/add_param.xml");
        modem = new ModemStandIn(folder);
        connect();
        assertTrue(ShadowToast.showedToast("INFO: ATC is available"));
        app.press(R.id.btnConnect);
        // The file is deleted only after disconnecting, so the first connection still saw it. The
        // second connection must detect ATC afresh rather than keep the earlier answer.
        Files.delete(folder.resolve("config/deviceinformation/add_param.xml"));

        app.press(R.id.btnConnect);
        assertTrue(ShadowToast.showedToast("INFO: ATC is not available"));
        // 6699 is the signal API's decimal cell id, which is shown only when the model reads
        // without ATC.
        assertTrue(app.waitFor(() -> app.text(R.id.CellId).equals("6699"), 10000));
    }

    @Test
    public void rotatingKeepsTheAppAndItsConnection() throws Exception {
        modem = new ModemStandIn(ModemStandIn.SAMPLE);
        connect();

        // Without the manifest's configChanges this recreates the activity, and onDestroy ends the JVM.
        RuntimeEnvironment.setQualifiers("+land");
        app.controller.configurationChange();

        // Getting the same instance back means the activity was not recreated.
        assertSame(app.monitor, app.controller.get());
        assertEquals("Disconnect", app.text(R.id.btnConnect));
        waitForFirstPoll();
        assertEquals("LTE", app.text(R.id.NetType));
    }

    @Test
    public void anOddReadingDoesNotStopThePoller() throws Exception {
        Path folder = temp.getRoot().toPath();
        // No add_param.xml is copied, so the model reads without ATC.
        copySample(folder, "api/webserver/SesTokInfo", "api/device/information", "api/net/current-plmn",
                "api/monitoring/status", "api/net/signal-para");
        // Without ATC the cell id is read as decimal.
        write(folder, "api/device/signal", "<response><cell_id>1A2B</cell_id></response>");
        modem = new ModemStandIn(folder);
        connect();
        // The assertion is inside waitForFirstPoll: a second status request comes only if the
        // poller went on after the odd cell id.
        waitForFirstPoll();
    }

    @Test
    public void aFailedFirstRequestStopsThePoller() throws Exception {
        Path folder = temp.getRoot().toPath();
        // Only the session file exists, so the device information request fails, and its URL is
        // what the toast shows.
        copySample(folder, "api/webserver/SesTokInfo");
        modem = new ModemStandIn(folder);
        app = new AppDriver("127.0.0.1");
        app.press(R.id.btnConnect);
        assertTrue(ShadowToast.showedToast("http://127.0.0.1/api/device/information"));
        assertDisconnected(app, "127.0.0.1");

        // If no new request arrives within three seconds, the poller is not running.
        int asked = modem.requests.size();
        assertFalse(app.waitFor(() -> modem.requests.size() > asked, 3000));
    }

    @Test
    public void missingModemAndFailedSessionLeaveTheAppUsable() throws Exception {
        // ping refuses the broadcast address without sending anything.
        app = new AppDriver("255.255.255.255");
        app.press(R.id.btnConnect);
        assertTrue(ShadowToast.showedToast("Error: modem not found."));
        assertDisconnected(app, "255.255.255.255");

        // An empty folder makes even the session request fail, and the toast names that URL.
        modem = new ModemStandIn(temp.getRoot().toPath());
        // A second AppDriver opens a new main screen with the local address saved.
        app = new AppDriver("127.0.0.1");
        app.press(R.id.btnConnect);
        assertEquals("http://127.0.0.1/api/webserver/SesTokInfo", ShadowToast.getTextOfLatestToast());
        assertDisconnected(app, "127.0.0.1");
    }

    @Test
    public void sessionErrorFetchesTheTokenThatLaterRequestsCarry() throws Exception {
        Path folder = temp.getRoot().toPath();
        copySample(folder, "api/webserver/token", "api/device/information", "api/net/current-plmn");
        // The session info answers with an error element instead of a response.
        write(folder, "api/webserver/SesTokInfo", "<error><code>125002</code><message></message></error>");
        modem = new ModemStandIn(folder);
        connect();

        assertEquals("Disconnect", app.text(R.id.btnConnect));
        // Logged request lines start with the path and a space and end with the token that was
        // sent. The check holds only if a device information request carried the expected token.
        assertTrue(modem.requests.stream().anyMatch(line -> line.startsWith("/api/device/information ")
                && line.endsWith(" __RequestVerificationToken=Z8xC6vB4nM2qW0eR7tY5uI3oP1aS9dF7")));
    }

    /** Saves IP_ADDRESS=127.0.0.1, opens the app and presses Connect. */
    private AppDriver connect() {
        app = new AppDriver("127.0.0.1");
        app.press(R.id.btnConnect);
        // A connection counts as made once the button reads Disconnect and Change IP is disabled.
        assertEquals("Disconnect", app.text(R.id.btnConnect));
        assertFalse(app.monitor.findViewById(R.id.btnChangeIP).isEnabled());
        return app;
    }

    /** The poller asks for the status once a poll: a second ask means the first poll is read. */
    private void waitForFirstPoll() throws InterruptedException {
        // Ten seconds bounds the wait; each waitFor round settles the looper and the tasks before
        // it checks the count.
        assertTrue(app.waitFor(() -> modem.count("/api/monitoring/status") >= 2, 10000));
    }

    private static void assertDisconnected(AppDriver app, String ip) {
        assertEquals("Disconnected (" + ip + ")", app.text(R.id.txtStatus));
        assertTrue(app.monitor.findViewById(R.id.btnConnect).isEnabled());
        assertTrue(app.monitor.findViewById(R.id.btnChangeIP).isEnabled());
    }

    private static void assertReading(AppDriver app, int id, String text, int color) {
        assertEquals(text, app.text(id));
        // The colour is compared as an ARGB int against ViewModelTest's constants.
        assertEquals(color, ((TextView) app.monitor.findViewById(id)).getCurrentTextColor());
    }

    /** A modem on UMTS without ATC. */
    private Path umtsModem() throws IOException {
        Path folder = temp.getRoot().toPath();
        copySample(folder, "api/webserver/SesTokInfo", "api/device/information", "api/net/current-plmn");
        // Network type code 41 is UMTS, as networkTypeCodesGiveTheirNames checks.
        write(folder, "api/monitoring/status", "<response><CurrentNetworkTypeEx>41</CurrentNetworkTypeEx></response>");
        write(folder, "api/device/signal", "<response><cell_id>6699</cell_id><rssi>-71dBm</rssi>"
                + "<rscp>-90dBm</rscp><ecio>-7dB</ecio></response>");
        // Lac 00C8 is hex for 200.
        write(folder, "api/net/signal-para", "<response><Lac>00C8</Lac></response>");
        return folder;
    }

    private static void copySample(Path folder, String... paths) throws IOException {
        for (String path : paths) {
            // Parent folders are created first, because the paths are nested.
            Files.createDirectories(folder.resolve(path).getParent());
            // Files.copy without options fails if the target already exists, so each path can be
            // copied into a folder only once.
            Files.copy(ModemStandIn.SAMPLE.resolve(path), folder.resolve(path));
        }
    }

    static void write(Path folder, String path, String xml) throws IOException {
        Files.createDirectories(folder.resolve(path).getParent());
        // Files.writeString creates the file or overwrites it, so a later write for the same path
        // replaces the earlier answer.
        Files.writeString(folder.resolve(path), xml);
    }
}
