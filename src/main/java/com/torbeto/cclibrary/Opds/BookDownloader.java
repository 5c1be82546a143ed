/*
 * Downloads one book's metadata and file on a background thread while a horizontal progress dialog
 * shows the percent done, then adds the book to the local database if the file download succeeded
 * and the task was not cancelled. A static field holds the running task, so the hosting screen can
 * detach it on pause and reattach it on resume, which rebuilds the dialog. When the task finishes,
 * it dismisses the dialog and notifies the screen.
 */
package com.torbeto.cclibrary.Opds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;

import org.json.JSONObject;

public class BookDownloader extends AsyncTask<Void,Integer,Void> implements BookDownloaderNotifier {
    /**
     * Only the most recently started download is tracked, and starting another replaces this
     * reference.
     */
    private static BookDownloader instance = null;

    static void downloadBook(OpdsBookDetails activity, String serverUrl, String url, String uuid, String fileToSaveAs) {
        instance = new BookDownloader(activity, serverUrl, url, uuid, fileToSaveAs);
        instance.execute();
    }
    private String url;
    private String uuid;
    private String filename;
    private OpdsBookDetails activity;
    private ProgressDialog dialog = null;
    private BookDownloaderHelpers helpers;

    private BookDownloader(OpdsBookDetails a, String serverUrl, String u, String uuid, String f) {
        activity = a;
        url = u;
        this.uuid = uuid;
        filename = f;
        helpers = new BookDownloaderHelpers(a, new HttpConnection(serverUrl));
    }

    @Override
    protected void onPreExecute() {
        if (dialog == null)
            createDialog();
    }

    private void createDialog() {
        dialog = Data.getProgressDialog(activity,
                Data.formatString(activity.getString(R.string.downloadingFile), filename));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setMessage(activity.getString(R.string.pleaseWaitForBookDownload));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // cancel(true) only marks this task, so the helpers' own flag is set as well.
                BookDownloader.this.cancel(true);
                helpers.isCancelled = true;
            }
        });
        dialog.show();
    }

    @Override
    protected Void doInBackground(Void...v) {
        try {
            JSONObject mdata = helpers.downloadMetadata(uuid, filename, true);
            // The file is saved under the metadata's "lpath" value, falling back to the requested
            // filename when that key is absent.
            String localPathName = mdata.optString("lpath", filename);
            boolean ok = helpers.downloadFile(this, url, localPathName);
            // The book is recorded only when the transfer reported success and no cancel happened
            // meanwhile.
            if (!isCancelled() && ok) {
                helpers.addBookToDatabase(mdata);
            }
        } catch (Exception e) {
            Data.l("ContentServer: Error downloading book.", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
        // activity is null while the screen is paused, and then nobody is notified.
        if (activity != null)
            activity.onBookDownloadFinished();
        activity = null;
        instance = null;
    }

    @Override
    protected void onCancelled() {
        // onPostExecute is not called after cancellation, so state is cleared here without
        // notifying the screen.
        instance = null;
        activity = null;
    }

    @Override
    protected void onProgressUpdate(Integer... p) {
        if (dialog != null) {
            // Updates are dropped while paused, because the dialog is null then.
            if (dialog.isShowing())
                dialog.setProgress(p[0]);
        }
    }

    public static void onPause() {
        if (instance != null) {
            // Detaching the screen and dropping the dialog lets the download continue without
            // holding on to the paused screen.
            instance.activity = null;
            if (instance.dialog != null) {
                if (instance.dialog.isShowing()) {
                    instance.dialog.dismiss();
                }
            }
            instance.dialog = null;
        }
    }

    public static boolean onResume(OpdsBookDetails activity) {
        // Returns true only when a running download was reattached.
        if (instance != null && !instance.isCancelled()) {
            instance.activity = activity;
            instance.createDialog();
            return true;
        }
        return false;
    }

    @Override
    public void updateProgress(int percent){
        // This task is passed to the helpers inside doInBackground, and publishProgress hands the
        // percent to onProgressUpdate on the UI thread.
        publishProgress(percent);
    }
}
