/*
 * A DialogPreference base that keeps the summary present at construction and offers helpers for an
 * OK/Cancel alert dialog and for integer parsing.
 */
package ru.lorsalor.safonovak.e3372hlmon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

class OriginalDialogPreference extends DialogPreference {

    /**
     * Stays empty unless the preference already had a summary when constructed.
     */
    private String _summary = "";

    OriginalDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        CharSequence summary = getSummary();
        if (summary != null) {
            setDefaultSummary((String) summary);
        }
    }

    /**
     * 標準の「Summary」に文字を設定します。
     * (ダイアログを開いて設定した文字ではなく、指定文字を表示したいときに使います。)
     */
    private void setDefaultSummary(String summary) {
        _summary = summary;
    }

    public String getDefaultSummary() {
        return _summary;
    }

    /**
     * The message is optional and the given view is set as content; OK calls the listener and
     * Cancel only dismisses.
     */
    void showCustumDialog(Context context, String dialogTitle, String dialogMessage, View view, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(dialogTitle);
        if (dialogMessage != null) {
            builder.setMessage(dialogMessage);
        }
        builder.setView(view);
        builder.setPositiveButton("OK", listener);
        builder.setNegativeButton("Cancel", null);
        builder.create();
        builder.show();
    }

    /**
     * Returns 0 for any text that does not parse, so callers cannot tell "0" from bad input; isInt
     * tells them apart.
     */
    int toInt(String s) {
        int n = 0;

        try {
            n = Integer.parseInt(s);
        } catch (Exception e) {
        }

        return n;
    }

    /**
     * True only when Integer.parseInt accepts the text, so false for "12a", null or a value above
     * Integer.MAX_VALUE.
     */
    boolean isInt(String s) {
        boolean ret = false;

        try {
            Integer.parseInt(s);
            ret = true;
        } catch (NumberFormatException nfe) {
        }

        return ret;
    }
}
