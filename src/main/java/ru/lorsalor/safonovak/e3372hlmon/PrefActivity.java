package ru.lorsalor.safonovak.e3372hlmon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened by MonitorActivity's Change IP button. Holds the modem address.
 */
public class PrefActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
