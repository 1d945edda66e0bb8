package com.fentenix.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while a pay order is requested. Dialog.dismiss may be called from any
 * thread, so dismissDialog serves worker threads too.
 */
public class IPayLoadingDialog {
    private static ProgressDialog dialog = null;

    public static void showDialog(Context context, String message) {
        dismissDialog();
        dialog = ProgressDialog.show(context, null, message, true, false);
    }

    public static void dismissDialog() {
        ProgressDialog shown = dialog;
        dialog = null;
        if (shown != null) {
            shown.dismiss();
        }
    }
}
