/*
 * Connects to a modem's web interface at a saved address and shows its network and signal readings
 * live. A click runs pingModemTask, which pings the host once off the UI thread. On success
 * getSessionId asks the static ViewModel for a session, and on that success a Monitor starts.
 * Monitor binds the views to model properties, fires three one-off getApiResponseTask queries,
 * then polls the model every two seconds on one scheduler thread. A TextWatcher on the network
 * type view swaps the LTE and UMTS fragments, which bind to the same static model, and
 * Monitor.Stop returns the screen to the disconnected state.
 */
package ru.lorsalor.safonovak.e3372hlmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bindroid.BindingMode;
import com.bindroid.ui.UiBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

/**
 * Этот класс соедените и отображени состояния. Все начинается тут.
 * 1. Пинг модема
 * 2. Подключение к модему
 * 3. Получена сессия
 * 4. ModemConnected = true
 * 5. добавили Monitor
 * 6. добавили TextWatcher
 */
public class MonitorActivity extends Activity {
    /**
     * True between a successful session request and Stop; the connect button reads it to choose
     * between starting a ping and stopping the monitor.
     */
    private boolean isConnected = false;
    /**
     * Set from the model after the add_param.xml query; while true each polling cycle queries
     * add_param.xml instead of signal-para. Monitor.Stop resets it to false.
     */
    private boolean isAtcAvailable = false;
    /**
     * Null until a session is obtained; ClearTextViews and onDestroy set it back to null.
     */
    private Monitor monitor;
    private TextView txtStatus;
    private TextView MCC;
    private TextView MNC;
    private TextView Operator;
    private TextView NetType;
    private TextView LacDec;
    private TextView CellId;
    private TextView LacHex;
    private TextView HCID;
    private TextView Rssi;
    private TextView freqRx;
    private TextView freqTx;
    private TextView bandWidthRx;
    private TextView bandWidthTx;
    private Button btnConnect;
    private Button btnChangeIP;
    /**
     * Read from default shared preferences under IP_ADDRESS and also shown in the disconnected
     * status text.
     */
    private String modemIP;
    private FragmentLTE fragmentLTE;
    private FragmentUMTS fragmentUMTS;
    /**
     * Static so the static fragment classes can bind to it; created anew in each onCreate and set
     * to null in onDestroy.
     */
    private static ViewModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each log tag gets the calling line number appended after a colon.
        Timber.plant(new Timber.DebugTree() {
            @NotNull
            @Override
            protected String createStackElementTag(@NotNull StackTraceElement element) {
                return super.createStackElementTag(element) + ":" + element.getLineNumber();
            }
        });
        setContentView(R.layout.activity_monitor);
        model = new ViewModel();
        fragmentLTE = new FragmentLTE();
        fragmentUMTS = new FragmentUMTS();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Both fragments are added hidden to the same container; the NetType watcher later shows
        // one and hides the other.
        fragmentTransaction.add(R.id.fragmentContainer, fragmentUMTS);
        fragmentTransaction.hide(fragmentUMTS);

        fragmentTransaction.add(R.id.fragmentContainer, fragmentLTE);
        fragmentTransaction.hide(fragmentLTE);
        fragmentTransaction.commit();

        txtStatus = findViewById(R.id.txtStatus);
        MCC = findViewById(R.id.MCC);
        MNC = findViewById(R.id.MNC);
        Operator = findViewById(R.id.Operator);
        NetType = findViewById(R.id.NetType);
        LacDec = findViewById(R.id.LacDec);
        CellId = findViewById(R.id.CellId);
        LacHex = findViewById(R.id.LAChex);
        HCID = findViewById(R.id.HCID);
        Rssi = findViewById(R.id.Rssi);
        freqRx = findViewById(R.id.freqRx);
        freqTx = findViewById(R.id.freqTx);
        bandWidthRx = findViewById(R.id.bandwidthRx);
        bandWidthTx = findViewById(R.id.bandwidthTx);
        btnConnect = findViewById(R.id.btnConnect);
        btnChangeIP = findViewById(R.id.btnChangeIP);
        // getSavedIP must run before setIsModemConnected, because the status text built there
        // includes modemIP.
        getSavedIP();
        setIsModemConnected(false);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While disconnected a click starts the ping, session and monitor chain; while
                // connected it stops the monitor, which also resets the buttons.
                if (!isConnected) {
                    new pingModemTask().execute();
                } else {
                    if (monitor != null) monitor.Stop();
                }
            }
        });

        btnChangeIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrefActivity.class);
                // The result code is not inspected; onActivityResult rereads the saved address
                // whatever the settings screen returned.
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSavedIP();
        setIsModemConnected(false);
    }

    private void getSavedIP() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        modemIP = sp.getString("IP_ADDRESS", "192.168.8.1");
        // The model gets the same host, so its requests go to the address shown in the status.
        model.setHostIp(modemIP);
    }

    /**
     * One-way bindings copy model properties into the views, so the polling thread only has to
     * update the model; runs on each Monitor.Start.
     */
    private void BindView() {
        UiBinder.bind(MonitorActivity.this, R.id.MCC, "Text", model, "MCC", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.MNC, "Text", model, "MNC", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.Operator, "Text", model, "FullName", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.NetType, "Text", model, "NetType", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.LacDec, "Text", model, "LacDec", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.CellId, "Text", model, "CellId", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.LAChex, "Text", model, "LacHex", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.HCID, "Text", model, "HexCellID", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.Rssi, "Text", model, "Rssi", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.freqRx, "Text", model, "FreqRx", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.freqTx, "Text", model, "FreqTx", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.bandwidthRx, "Text", model, "BandwidthRx", BindingMode.ONE_WAY);
        UiBinder.bind(MonitorActivity.this, R.id.bandwidthTx, "Text", model, "BandwidthTx", BindingMode.ONE_WAY);
    }

    @SuppressLint("SetTextI18n")
    private void ClearTextViews() {
        MCC.setText("");
        MNC.setText("");
        Operator.setText("");
        // Stop calls this while the watcher is still attached, so this text change commits a show
        // of the UMTS fragment; the transaction below is committed after it and hides both
        // fragments again.
        NetType.setText("NetType");
        LacDec.setText("");
        CellId.setText("");
        LacHex.setText("");
        HCID.setText("");
        Rssi.setText("");
        freqRx.setText("");
        freqTx.setText("");
        bandWidthRx.setText("");
        bandWidthTx.setText("");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(fragmentUMTS);
        fragmentTransaction.hide(fragmentLTE);
        fragmentTransaction.commit();
        // Dropping the monitor lets the next connect create a fresh one with a new scheduler.
        monitor = null;
    }

    /**
     * Failures get a long toast; display below uses a short one for notices.
     */
    private void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void display(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("SetTextI18n")
    private void setIsModemConnected(boolean value) {
        if (!value) {
            isConnected = false;
            btnConnect.setEnabled(true);
            btnConnect.setText("Connect...");
            txtStatus.setText("Disconnected (" + modemIP + ")");
            btnChangeIP.setEnabled(true);
        } else {
            isConnected = true;
            btnConnect.setEnabled(true);
            btnConnect.setText("Disconnect");
            btnChangeIP.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        if (monitor != null) {
            // Only the scheduler is shut down here; the view reset that Stop also performs is
            // skipped because the activity is going away.
            monitor.stopSheduler();
            monitor = null;
        }
        model = null;
        super.onDestroy();
        // Помогает завершить все потоки при закрытии приложения.
        System.exit(0);
    }

    @SuppressLint("StaticFieldLeak")
    private class pingModemTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            btnConnect.setEnabled(false);
            btnChangeIP.setEnabled(false);
            // Rereads the address so a change saved in the settings screen applies to this
            // attempt.
            getSavedIP();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // publishProgress with no values only triggers onProgressUpdate on the UI thread to
            // show the connecting status.
            publishProgress();
            return pingModem();
        }

        @Override
        protected void onPostExecute(Boolean pingResult) {
            if (pingResult) {
                new getSessionId().execute("/api/webserver/SesTokInfo");
            } else {
                onError("Error: modem not found.");
                setIsModemConnected(false);
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onProgressUpdate(Void... values) {
            txtStatus.setText("Connecting...");
        }

        /**
         * Runs the system ping command for one packet with a one-second deadline and treats exit
         * code 0 as success. An unreachable host gives a nonzero exit code and so false, as does
         * an IOException or an interrupt.
         */
        private boolean pingModem() {
            StringBuilder pingOutput = new StringBuilder();
            // Starts nonzero so that if exec yields no process the result is false.
            int exitValue = 1;

            try {
                String cmd = "ping -c 1 -w 1 " + modemIP;
                Process process = Runtime.getRuntime().exec(cmd);
                if (process != null) {
                    // The output is read only after the process has exited, and it is just logged,
                    // never parsed.
                    exitValue = process.waitFor();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        pingOutput.append(line).append("\n");
                    }
                    reader.close();
                    process.destroy();
                }

                Timber.w(pingOutput.toString());

                return exitValue == 0;

            } catch (IOException | InterruptedException e) {
                Timber.e(e, "PING ERROR");
                return false;
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class getSessionId extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                model.getSessionID(urls[0]);
            } catch (NumberFormatException | XmlPullParserException | IOException e) {
                // Falls back to toString when the exception has no message, so onPostExecute never
                // gets null.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return "Connected";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("Connected")) {
                setIsModemConnected(true);
                // Начинаем наблюдать за модемом.
                monitor = new Monitor();
                monitor.Start();
            } else {
                onError(result);
                setIsModemConnected(false);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class getApiResponseTask extends AsyncTask<String, Void, String> {
        String partialUrl = "";

        @Override
        protected String doInBackground(String... urls) {
            partialUrl = urls[0];
            try {
                model.Update(partialUrl);
            } catch (NumberFormatException | XmlPullParserException | IOException e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return "Connected";
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            if (result.equals("Connected")) {
                // For add_param.xml the ATC flag is read first and control then reaches the device
                // information case, so both paths end by writing the versions to the status;
                // current-plmn needs nothing beyond the model update.
                switch (partialUrl) {
                    case "/config/deviceinformation/add_param.xml":
                        isAtcAvailable = model.getAtcIsAvailable();
                        if (isAtcAvailable) {
                            display("INFO: ATC is available");
                        }
                        // falls through: the device versions are shown as well
                    case "/api/device/information":
                        txtStatus.setText(
                                "HardWare: " + model.getHardwareVersion() + "\n" +
                                        "FirmWare: " + model.getFirmWareVersion() + "\n" +
                                        "WebUI: " + model.getWebUIVersion());
                        break;
                    case "/api/net/current-plmn":
                        break;
                }
            } else if (partialUrl.equalsIgnoreCase("/config/deviceinformation/add_param.xml")) {
                isAtcAvailable = model.getAtcIsAvailable();
                display("INFO: ATC is not available");
            } else {
                // Any other failure stops the monitor and resets the screen before showing the
                // error.
                if (monitor != null) monitor.Stop();
                setIsModemConnected(false);
                onError(result);
            }
        }
    }

    /**
     * Owns the polling scheduler and the NetType watcher for one connection; Start runs on the UI
     * thread once per session and Stop undoes it.
     */
    private class Monitor {
        private ScheduledExecutorService scheduler;
        private TextWatcher netTypeWatcher;

        Monitor() {
            // One thread is enough because a fixed-rate task never runs concurrently with itself.
            scheduler = Executors.newScheduledThreadPool(1);
        }

        @SuppressLint("CommitTransaction")
        void Start() {
            BindView();
            // The watcher is kept in a field so Stop can remove exactly this listener.
            NetType.addTextChangedListener(netTypeWatcher = new TextWatcher() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Only the exact text LTE shows the LTE fragment and the frequency and
                    // bandwidth views; any other value, empty included, shows UMTS and makes those
                    // views invisible while keeping their space.
                    if (text.toString().equals("LTE")) {
                        fragmentTransaction.show(fragmentLTE);
                        fragmentTransaction.hide(fragmentUMTS);
                        freqRx.setVisibility(View.VISIBLE);
                        freqTx.setVisibility(View.VISIBLE);
                        bandWidthRx.setVisibility(View.VISIBLE);
                        bandWidthTx.setVisibility(View.VISIBLE);
                    } else {
                        fragmentTransaction.hide(fragmentLTE);
                        fragmentTransaction.show(fragmentUMTS);
                        freqRx.setVisibility(View.INVISIBLE);
                        freqTx.setVisibility(View.INVISIBLE);
                        bandWidthRx.setVisibility(View.INVISIBLE);
                        bandWidthTx.setVisibility(View.INVISIBLE);
                    }
                    fragmentTransaction.commit();
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // The add_param.xml result sets isAtcAvailable, which the polling task reads; until
            // that result arrives the poll uses signal-para.
            new getApiResponseTask().execute("/api/device/information");
            new getApiResponseTask().execute("/api/net/current-plmn");
            new getApiResponseTask().execute("/config/deviceinformation/add_param.xml");

            final Runnable scheduledTask = new Runnable() {
                public void run() {
                    try {
                        // isAtcAvailable is written on the UI thread and read here on the
                        // scheduler thread.
                        if (isAtcAvailable) {
                            model.Update("/config/deviceinformation/add_param.xml");
                        } else {
                            model.Update("/api/net/signal-para");
                        }
                        model.Update("/api/monitoring/status");
                        model.Update("/api/device/signal");
                    } catch (NumberFormatException | IOException | XmlPullParserException e) {
                        Timber.e(e, "MONITOR ERROR:");
                    }
                }
            };

            // First cycle after 1 second, then every 2 seconds: at 1 s, 3 s, 5 s and so on.
            scheduler.scheduleAtFixedRate(scheduledTask, 1, 2, TimeUnit.SECONDS);
        }

        void Stop() {
            // The scheduler is shut down first so no new poll starts while the views are cleared.
            stopSheduler();
            ClearTextViews();
            NetType.removeTextChangedListener(netTypeWatcher);
            setIsModemConnected(false);
            // Cleared last so the next Start polls signal-para until add_param.xml reports
            // otherwise.
            isAtcAvailable = false;
        }

        void stopSheduler() {
            // shutdownNow also interrupts a cycle that is running.
            if (scheduler != null) scheduler.shutdownNow();
        }
    }

    /**
     * Binds the LTE signal readings and their colours from the static model when its view is
     * created, so model must already be set.
     */
    public static class FragmentLTE extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View view = inflater.inflate(R.layout.fragment_lte, container, false);
            UiBinder.bind(view, R.id.RSRP, "Text", model, "Rsrp", BindingMode.ONE_WAY);
            UiBinder.bind(view, R.id.Sinr, "Text", model, "Sinr", BindingMode.ONE_WAY);
            UiBinder.bind(view, R.id.Rsrq, "Text", model, "Rsrq", BindingMode.ONE_WAY);
            // From Android O the colour properties are bound directly; older versions bind the
            // ColorStateList properties instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UiBinder.bind(view, R.id.RSRP, "TextColor", model, "RsrpColor", BindingMode.ONE_WAY);
                UiBinder.bind(view, R.id.Sinr, "TextColor", model, "SinrColor", BindingMode.ONE_WAY);
                UiBinder.bind(view, R.id.Rsrq, "TextColor", model, "RsrqColor", BindingMode.ONE_WAY);
            } else {
                UiBinder.bind(view, R.id.RSRP, "TextColor", model, "RsrpColorStateList", BindingMode.ONE_WAY);
                UiBinder.bind(view, R.id.Sinr, "TextColor", model, "SinrColorStateList", BindingMode.ONE_WAY);
                UiBinder.bind(view, R.id.Rsrq, "TextColor", model, "RsrqColorStateList", BindingMode.ONE_WAY);
            }
            return view;
        }
    }

    /**
     * UMTS counterpart of FragmentLTE, with two readings and their colours bound the same way.
     */
    public static class FragmentUMTS extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View view = inflater.inflate(R.layout.fragment_umts, container, false);
            UiBinder.bind(view, R.id.Rscp, "Text", model, "Rscp", BindingMode.ONE_WAY);
            UiBinder.bind(view, R.id.Ecio, "Text", model, "Ecio", BindingMode.ONE_WAY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UiBinder.bind(view, R.id.Rscp, "TextColor", model, "RscpColor", BindingMode.ONE_WAY);
                UiBinder.bind(view, R.id.Ecio, "TextColor", model, "EcioColor", BindingMode.ONE_WAY);
            } else {
                UiBinder.bind(view, R.id.Rscp, "TextColor", model, "RscpColorStateList", BindingMode.ONE_WAY);
                UiBinder.bind(view, R.id.Ecio, "TextColor", model, "EcioColorStateList", BindingMode.ONE_WAY);
            }
            return view;
        }

    }
}
