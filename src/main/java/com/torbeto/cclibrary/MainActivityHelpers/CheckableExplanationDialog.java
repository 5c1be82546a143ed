/*
 * Shows an explanatory alert with a "don't show again" check box and records, per key in
 * AppSettings, whether the user suppressed it. The shorter show overloads fill in defaults and
 * funnel into the String-message overload. That overload skips the dialog entirely, running onOk
 * directly, once the key is marked. Either button stores the check box state before running its
 * callback, and an optional neutral button opens a URL.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.LinkedHashMap;

public class CheckableExplanationDialog {

    public void show(Context context, int title, int message, String key, Runnable onOk) {
        show(context, title, message, key, null, onOk, null);
    }

    /**
     * A cancel button appears only when onCancel is given, because a cancelButton of 0 suppresses
     * it in the main overload. The link button uses the faq label and is shown only when url is
     * non-null.
     */
    public void show(Context context, int title, int message, String key, String url, Runnable onOk, Runnable onCancel) {
        show(context, title, context.getString(message), key, R.string.faq, url, android.R.string.ok, onOk,
                onCancel == null ? 0 : android.R.string.cancel, onCancel);
    }

    public void show(Context context, int title, int message, String key, int linkButton, String url,
                     int okButton, Runnable onOk, int cancelButton, Runnable onCancel) {
        show(context, title, context.getString(message), key, linkButton, url, okButton, onOk, cancelButton, onCancel);
    }

    public void show(final Context context, int title, String message, final String key, int linkButton, final String url,
                     int okButton, final Runnable onOk, int cancelButton, final Runnable onCancel) {
        LinkedHashMap<String, Boolean> notToShow = AppSettings.getDialogsNotToShow(context);
        // A key that is missing maps to null, which Boolean.TRUE.equals treats as not suppressed.
        // For a suppressed dialog, onOk runs as if the user had confirmed, and onCancel never
        // runs.
        if (notToShow != null && Boolean.TRUE.equals(notToShow.get(key))) {
            if (onOk != null)
                onOk.run();
            return;
        }
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dontShowAgain);
        AlertDialog.Builder builder = Data.getBuilder(context);
        // Not cancelable, so the dialog can only close through a button, and the buttons are where
        // the check box choice is remembered.
        builder.setTitle(title).setMessage(message).setView(checkBox).setCancelable(false);
        builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                remember(context, key, checkBox.isChecked());
                if (onOk != null)
                    onOk.run();
            }
        });
        if (cancelButton > 0)
            builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    remember(context, key, checkBox.isChecked());
                    if (onCancel != null)
                        onCancel.run();
                }
            });
        // The neutral button is added with no listener, and its real listener is attached after
        // show(), since getButton only returns a button once the dialog is shown. A click listener
        // set directly on the button replaces the dialog's own dismissing handler, so the dialog
        // stays open after the link is opened.
        if (url != null && linkButton > 0)
            builder.setNeutralButton(linkButton, null);
        final AlertDialog dialog = builder.show();
        if (url != null && linkButton > 0)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Throwable e) {
                    Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Only adds suppressions: an unchecked box never clears an existing entry. The map is re-read
     * on each call, so keys saved by other dialogs are kept.
     */
    private static void remember(Context context, String key, boolean dontShow) {
        if (!dontShow)
            return;
        LinkedHashMap<String, Boolean> notToShow = AppSettings.getDialogsNotToShow(context);
        if (notToShow == null)
            notToShow = new LinkedHashMap<>();
        notToShow.put(key, true);
        AppSettings.setDialogsNotToShow(context, notToShow);
    }
}
