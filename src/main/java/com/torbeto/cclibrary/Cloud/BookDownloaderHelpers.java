package com.torbeto.cclibrary.Cloud;

import android.app.Activity;

import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with helper methods for BookDownloader
 */
public class BookDownloaderHelpers
{
  private Activity activity;
  public BookDownloaderHelpers(Activity activity2)
  {
    activity = activity2;
  }
  /**
   * Download a book file to the local library
   * @param progressReporter interface to report back progress
   * @param url the url to download from
   * @param localLpath the lpath to write to
   * @return true if it worked
   */
  public boolean downloadFile(CloudAPI.CloudProgressReporter progressReporter, String url, String localLpath)
  {
    boolean result = false;
    OutputStream os = null;
    Data.l(14, "Cloud downloadFile: url=%s, localLpath=%s", url, localLpath);
    try
    {
      // The file is opened first, so a failure in the provider still reaches the cleanup below.
      os = FileManager.openOutputFile(activity, localLpath);
      CloudAPI cloud = CloudAPIBase.getCurrentProvider();
      result = cloud.getFile(url, os, progressReporter, "");
    }
    catch(Throwable e)
    {
      Data.l("cloud downloading", e);
    }
    finally
    {
      // Closing comes before any delete so the handle is released.
      if(os!=null)
        FileManager.closeFile(os);
    }
    if(!result)
    {
      // Any failure, including a thrown exception, removes the partial file so no incomplete book
      // stays in the library.
      FileManager.deleteBook(activity, localLpath);
    }
    return result;
  }
  
  /**
   * Add a book to the metadata database
   * @param json the metadata
   * @param localLpath the lpath of interest
   * @throws JSONException
   */
  public void addBookToDatabase(JSONObject json, String localLpath) throws JSONException
  {
    // The local lpath overwrites whatever lpath the cloud metadata carried.
    json.put("lpath", localLpath);
    MetadataManager.getInstance().saveBookNoNotify(json, true, true, true);
  }
}
