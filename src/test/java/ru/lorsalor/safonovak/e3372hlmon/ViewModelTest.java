/*
 * Feeds ViewModel one modem answer at a time. read wraps the given elements in a response element
 * and writes them into the modem's folder under the URL's path. It then calls Update with that
 * URL, so each assertion sees the model right after one answer. @Before points a fresh model at
 * the local modem with ATC off. Each test reuses one temporary folder, and a later read for the
 * same URL overwrites the earlier file.
 */
package ru.lorsalor.safonovak.e3372hlmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ModemStandIn;

/** ViewModel's rules, fed by the modem stand-in on 127.0.0.1 as the poller feeds them. */
@RunWith(RobolectricTestRunner.class)
public class ViewModelTest {
    /**
     * Opaque ARGB colours for the four bands, from best to worst; ConnectionTest compares text
     * colours with them.
     */
    static final int GREEN = Color.parseColor("#ff00ff00");
    static final int BLUE = Color.parseColor("#ff33b5e5");
    static final int ORANGE = Color.parseColor("#ffffbb33");
    static final int RED = Color.parseColor("#ffff0000");

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private ModemStandIn modem;
    private ViewModel model;

    @Before
    public void start() throws Exception {
        // The modem serves this temporary folder, which starts empty and is filled by read.
        modem = new ModemStandIn(temp.getRoot().toPath());
        model = new ViewModel();
        model.setHostIp("127.0.0.1");
        model.setAtcIsAvailable(false);
    }

    @After
    public void stop() {
        modem.stop();
    }

    /** The modem answers url with these elements, and the model reads them. */
    private void read(String url, String elements) throws Exception {
        Path folder = temp.getRoot().toPath();
        // substring(1) drops the leading slash so the path resolves inside the folder; an absolute
        // path would replace the folder instead.
        ConnectionTest.write(folder, url.substring(1), "<response>" + elements + "</response>");
        model.Update(url);
    }

    @Test
    public void colourBandsHoldAtTheirEdges() throws Exception {
        // RSRP, SINR, RSRQ, RSCP, Ec/Io, and the colour that all five get.
        int[][] rows = {
                {-80, 20, -10, -84, -8, GREEN},
                {-81, 19, -11, -85, -9, BLUE},
                {-90, 13, -15, -94, -10, BLUE},
                {-91, 12, -16, -95, -11, ORANGE},
                {-100, 0, -20, -105, -15, ORANGE},
                {-101, -1, -21, -106, -16, RED},
        };
        // Each pair of rows sits on both sides of a band edge, and the row's colour must hold for
        // every reading. For RSRP: -80 is green and -81 blue, -90 blue and -91 orange, -100 orange
        // and -101 red.
        for (int[] row : rows) {
            read("/api/device/signal", String.format("<rsrp>%ddBm</rsrp><sinr>%ddB</sinr><rsrq>%ddB</rsrq>"
                    + "<rscp>%ddBm</rscp><ecio>%ddB</ecio>", row[0], row[1], row[2], row[3], row[4]));
            assertEquals(row[0] + "dBm", row[5], model.getRsrpColor());
            assertEquals(row[1] + "dB", row[5], model.getSinrColor());
            assertEquals(row[2] + "dB", row[5], model.getRsrqColor());
            assertEquals(row[3] + "dBm", row[5], model.getRscpColor());
            assertEquals(row[4] + "dB", row[5], model.getEcioColor());
        }
    }

    @Test
    public void fractionalReadingsAreRoundedDown() throws Exception {
        // Every value lies half a step below a green edge. Rounding down moves it a whole step,
        // e.g. -80.5 to -81 and 19.5 to 19, so all five turn blue.
        read("/api/device/signal", "<rsrp>-80.5dBm</rsrp><sinr>19.5dB</sinr><rsrq>-10.5dB</rsrq>"
                + "<rscp>-84.5dBm</rscp><ecio>-8.5dB</ecio>");
        assertEquals(BLUE, model.getRsrpColor());
        assertEquals(BLUE, model.getSinrColor());
        assertEquals(BLUE, model.getRsrqColor());
        assertEquals(BLUE, model.getRscpColor());
        assertEquals(BLUE, model.getEcioColor());
    }

    @Test
    public void networkTypeCodesGiveTheirNames() throws Exception {
        // Before any status read, the type is an empty string.
        assertEquals("", model.getNetType());
        String[][] codes = {{"101", "LTE"}, {"19", "LTE"}, {"41", "UMTS"}, {"46", "DC-HSPA+"}, {"0", "No Signal"}};
        for (String[] code : codes) {
            read("/api/monitoring/status", "<CurrentNetworkTypeEx>" + code[0] + "</CurrentNetworkTypeEx>");
            assertEquals(code[1], model.getNetType());
        }
        // Code 20 has no name and gives null, not an empty string.
        read("/api/monitoring/status", "<CurrentNetworkTypeEx>20</CurrentNetworkTypeEx>");
        assertNull(model.getNetType());
    }

    @Test
    public void frequenciesAndBandwidthsAreFormattedAndEmptyOnesKeepTheLast() throws Exception {
        String url = "/config/deviceinformation/add_param.xml";
        // Frequencies are in tenths, so 18450 gives 1845.0. Bandwidths are divided by 1000, so
        // 20000 gives 20 and 5000 gives 5. Only the Rx texts end in a slash.
        read(url, "<freq1>18450</freq1><freq2>17500</freq2><bandwidth1>20000</bandwidth1><bandwidth2>5000</bandwidth2>");
        assertEquals("1845.0/", model.getFreqRx());
        assertEquals("1750.0", model.getFreqTx());
        assertEquals("20/", model.getBandwidthRx());
        assertEquals("5", model.getBandwidthTx());

        // Empty elements change nothing, and the last values stay.
        read(url, "<freq1></freq1><freq2></freq2><bandwidth1></bandwidth1><bandwidth2></bandwidth2>");
        assertEquals("1845.0/", model.getFreqRx());
        assertEquals("5", model.getBandwidthTx());
    }

    @Test
    public void operatorCodeSplitsIntoMccAndMnc() throws Exception {
        // The first three digits are the MCC and the rest is the MNC, whether it has two digits or
        // three.
        read("/api/net/current-plmn", "<Numeric>25001</Numeric>");
        assertEquals("250", model.getMCC());
        assertEquals("01", model.getMNC());
        read("/api/net/current-plmn", "<Numeric>310260</Numeric>");
        assertEquals("310", model.getMCC());
        assertEquals("260", model.getMNC());
        // An empty code empties both the MCC and the MNC.
        read("/api/net/current-plmn", "<Numeric></Numeric>");
        assertEquals("", model.getMCC());
        assertEquals("", model.getMNC());
    }

    @Test
    public void cellIdentityComesFromAddParamWithAtcAndFromTheSignalApiWithout() throws Exception {
        // Without ATC, cell id 6699 shows in hex as lowercase 1a2b, and Lac 00C8 from signal-para
        // shows as decimal 200.
        read("/api/device/signal", "<cell_id>6699</cell_id><rssi>-71dBm</rssi>");
        read("/api/net/signal-para", "<Lac>00C8</Lac>");
        assertFalse(model.getAtcIsAvailable());
        assertEquals("1a2b", model.getHexCellID());
        assertEquals("-71dBm", model.getRssi());
        assertEquals("200", model.getLacDec());

        // add_param.xml's Lac shows ATC: from then on its hex cell id and bare rssi count, and the
        // signal APIs' cell id, rssi and Lac are passed over.
        model = new ViewModel();
        // From add_param.xml, Lac 1F4A becomes 8010 and hex cell id 1A2B3C becomes 1715004, and
        // the bare rssi -69 gains dBm.
        read("/config/deviceinformation/add_param.xml", "<Lac>1F4A</Lac><cell_id>1A2B3C</cell_id><rssi>-69</rssi>");
        assertTrue(model.getAtcIsAvailable());
        assertEquals("8010", model.getLacDec());
        assertEquals("1715004", model.getCellId());
        assertEquals("-69dBm", model.getRssi());
        read("/api/device/signal", "<cell_id>6699</cell_id><rssi>-71dBm</rssi>");
        read("/api/net/signal-para", "<Lac>00C8</Lac>");
        assertEquals("1715004", model.getCellId());
        assertEquals("-69dBm", model.getRssi());
        assertEquals("1F4A", model.getLacHex());
    }
}
