/*
 * Downloads one format of a cloud book on a background thread while a horizontal progress dialog
 * shows its progress. It then converts the book's metadata to JSON and adds it to the local
 * database, deleting the downloaded file when no metadata is returned. One static instance lets
 * the hosting activity detach in onPause and reattach in onResume, so a successful result that
 * arrives while detached is held until onResume delivers it. Progress flows from the download
 * helper through reportProgress and publishProgress to onProgressUpdate on the UI thread.
 */
package com.torbeto.cclibrary.Cloud;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.FileManager;

import org.json.JSONObject;

/**
 * AsyncTask subclass that downloads a book from the cloud to the local library
 * Also adds the newly added book to the local metadata database
 */
public class BookDownloader extends AsyncTask<Void, Integer, Boolean> implements CloudAPI.CloudProgressReporter
{
  private ProgressDialog dialog;
  private CloudBookDetails activity;
  private int bookId;
  private String format;
  private String localLpath;
  /**
   * Only the most recent download is tracked, because downloadBook overwrites this reference and
   * the static lifecycle methods act only on it.
   */
  private static BookDownloader instance;
  public static void downloadBook(CloudBookDetails ca, int bookId2, String format2, String localLpath2)
  {
    instance = new BookDownloader(ca, bookId2, format2, localLpath2);
    instance.execute();
  }
  private BookDownloader(CloudBookDetails activity2, int bookId2, String format2, String localLpath2)
  {
    activity = activity2;
    bookId = bookId2;
    format = format2;
    localLpath = localLpath2;
  }
  /**
   * should be called in the Activity's onPause handler
   * the instance is remembered, but contact with UI is removed
   */
  public static void onPause()
  {
    if(instance!=null)
    {
      instance.activity = null;
      if(instance.dialog!=null && instance.dialog.isShowing())
        instance.dialog.dismiss();
      instance.dialog = null;
    }
  }
  /**
   * should be called in the Activity's onResume
   * If there is an instance the UI and AsyncTask are paired again
   * @param a The activity (may be a new activity)
   * @return true if an existing AsyncTask was found
   */
  public static boolean onResume(CloudBookDetails a)
  {
    if(instance!=null && !instance.isCancelled())
    {
      // Only a success that completed with no activity attached leaves a finished instance here,
      // since onPostExecute clears it in every other case; the result is delivered to the new
      // activity and the reference dropped.
      if(instance.getStatus() == AsyncTask.Status.FINISHED)
      {
        instance = null;
        a.onBookDownloadFinished();
        return true;
      }
      instance.activity = a;
      // A new dialog is needed because onPause dismissed and discarded the previous one.
      instance.createDialog();
      return true;
    }
    return false;
  }
  @Override
  protected void onPreExecute()
  {
    if(dialog==null)
      createDialog();
  }
  @SuppressWarnings("deprecation")
  public void createDialog()
  {
    dialog = Data.getProgressDialog(activity, Data.formatString(activity.getString(R.string.downloadingFile), localLpath));
    dialog.setIndeterminate(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // With a maximum of 100, the values passed to updateProgress are shown as percentages.
    dialog.setMax(100);
    dialog.setMessage(activity.getString(R.string.pleaseWaitForBookDownload));
    dialog.setCancelable(true);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      
      @Override
      public void onCancel(DialogInterface dialog)
      {
        // Cancelling through the dialog interrupts the task, and onCancelled then clears the
        // static reference so onResume reports no task.
        BookDownloader.this.cancel(true);
      }
    });
    dialog.show();
  }
  @Override
  protected Boolean doInBackground(Void... params)
  {
    boolean result = false;
    BookDownloaderHelpers helper = new BookDownloaderHelpers(activity);
    try
    {
      String calLpath = CalibreDbManager.getInstance().getPathForFormat(bookId, format);
      Data.l(14, "cloud downloader: calLpath=%s, localLpatht=%s", calLpath, localLpath);
      // During the transfer the helper calls back into reportProgress on this task.
      boolean res = helper.downloadFile(this, calLpath, localLpath);
      if(res)
      {
        try
        {
          JSONObject json = CalibreToJson.calibreToJson(bookId, true, true);
          // Deleting the file keeps a downloaded book from sitting in the library without a
          // database entry.
          if(json==null)
            FileManager.deleteBook(activity, localLpath);
          else
          {
            helper.addBookToDatabase(json, localLpath);
            result = true;
          }
        }
        catch(Throwable e)
        {
          Data.l("Bookdownloader metadata", e);
        }
      }
    }
    catch(Throwable e)
    {
      Data.l("bookdownloader", e);
    }
    return result;
  }
  @Override
  protected void onPostExecute(Boolean result)
  {
    if(dialog!=null && dialog.isShowing())
      dialog.dismiss();
    // The application context is used because the activity may have been detached; after a failure
    // the instance is cleared rather than kept for onResume.
    if(!result)
    {
      String message = CCApplication.getAppContext().getString(R.string.cloudDownloadFailed);
      Toast.makeText(CCApplication.getAppContext(), Data.formatString(message, localLpath), Toast.LENGTH_LONG).show();
      Log.d("localPath", ""+message);
      Data.l("testing Bookdownloader metadata", Data.formatString(message, localLpath) );
    }
    else if(activity == null)
    {
      // keep the instance so onResume can deliver the result
      return;
    }
    else
    {
      activity.onBookDownloadFinished();
    }
    activity = null;
    instance = null;
  }
  @Override
  protected void onCancelled()
  {
    // onPostExecute does not run after cancellation, so the static reference is released here.
    instance = null;
    activity = null;
  }

  @Override
  public void reportProgress(String s, int progress)
  {
    // The status text is ignored, and only the number reaches the dialog, through publishProgress
    // on the UI thread.
    updateProgress(progress);
  }
  @Override
  protected void onProgressUpdate(Integer... values)
  {
    if(dialog!=null && dialog.isShowing())
    {
      dialog.setProgress(values[0]);
    }
  }
  public void updateProgress(int progress)
  {
    publishProgress(progress);
  }
}
