/*
 * Polls a modem's HTTP interface at a host address shared by every instance, reads each XML reply
 * with a pull parser, and stores the tag texts in trackable fields that the public getters expose.
 * getSessionID fetches a session value, and a verification token through Update when the reply
 * holds an error tag; Update then sends both as request headers whenever they are non-empty. Which
 * endpoint path Update receives, together with the static ATC flag, decides whether cell id, RSSI
 * and Lac tags are applied. The flag is set only by a Lac tag in an add_param.xml reply read after
 * the last session fetch. The getters also derive display values: MCC and MNC, decimal LAC, a
 * network type name, and one of four colours per signal reading.
 */
package ru.lorsalor.safonovak.e3372hlmon;

import android.content.res.ColorStateList;
import android.graphics.Color;

import com.bindroid.trackable.TrackableField;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ViewModel {
    /**
     * Static, so every instance shares it; when true, cell_id text is read as hex and "dBm" is
     * appended to RSSI, and the signal and signal-para endpoints no longer overwrite cell id, RSSI
     * or Lac.
     */
    private static boolean _isAtcAvailable;
    private static String _modemIP = "192.168.8.1";
    /**
     * Per instance, unlike the static flag it guards; true means the next decoded Lac tag may
     * still turn ATC availability on.
     */
    private boolean _isCheckingAtc = true;
    /**
     * Taken from the SesInfo tag and sent as the Cookie header with ";" appended; while empty, no
     * Cookie header is sent.
     */
    private static String mSessionID = "";
    /**
     * Taken from a token tag and sent as the __RequestVerificationToken header; while empty, that
     * header is left out.
     */
    private static String mToken = "";
    /**
     * Each value sits in a TrackableField and is read through get and written through set in the
     * accessors below.
     */
    private final TrackableField<String> hardwareVersion = new TrackableField<String>();
    private final TrackableField<String> firmwareVersion = new TrackableField<String>();
    private final TrackableField<String> webUIVersion = new TrackableField<String>();
    private final TrackableField<String> fullName = new TrackableField<String>();
    private final TrackableField<String> numeric = new TrackableField<String>();
    private final TrackableField<String> cellId = new TrackableField<String>();
    private final TrackableField<String> hexCellID = new TrackableField<String>();
    private final TrackableField<String> rsrq = new TrackableField<String>();
    private final TrackableField<String> rsrp = new TrackableField<String>();
    private final TrackableField<String> rssi = new TrackableField<String>();
    private final TrackableField<String> sinr = new TrackableField<String>();
    private final TrackableField<String> rscp = new TrackableField<String>();
    private final TrackableField<String> ecio = new TrackableField<String>();
    private final TrackableField<String> mode = new TrackableField<String>();
    private final TrackableField<String> lacHex = new TrackableField<String>();
    private final TrackableField<String> currentNetTypeEx = new TrackableField<String>();
    private final TrackableField<String> FreqRx = new TrackableField<String>();
    private final TrackableField<String> FreqTx = new TrackableField<String>();
    private final TrackableField<String> BandwidthRx = new TrackableField<String>();
    private final TrackableField<String> BandwidthTx = new TrackableField<String>();
    /**
     * Built once when the class loads and wrapped as unmodifiable, so lookups from getNetType
     * cannot change it.
     */
    final private static Map<Integer, String> NET_MODE = createMap();

    // global setting
    public void setHostIp(String host) {
        // Static target, so the new host applies to every instance's later requests, not just this
        // one.
        _modemIP = host;
    }

    public Boolean getAtcIsAvailable(){
        return _isAtcAvailable;
    }

    public void setAtcIsAvailable(boolean isAtcAvailable){
        _isAtcAvailable = isAtcAvailable;
    }

    public String getHardwareVersion() {
        return hardwareVersion.get();
    }
    private void setHardwareVersion(String hw) {
        hardwareVersion.set(hw);
    }
    public String getFirmWareVersion() {
        return firmwareVersion.get();
    }
    private void setFirmWareVersion(String fw) {
        firmwareVersion.set(fw);
    }
    public String getWebUIVersion() {
        return webUIVersion.get();
    }
    private void setWebUIVersion(String webUI) {
        webUIVersion.set(webUI);
    }
    public String getFullName() {
        return fullName.get();
    }
    private void setFullName(String fullName) {
        this.fullName.set(fullName);
    }
    public String getNumeric() {
        return numeric.get();
    }
    private void setNumeric(String numeric) {
        this.numeric.set(numeric);
    }
    // first three digits of the operator code
    public String getMCC() {
        // Assumes the code has at least three characters, or substring throws; "12345" gives
        // "123".
        if (getNumeric().length() > 0)
            return getNumeric().substring(0, 3);
        return "";
    }
    // rest of the operator code after the MCC
    public String getMNC() {
        // Everything after the first three characters, so "12345" gives "45" and a three-character
        // code gives "".
        if (getNumeric().length() > 0)
            return getNumeric().substring(3);
        return "";
    }
    public String getCellId() {
        return cellId.get();
    }
    private void setCellId(String cellId) {
        this.cellId.set(cellId);
    }
    public String getHexCellID() {
        return hexCellID.get();
    }
    private void setHexCellID(String hexCellId) {
        this.hexCellID.set(hexCellId);
    }
    public String getRsrq() {
        return rsrq.get();
    }
    private void setRsrq(String rsrq) {
        this.rsrq.set(rsrq);
    }
    public String getRsrp() {
        return rsrp.get();
    }
    private void setRsrp(String rsrp) {
        this.rsrp.set(rsrp);
    }
    public String getRssi() {
        return rssi.get();
    }
    private void setRssi(String rssi) {
        this.rssi.set(rssi);
    }
    public String getSinr() {
        return sinr.get();
    }
    private void setSinr(String sinr) {
        this.sinr.set(sinr);
    }
    public String getRscp() {
        return rscp.get();
    }
    private void setRscp(String rscp) {
        this.rscp.set(rscp);
    }
    public String getEcio() {
        return ecio.get();
    }
    private void setEcio(String ecio) {
        this.ecio.set(ecio);
    }
    public String getMode() {
        return mode.get();
    }
    private void setMode(String mode) {
        this.mode.set(mode);
    }
    public String getLacHex() {
        return lacHex.get();
    }
    public void setLacHex(String lacHex) {
        this.lacHex.set(lacHex);
    }
    public String getLacDec() {
        // Parses the stored hex text as base 16, so "1F4" gives "500"; text that is not hex throws
        // NumberFormatException.
        if (getLacHex().length() > 0)
            return String.valueOf(Long.parseLong(getLacHex(), 16));
        return "";
    }
    public String getCurrentNetTypeEx() {
        return currentNetTypeEx.get();
    }
    private void setCurrentNetTypeEx(String currentNetTypeEx) {
        this.currentNetTypeEx.set(currentNetTypeEx);
    }
    // network type code to text convert
    public String getNetType() {
        // Parses the stored code and looks it up, so "19" and "101" both give "LTE"; a code with
        // no entry, such as 20, gives null, and non-numeric text throws NumberFormatException.
        if(getCurrentNetTypeEx() != null)
            return NET_MODE.get(Integer.parseInt(getCurrentNetTypeEx()));
        return "";
    }
    public String getFreqRx() {
        return FreqRx.get();
    }
    public void setFreqRx(String freqRx) {
        // Empty input leaves the previous value in place; otherwise a dot goes before the last
        // digit and a slash is appended, so "18500" becomes "1850.0/".
        if (freqRx.length() > 0) {
            StringBuilder freq = new StringBuilder(freqRx);
            freqRx = freq.insert(freqRx.length() - 1, ".").toString() + "/";
            this.FreqRx.set(freqRx);
        }
    }
    public String getFreqTx() {
        return FreqTx.get();
    }
    /**
     * Same dot insertion as setFreqRx but with no trailing slash, so "17500" becomes "1750.0";
     * empty input keeps the old value.
     */
    public void setFreqTx(String freqTx) {
        if (freqTx.length() > 0) {
            StringBuilder freq = new StringBuilder(freqTx);
            freqTx = freq.insert(freqTx.length() - 1, ".").toString();
            this.FreqTx.set(freqTx);
        }
    }
    public String getBandwidthRx() {
        return BandwidthRx.get();
    }
    public void setBandwidthRx(String bandwidthRx) {
        // Drops the last three characters and appends a slash, so "20000" becomes "20/"; input of
        // one or two characters makes substring throw StringIndexOutOfBoundsException.
        if (bandwidthRx.length() > 0) {
            bandwidthRx = bandwidthRx.substring(0, bandwidthRx.length() - 3) + "/";
            this.BandwidthRx.set(bandwidthRx);
        }
    }
    public String getBandwidthTx() {
        return BandwidthTx.get();
    }
    public void setBandwidthTx(String bandwidthTx) {
        // Same trimming as setBandwidthRx without the slash, so "20000" becomes "20"; empty input
        // keeps the old value.
        if (bandwidthTx.length() > 0) {
            bandwidthTx = bandwidthTx.substring(0, bandwidthTx.length() - 3);
            this.BandwidthTx.set(bandwidthTx);
        }
    }

    // System Metods

    public int getRsrpColor() {
        String color;
        // The reading goes through GetIntFromString, so unit text is ignored and a value with no
        // number counts as 0.
        int num = GetIntFromString(getRsrp());

        // Bands are tested from best to worst, so the first threshold met wins; "-95dBm" gives
        // -95, fails -80 and -90, meets -100 and takes the third colour.
        if (num >= -80)
            color = "#ff00ff00";
        else if (num >= -90)
            color = "#ff33b5e5";
        else if (num >= -100)
            color = "#ffffbb33";
        else
            color = "#ffff0000";

        return Color.parseColor(color);
    }

    public int getSinrColor() {
        String color;
        int num = GetIntFromString(getSinr());

        // "15dB" gives 15, below 20 but at least 13, so it takes the second colour; any negative
        // SINR takes the last one.
        if (num >= 20)
            color = "#ff00ff00";
        else if (num >= 13)
            color = "#ff33b5e5";
        else if (num >= 0)
            color = "#ffffbb33";
        else
            color = "#ffff0000";

        return Color.parseColor(color);
    }

    public int getRsrqColor() {
        String color;
        int num = GetIntFromString(getRsrq());

        // Flooring pushes fractions down a band edge: "-10.5dB" becomes -11, misses -10 and lands
        // in the at-least -15 band.
        if (num >= -10)
            color = "#ff00ff00";
        else if (num >= -15)
            color = "#ff33b5e5";
        else if (num >= -20)
            color = "#ffffbb33";
        else
            color = "#ffff0000";

        return Color.parseColor(color);
    }

    public int getRscpColor() {
        String color;
        int num = GetIntFromString(getRscp());

        // "-84" or higher gets the first colour, -94 to -85 the second, -105 to -95 the third, and
        // anything lower the last.
        if (num >= -84)
            color = "#ff00ff00";
        else if (num >= -94)
            color = "#ff33b5e5";
        else if (num >= -105)
            color = "#ffffbb33";
        else
            color = "#ffff0000";

        return Color.parseColor(color);
    }

    public int getEcioColor() {
        String color;
        int num = GetIntFromString(getEcio());

        // Same four-band pattern as the other colours, with "-9dB" falling in the second band.
        if (num >= -8)
            color = "#ff00ff00";
        else if (num >= -10)
            color = "#ff33b5e5";
        else if (num >= -15)
            color = "#ffffbb33";
        else
            color = "#ffff0000";

        return Color.parseColor(color);
    }

    public ColorStateList getRsrpColorStateList() {
        // A single empty state set matches every view state, so the list always yields the RSRP
        // colour computed at the time of the call.
        return new ColorStateList(
                new int[][]{new int[0]},
                new int[]{getRsrpColor()});
    }

    public ColorStateList getSinrColorStateList() {
        // Same single-state wrapper for the SINR colour.
        return new ColorStateList(
                new int[][]{new int[0]},
                new int[]{getSinrColor()});
    }

    public ColorStateList getRsrqColorStateList() {
        // Same single-state wrapper for the RSRQ colour.
        return new ColorStateList(
                new int[][]{new int[0]},
                new int[]{getRsrqColor()});
    }

    public ColorStateList getRscpColorStateList() {
        // Same single-state wrapper for the RSCP colour.
        return new ColorStateList(
                new int[][]{new int[0]},
                new int[]{getRscpColor()});
    }

    public ColorStateList getEcioColorStateList() {
        // Same single-state wrapper for the Ec/Io colour.
        return new ColorStateList(
                new int[][]{new int[0]},
                new int[]{getEcioColor()});
    }

    // System Metods (not for Databinding)

    private int GetIntFromString(String value){
        // Returns the last number found in the text, rounded down, or 0 when there is none, so
        // "-95dBm" gives -95, "-10.5dB" gives -11 and unit suffixes are ignored.
        int res = 0;
        Pattern pattern = Pattern.compile("[-]?[0-9]+(.[0-9]+)?");
        Matcher m = pattern.matcher(value);
        while (m.find()) {
            // Each later match overwrites res, so only the last number in the text counts.
            res = (int) Math.floor(Double.parseDouble(m.group()));
        }
        return res;
    }

    /**
     * Reads the session reply through openStream, so unlike Update it sends no Cookie or token
     * header; the SesInfo text is stored as-is for later cookies.
     */
    public void getSessionID(String url) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        URL urlS = new URL("http://" + _modemIP + url);
        InputStream stream = urlS.openStream();
        xmlPullParser.setInput(stream, null);
        int eventType = xmlPullParser.getEventType();
        String name;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("error"))
                        Update("/api/webserver/token");
                    if (name.equalsIgnoreCase("SesInfo")) {
                        mSessionID = xmlPullParser.nextText();
                    }
                    break;
            }

            eventType = xmlPullParser.next();
        }
        stream.close();
        // Clears the ATC flag and re-arms detection, so each session probes add_param.xml afresh
        // and only its next Lac tag can set _isAtcAvailable again.
        _isAtcAvailable = false;
        _isCheckingAtc = true;
    }

    public void Update(String url) throws IOException, XmlPullParserException {
        // All three flags start false, so any path not matched below parses without touching cell
        // id, RSSI or Lac.
        boolean decodeCellId = false;
        boolean decodeRssi = false;
        boolean decodeLac = false;
        // The add_param.xml reply may supply all three values, and its Lac tag is the one that can
        // set ATC availability.
        if (url.equals("/config/deviceinformation/add_param.xml")) {
            decodeRssi = true;
            decodeCellId = true;
            decodeLac = true;
        } else if (url.equals("/api/device/signal")) {
            // With ATC available every flag stays false here, so cell id and RSSI read earlier
            // from add_param.xml are not overwritten.
            if (!_isAtcAvailable) {
                decodeLac = false;
                decodeRssi = true;
                decodeCellId = true;
            }
        }
        else if (url.equals("/api/net/signal-para")) {
            // Only Lac comes from this reply without ATC; with ATC available it too is skipped.
            if (!_isAtcAvailable) {
                decodeLac = true;
                decodeRssi = false;
                decodeCellId = false;
            }
        }


        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        URL urlS = new URL("http://" + _modemIP + url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlS.openConnection();
        // Caching is turned off so each poll reads the modem's current reply.
        urlConnection.setUseCaches(false);
        if (!mSessionID.isEmpty())
            urlConnection.setRequestProperty("Cookie", mSessionID + ";");
        if (!mToken.isEmpty())
            urlConnection.setRequestProperty("__RequestVerificationToken", mToken);
        urlConnection.connect();
        // Opening the input stream is where HTTP errors surface as IOException, before any field
        // is changed.
        InputStream stream = new BufferedInputStream(urlConnection.getInputStream());

        xmlPullParser.setInput(stream, null);
        int eventType = xmlPullParser.getEventType();
        String name;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = xmlPullParser.getName();
                    // This break only leaves the switch, so the loop still walks into the error
                    // element's children and applies any tag it recognises there.
                    if(name.equalsIgnoreCase("error")) {
                        break;
                    }
                    else if (name.equalsIgnoreCase("token")) {
                        // The token replaces the stored one and is sent on every later request.
                        mToken = safeNextText(xmlPullParser);
                    }
                    else if (name.equalsIgnoreCase("HardwareVersion")) {
                        setHardwareVersion(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("SoftwareVersion")) {
                        setFirmWareVersion(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("WebUIVersion")) {
                        setWebUIVersion(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("FullName")) {
                        setFullName(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("Numeric")) {
                        setNumeric(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("cell_id")) {
                        if (decodeCellId) {
                            // With ATC the text is hex and kept as the hex id, then converted, so
                            // "1A2B" gives a decimal id of "6699"; empty text sets only the hex
                            // id.
                            if (_isAtcAvailable) {
                                String cellId = safeNextText(xmlPullParser);
                                setHexCellID(cellId);
                                if (cellId.length() > 0)
                                    setCellId(String.valueOf(Long.parseLong(cellId, 16)));
                            } else {
                                // Without ATC the text is decimal and the hex id is derived in
                                // lower case, so "6699" gives "1a2b"; a value beyond int range
                                // makes Integer.parseInt throw.
                                String cellId = safeNextText(xmlPullParser);
                                setCellId(cellId);
                                if (cellId.length() > 0)
                                    setHexCellID(Integer.toHexString(Integer.parseInt(cellId)));
                            }
                        }
                    }
                    else if (name.equalsIgnoreCase("rsrq")) {
                        setRsrq(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("rsrp")) {
                        setRsrp(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("rssi")) {
                        if (decodeRssi) {
                            // Without ATC the text is stored as received; with ATC "dBm" is
                            // appended, so "-70" becomes "-70dBm".
                            if (!_isAtcAvailable) {
                                setRssi(safeNextText(xmlPullParser));
                            } else {
                                setRssi(safeNextText(xmlPullParser) + "dBm");
                            }
                        }
                    }
                    else if (name.equalsIgnoreCase("sinr")) {
                        setSinr(safeNextText(xmlPullParser));
                    }
                    else if (name.equals("rscp")) {
                        setRscp(safeNextText(xmlPullParser));
                    }
                    else if (name.equals("ecio")) {
                        setEcio(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("mode")) {
                        setMode(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("Lac")) {
                        // ATC availability is latched to true only by a Lac tag from add_param.xml
                        // while a check is pending, and only getSessionID sets it back to false.
                        // Clearing _isCheckingAtc here means later responses cannot change the
                        // flag until getSessionID re-arms the check.
                        if (decodeLac) {
                            if (url.equals("/config/deviceinformation/add_param.xml")) {
                                if (_isCheckingAtc) {
                                    _isAtcAvailable = true;
                                }
                            }
                            _isCheckingAtc = false;
                            // Read with plain nextText, which leaves the parser on the Lac end tag
                            // for the loop's next call.
                            setLacHex(xmlPullParser.nextText());
                        }
                    }
                    else if (name.equalsIgnoreCase("CurrentNetworkTypeEx")) {
                        // Stores the raw numeric code; getNetType turns it into a name on each
                        // read.
                        setCurrentNetTypeEx(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("freq1")) {
                        // freq1 and bandwidth1 feed the Rx fields, freq2 and bandwidth2 the Tx
                        // fields, each reformatted by its setter.
                        setFreqRx(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("bandwidth1")) {
                        setBandwidthRx(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("freq2")) {
                        setFreqTx(safeNextText(xmlPullParser));
                    }
                    else if (name.equalsIgnoreCase("bandwidth2")) {
                        setBandwidthTx(safeNextText(xmlPullParser));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;
            }

            eventType = xmlPullParser.next();
        }
        // The stream is closed before the connection is released; an exception earlier in the
        // method skips both steps.
        stream.close();
        urlConnection.disconnect();
    }

    private String safeNextText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextText returns the element's text, or "" for an empty element; if the parser is not
        // left on an end tag, nextTag moves it to the next tag before the main loop continues.
        String tmp = parser.nextText();
        if(parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return tmp;
    }

    private static Map<Integer, String> createMap() {
        // Codes are sparse, with gaps at 20, 37 to 40 and others, and several names repeat under
        // different codes, such as HSDPA under 5 and 42.
        Map<Integer, String> netMode = new HashMap<Integer, String>();
        netMode.put(0, "No Signal");
        netMode.put(1, "GSM");
        netMode.put(2, "GPRS");
        netMode.put(3, "EDGE");
        netMode.put(4, "WCDMA");
        netMode.put(5, "HSDPA");
        netMode.put(6, "HSUPA");
        netMode.put(7, "HSPA");
        netMode.put(8, "TD-SCDMA");
        netMode.put(9, "HSPA+");
        netMode.put(10, "EVDOrev.0");
        netMode.put(11, "EVDOrev.A");
        netMode.put(12, "EVDOrev.B");
        netMode.put(13, "1xRTT");
        netMode.put(14, "UMB");
        netMode.put(15, "1xEVDV");
        netMode.put(16, "3xRTT");
        netMode.put(17, "HSPA+64QAM");
        netMode.put(18, "HSPA+MIMO");
        netMode.put(19, "LTE");
        netMode.put(21, "IS95A");
        netMode.put(22, "IS95B");
        netMode.put(23, "CDMA1x");
        netMode.put(24, "EVDOrev.0");
        netMode.put(25, "EVDOrev.A");
        netMode.put(26, "EVDOrev.B");
        netMode.put(27, "Gybrid CDMA1x");
        netMode.put(28, "Gybrid EVDOrev.0");
        netMode.put(29, "Gybrid EVDOrev.A");
        netMode.put(30, "Gybrid EVDOrev.B");
        netMode.put(31, "EHRPDrev.0");
        netMode.put(32, "EHRPDrev.A");
        netMode.put(33, "EHRPDrev.B");
        netMode.put(34, "Gybrid EHRPDrev.0");
        netMode.put(35, "Gybrid EHRPDrev.A");
        netMode.put(36, "Gybrid EHRPDrev.B");
        netMode.put(41, "UMTS");
        netMode.put(42, "HSDPA");
        netMode.put(43, "HSUPA");
        netMode.put(44, "HSPA");
        netMode.put(45, "HSPA+");
        netMode.put(46, "DC-HSPA+");
        netMode.put(61, "TD-SCDMA");
        netMode.put(62, "TD-HSDPA");
        netMode.put(63, "TD-HSUPA");
        netMode.put(64, "TD-HSPA");
        netMode.put(65, "TD-HSPA+");
        netMode.put(81, "802.16E");
        netMode.put(101, "LTE");
        // The unmodifiable view makes any later put on NET_MODE throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(netMode);
    }
}
