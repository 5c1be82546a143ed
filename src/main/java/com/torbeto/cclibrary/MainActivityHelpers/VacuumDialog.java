/*
 * Asks for confirmation and then cleans the metadata database on a background thread. A
 * non-cancellable progress dialog covers the UI until the work ends. The context kept by show is
 * used by the task to build and word that progress dialog.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

public class VacuumDialog {
    private Context context;

    public void show(Context context) {
        // Stored for the Vacuumer, which reads it in its constructor; show must run before a task
        // is created.
        this.context = context;
        AlertDialog.Builder alert = Data.getBuilder(context);
        alert.setTitle(R.string.cleanDatabase);
        alert.setMessage(context.getString(R.string.cleanDatabaseMessage));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Vacuumer vacuumerTask = new Vacuumer();
                // The task is created and started on the UI thread, so onPreExecute shows the
                // progress dialog before the background work begins.
                vacuumerTask.execute();
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        // Errors while showing the confirmation are ignored, so nothing appears and no clean-up
        // starts.
        try {
            alert.show();
        } catch (Throwable e) {
        }
    }

    /**
     * Asynchronous vacuum manager
     */
    private class Vacuumer extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;

        public Vacuumer() {
            // The progress dialog is built here with the context set by show, then configured and
            // shown in onPreExecute.
            dialog = Data.getProgressDialog(context, "");
        }

        protected void onPreExecute() {
            dialog.setCanceledOnTouchOutside(false);
            // Back presses and outside taps cannot close it, so the dialog stays until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage(context.getString(R.string.cleanDatabaseProgressTitle));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Any error from the clean-up is ignored, and the task still reaches
                // onPostExecute.
                MetadataManager.getInstance().vacuumDatabase();
            } catch (Throwable e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // Dismissal is guarded and errors are ignored, so a dialog that is no longer
                // showing is left alone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable e) {
            }
        }
    }

}
