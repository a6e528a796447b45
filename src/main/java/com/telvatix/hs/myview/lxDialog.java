/*
 * Shows a one-button AlertDialog and reports to a Callback under the caller's id. The singleton
 * holds no state, so one instance serves any number of prompts. Of the five callback methods, the
 * prompt calls only onlxDialogCommit and onlxDialogDismiss.
 */
package com.telvatix.hs.myview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Map;

public class lxDialog {

    public interface Callback {
        void onlxDialogTimeOut(int iID);

        void onlxDialogCancel(int id);

        void onlxDialogCommit(int id);

        void onlxDialogDismiss(int id);

        void onlxDialotChose(int id, Map.Entry<String, Integer> index);
    }

    private static final lxDialog instance = new lxDialog();

    public static lxDialog getInstance() {
        return instance;
    }

    /** Shows content as a prompt with an OK button; the prompt has one button whatever buttons says. */
    public void showPromptNote(Context context, final Callback callback, final int id, String content, int buttons) {
        // Tapping OK also closes the dialog, so onlxDialogCommit is followed by onlxDialogDismiss,
        // and closing it any other way calls only onlxDialogDismiss. callback must not be null.
        new AlertDialog.Builder(context)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onlxDialogCommit(id);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onlxDialogDismiss(id);
                    }
                })
                .show();
    }
}
