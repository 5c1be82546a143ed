/*
 * Fetches one book's metadata and thumbnail on a background thread while a spinner dialog shows,
 * then hands the JSON text to the details screen. A static reference to the running task lets the
 * screen detach it on pause and reattach it on resume, so the result reaches whichever screen is
 * current. downloadMetadata must start the task; onPause and onResume do nothing unless a task is
 * pending.
 */
package com.torbeto.cclibrary.Opds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;

import org.json.JSONObject;

// Download of book details (and thumbnail) from server.
public class BookDetailsDownloader extends AsyncTask<Void, Void, String> {
    /**
     * Set while a download is pending and cleared on completion or cancel, so onResume can tell
     * whether a task is still running.
     */
    private static BookDetailsDownloader instance = null;
    static void downloadMetadata(OpdsBookDetails activity, HttpConnection httpConnection, String uuid) {
        instance = new BookDetailsDownloader();
        instance.activity = activity;
        instance.uuid = uuid;
        instance.helpers = new BookDownloaderHelpers(activity, httpConnection);
        instance.execute();
    }

    private OpdsBookDetails activity;
    private ProgressDialog dialog = null;
    private String uuid;
    private BookDownloaderHelpers helpers;

    private BookDetailsDownloader() {}

    @Override
    protected void onPreExecute() {
        createDialog();
    }

    @Override
    protected String doInBackground(Void... par) {
        try {
            // An empty filename with no device-compatible flag requests plain metadata; a null
            // result from the helper makes toString throw, which the catch below logs before
            // returning null.
            JSONObject jsonObject = helpers.downloadMetadata(uuid, "", false);
            return jsonObject.toString();
        } catch (Exception exc) {
            Data.l("ContentServer: Error downloading book.", exc);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String json) {
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
        // The activity is null between onPause and onResume, and then the result is dropped.
        if (activity != null)
            activity.receiveBookMetadata(json);
        activity = null;
        instance = null;
    }

    private void createDialog() {
        dialog = Data.getProgressDialog(activity, R.string.gettingMetadata);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(activity.getString(R.string.takeAMoment));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                helpers.isCancelled = true;
                // Clearing instance keeps a later onResume from reattaching a cancelled task.
                cancel(true);
                instance = null;
            }
        });
        dialog.show();
    }

    public static void onPause() {
        if (instance != null) {
            instance.activity = null;
            if (instance.dialog != null && instance.dialog.isShowing())
                instance.dialog.dismiss();
            instance.dialog = null;
        }
    }

    public static boolean onResume(OpdsBookDetails activity) {
        if (instance != null) {
            instance.activity = activity;
            instance.createDialog();
            return true;
        }
        return false;
    }
}
