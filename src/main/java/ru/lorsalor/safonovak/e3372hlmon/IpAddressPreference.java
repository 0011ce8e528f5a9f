/*
 * Keeps the modem address in shared preferences and mirrors it in the summary line. The first
 * value is the saved string or the XML default. A click opens an edit field, and only text that
 * isAddress accepts (four dot-separated parts, each 0 to 255) replaces the stored value.
 */
package ru.lorsalor.safonovak.e3372hlmon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The modem address entry of R.xml.preferences. A click opens an edit field with the saved
 * address; OK saves it only when it is a valid IPv4 address.
 */
public class IpAddressPreference extends OriginalDialogPreference {

    public IpAddressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore the saved string is read back. Otherwise the XML default is taken and
        // persisted at once, so even a first run leaves an address stored.
        String address = restorePersistedValue ? getPersistedString(null) : (String) defaultValue;
        persistString(address);
        setSummary(address);
    }

    @Override
    protected void onClick() {
        final EditText edit = new EditText(getContext());
        edit.setText(getPersistedString(null));
        showCustumDialog(getContext(), getContext().getString(R.string.dlgTitle), null, edit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address = edit.getText().toString();
                        // Rejected text is dropped without any message, and the stored address and
                        // summary stay as they were.
                        if (isAddress(address)) {
                            persistString(address);
                            setSummary(address);
                        }
                    }
                });
    }

    /** Four dot-separated numbers, each 0-255. */
    private boolean isAddress(String address) {
        // The -1 limit keeps trailing empty parts. So "1.2.3." yields four parts with an empty
        // last one for the per-part check, instead of dropping it and leaving three.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!isInt(part) || toInt(part) < 0 || toInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
