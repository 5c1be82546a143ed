/*
 * Stores, locates, moves and opens the library's book files, where each book is named by an lpath,
 * a path relative to the storage folder chosen for its extension. Folder choices live in the
 * storage_folder preferences as a plain path per extension plus an optional document-tree URI;
 * with a URI, writes and deletes go through DocumentFile, while reads, existence checks and sizes
 * still use java.io.File on the plain path. Opening a book runs from openBook through the saved
 * default reader or getPossibleReaders and the chooser, past a confirmation dialog, to
 * openBookForReal, which launches the reader and then updates dates, the cover file and widgets.
 * saveStorageFolder stores a new folder, uses a marker file to test whether old and new folders
 * are the same place, and otherwise moves each affected book with saveOneBook.
 */
package com.torbeto.cclibrary.LocalData.Books;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.MainActivityHelpers.CheckableExplanationDialog;
import com.torbeto.cclibrary.Widgets.UpdateReaderWidgets;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class FileManager
{
   /**
    * Empty file written in the old folder and looked for in the new one, to tell whether two
    * folder settings reach the same place; saveStorageFolder deletes it from both sides before the
    * test and from the old side afterwards.
    */
   static final String MARKER_FILE_NAME = ".calIBRE_CompanION_TEMp.Mark.fILE";
   /**
    * Pseudo-extension passed to saveStorageFolder to change the default folder, which every
    * extension without a folder of its own falls back to.
    */
   public static final String EXTENSION_DEFAULT = "extension_not_specified";

   /**
    * Fallback table consulted by getMimeType only when the platform MimeTypeMap has no answer;
    * keys are lowercase, matching what getExtension returns.
    */
   static HashMap<String, String> mimetypes;
   private static String samsumgK4APackageName = "com.amazon.kindlefs";
   /**
    * Packages treated as the native reader for the formats isAmazonFormat accepts;
    * checkKindleForAndroid offers them, and openBook(ReaderOption) may show a warning dialog
    * before launching one.
    */
   private static StringHashSet K4A_Packages;
   /**
    * Known reader packages added to the choices when they answer a view intent that carries no
    * MIME type, even if they did not answer the typed one.
    */
   private static StringHashSet otherReaderApps;
   private static String GOOGLE_BOOKS_PACKAGE = "com.google.android.apps.books";
   /**
    * Packages dropped from the typed-intent results in getPossibleReaders; getGoogleBooksIntent
    * addresses that package directly instead.
    */
   private static StringHashSet readerAppsToIgnore;
   /**
    * Maps an extension to readers that need a dedicated action rather than the generic view
    * intent; getPossibleReaders offers an entry only when its search package is installed.
    */
   private static HashMap<String, List<ReadersAcceptingExtensionInfo>> readersAcceptingExtension;
   /**
    * Extensions with a fixed folder under external storage; a key here also makes
    * usesDefaultFolder report false for that extension.
    */
   private static HashMap<String, String> extensionsWithDefaultPaths;

   static
   {
      mimetypes = new HashMap<String, String>();
      mimetypes.put("mobi", "application/x-mobipocket-ebook");
      mimetypes.put("prc", "application/x-mobipocket-ebook");
      // The azw family gets the mobipocket MIME type when Data.isKindleDevice is true and the
      // vendor type otherwise, so intent resolution for these formats sees a different type
      // depending on the device.
      if (Data.isKindleDevice())
      {
         mimetypes.put("azw", "application/x-mobipocket-ebook");
         mimetypes.put("azw1", "application/x-mobipocket-ebook");
         mimetypes.put("azw3", "application/x-mobipocket-ebook");
         mimetypes.put("azw4", "application/x-mobipocket-ebook");
      } else
      {
         mimetypes.put("azw", "application/vnd.amazon.ebook");
         mimetypes.put("azw1", "application/vnd.amazon.ebook");
         mimetypes.put("azw3", "application/vnd.amazon.ebook");
         mimetypes.put("azw4", "application/vnd.amazon.ebook");
      }
      mimetypes.put("cbz", "application/x-cbz");
      mimetypes.put("cbr", "application/x-cbr");
      mimetypes.put("chm", "application/x-chm");
      mimetypes.put("doc", "application/msword");
      mimetypes.put("epub", "application/epub+zip");
      mimetypes.put("fb2", "text/fb2+xml");
      mimetypes.put("kobo", "application/x-koboreader-ebook");
      mimetypes.put("lit", "application/x-ms-reader");
      mimetypes.put("lrs", "text/x-sony-bbeb+xml");
      mimetypes.put("lrf", "application/x-sony-bbeb");
      mimetypes.put("lrx", "application/x-sony-bbeb");
      mimetypes.put("ncx", "application/x-dtbncx+xml");
      mimetypes.put("opf", "application/oebps-package+xml");
      mimetypes.put("otf", "application/x-font-opentype");
      mimetypes.put("pdb", "application/vnd.palm");
      mimetypes.put("pdf", "application/pdf");
      mimetypes.put("rtf", "application/rtf");
      mimetypes.put("svg", "image/svg+xml");
      mimetypes.put("ttf", "application/x-font-truetype");
      mimetypes.put("wmf", "image/wmf");
      mimetypes.put("xhtml", "application/xhtml+xml");
      mimetypes.put("xpgt", "application/adobe-page-template+xml");
      mimetypes.put("zip", "application/zip");
      mimetypes.put("xls", "application/vnd.ms-excel");
      mimetypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      mimetypes.put("ppt", "application/vnd.ms-powerpointtd");
      mimetypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
      mimetypes.put("mhtml", "message/rfc822");

      K4A_Packages = new StringHashSet();
      K4A_Packages.add("com.amazon.kindle");
      K4A_Packages.add(samsumgK4APackageName);

      otherReaderApps = new StringHashSet();
      otherReaderApps.add("org.coolreader");
      otherReaderApps.add("com.mantano.reader.android.lite");
      otherReaderApps.add("com.mantano.reader.android");
      otherReaderApps.add("com.dcco.app.isilo");
      otherReaderApps.add("com.flyersoft.moonreaderp");
      otherReaderApps.add("com.flyersoft.moonreader");

      readerAppsToIgnore = new StringHashSet();
      readerAppsToIgnore.add(GOOGLE_BOOKS_PACKAGE);
      
      // Each entry pairs the package that must be installed with the package and action that
      // receive the intent; for pdf and djvu the plugin package is searched for but the main app
      // is the one launched.
      readersAcceptingExtension = new HashMap<String, List<ReadersAcceptingExtensionInfo>>();
      readersAcceptingExtension.put("azw3",
            Arrays.asList(new ReadersAcceptingExtensionInfo[]
            {
             new ReadersAcceptingExtensionInfo("org.geometerplus.zlibrary.ui.android", "org.geometerplus.zlibrary.ui.android", "android.fbreader.action.VIEW"),
             new ReadersAcceptingExtensionInfo("com.fbreader", "com.fbreader", "com.fbreader.action.VIEW")
            }));
      readersAcceptingExtension.put("pdf",
            Collections.singletonList(new ReadersAcceptingExtensionInfo("org.geometerplus.fbreader.plugin.pdf", "org.geometerplus.zlibrary.ui.android", "android.fbreader.action.VIEW")));
      readersAcceptingExtension.put("djvu",
            Collections.singletonList(new ReadersAcceptingExtensionInfo("org.geometerplus.fbreader.plugin.djvu", "org.geometerplus.zlibrary.ui.android", "android.fbreader.action.VIEW")));
      extensionsWithDefaultPaths = new HashMap<String, String>();
   }

   /**
    * Walks a document tree from rootURI one component of relPath at a time using findFile. With
    * create false the first missing component ends the walk with null; with create true missing
    * components are created, so the result is the DocumentFile for the whole path. Example:
    * Author/Book.epub looks up Author under the root, then Book.epub inside it.
    */
   private static DocumentFile resolvePath(Context context, Uri rootURI, String relPath, boolean create)
   {
      String[] bits = relPath.split("/");
      DocumentFile lastPath = DocumentFile.fromTreeUri(context, rootURI);
      for (int ii = 0; ii < bits.length; ++ii)
      {
         DocumentFile path = lastPath.findFile(bits[ii]);
         if (path == null)
         {
            if (!create)
            {
               return null;
            }
            if (ii < bits.length - 1)
            {
               // intermediate components are directories
               path = lastPath.createDirectory(bits[ii]);
            } else
            {
               // the last component is the file
               path = lastPath.createFile("", bits[ii]);
            }
         }
         lastPath = path;
      }
      return lastPath;
   }

   /**
    * Corrects the letter case of each element of path in place to match entries that already
    * exist, scanning the plain folder or the document tree depending on whether a URI is set.
    * Matching ignores case; at the first component not found the scan stops and later elements
    * keep their case. Example: [author, book.epub] where Author exists but holds no book.epub
    * becomes [Author, book.epub]. Returns the same list object, or null if anything throws.
    */
   public static ArrayList<String> checkLpathComponents(Context context, ArrayList<String> path, String ext)
   {
      try
      {
         Uri uri = getUriForExtension(context, ext);
         Data.l("checkLpathComponents started %s w/URI=%b", TextUtils.join("/", path), uri != null);
         if (uri == null)
         {
            // Without a URI the walk starts at the folder returned by
            // getDefaultStorageFolderForExtension.
            File file = new File(getDefaultStorageFolderForExtension(context, ext));
            for (int ii = 0; ii < path.size(); ++ii)
            {
               boolean found = false;
               File[] files = file.listFiles();
               // listFiles gives null for a missing or unreadable folder, which is handled as not
               // found.
               if (files != null)
               {
                  for (File child : files)
                  {
                     String name = child.getName();
                     if (path.get(ii).equalsIgnoreCase(name))
                     {
                        found = true;
                        file = child;
                        path.set(ii, name); // make case match
                        break;
                     }
                  }
               }
               if (!found)
               {
                  file = null;
                  break;
               }
            }
         } else
         {
            // With a URI the same case-matching walk runs over the document tree.
            DocumentFile file = DocumentFile.fromTreeUri(context, uri);
            for (int ii = 0; ii < path.size(); ++ii)
            {
               boolean found = false;
               DocumentFile[] files = file.listFiles();
               if (files != null)
               {
                  for (DocumentFile child : files)
                  {
                     String name = child.getName();
                     if (path.get(ii).equalsIgnoreCase(name))
                     {
                        found = true;
                        file = child;
                        path.set(ii, name); // make case match
                        break;
                     }
                  }
               }
               if (!found)
               {
                  file = null;
                  break;
               }
            }
         }
         Data.l("checkLpathComponents finished %s", TextUtils.join("/", path));
         return path;
      } catch (Exception e)
      {
         Data.l("Error checkLpathComponents", e);
      }
      return null;
   }

   /**
    * Opens lpath for writing below folder, or below the tree uri when one is given. The plain
    * branch creates any missing parent folders first; the tree branch lets resolvePath create
    * folders and the file, then opens it with mode wt so existing content is truncated. Failures
    * return null instead of throwing.
    */
   private static OutputStream openOutputFile(Context context, String folder, Uri uri, String lpath)
   {
      OutputStream fos = null;
      if (uri == null)
      {
         try
         {
            File file = new File(folder, lpath);
            File parent = file.getParentFile();
            if (parent != null)
            {
               parent.mkdirs();
            }
            fos = new FileOutputStream(file);
         } catch (Throwable e)
         {
            Data.l("Couldn't open file %s %s", folder, lpath);
            Data.l("exception", e);
            return null;
         }
      } else
      {
         DocumentFile dirpath = resolvePath(context, uri, lpath, true);
         if (dirpath == null)
         {
            return null;
         }
         try
         {
            fos = context.getContentResolver().openOutputStream(dirpath.getUri(), "wt");
         } catch (FileNotFoundException e)
         {
            Data.l("couldn't open file");
            return null;
         }
      }
      return fos;
   }

   /**
    * Picks the folder and URI configured for the lpath's extension and delegates. The caller owns
    * the returned stream and must close it, for instance with closeFile; null means the file could
    * not be opened.
    */
   public static OutputStream openOutputFile(Context context, String lpath)
   {
      try
      {
         String ext = getExtension(lpath);
         String folder = getStorageFolderForExtension(context, ext);
         Uri uri = getUriForExtension(context, ext);
         return openOutputFile(context, folder, uri, lpath);
      } catch (Exception e)
      {
         Data.l("Error opening file for write", e);
      }
      return null;
   }

   /**
    * Writes only the first numBytesRead bytes, so a partly filled read buffer can be passed
    * straight through.
    */
   public static void writeFile(OutputStream os, byte[] data, int numBytesRead) throws Exception
   {
      os.write(data, 0, numBytesRead);
   }

   /**
    * Creates an empty file by opening and immediately closing it; true only when the open
    * succeeded.
    */
   public static boolean createMarkerFile(Context context, String folder, Uri uri, String file_name)
   {
      OutputStream fos = openOutputFile(context, folder, uri, file_name);
      if (fos != null)
      {
         closeFile(fos);
         return true;
      } else
      {
         return false;
      }
   }

   /**
    * Deletes a file or folder given relative to folder or uri. In the tree branch a missing entry
    * gives false and a folder that still has entries is refused; in the plain branch File.delete
    * likewise fails on a non-empty folder. That refusal is what stops deleteBookFolders at the
    * first folder still in use.
    */
   public static boolean deleteFile(Context context, String folder, Uri uri, String file_name)
   {
      if (uri != null)
      {
         DocumentFile file = resolvePath(context, uri, file_name, false);
         if (file != null)
         {
            try
            {
               if (file.isDirectory())
               {
                  DocumentFile[] items = file.listFiles();
                  if (items != null && items.length > 0)
                  {
                     return false;
                  }
               }
               return file.delete();
            }
            catch (Throwable e)
            {
               Data.l("couldn't delete file", e);
            }
         }
      } else
      {
         File file = new File(folder, file_name);
         return file.delete();
      }
      return false;
   }

   /**
    * Reports whether the extension's location accepts writes, checking the document tree when a
    * URI is configured and the plain folder otherwise; any exception counts as not writable.
    */
   public static boolean folderIsWritable(Context context, String ext)
   {
      String folder;
      Uri uri;
      try
      {
         uri = getUriForExtension(context, ext);
         folder = getStorageFolderForExtension(context, ext);
         if (uri == null)
         {
            File file = new File(folder);
            Data.l("folderIsWritable PLAIN ext=%s, path=%s, canWrite=%b", ext, folder, file.canWrite());
            return file.canWrite();
         } else
         {
            DocumentFile file = DocumentFile.fromTreeUri(context, uri);
            Data.l("folderIsWritable SAF ext=%s, path=%s, URI=%s, exists=%b, canWrite=%b, canRead=%b, isDirectory=%b, getName=%s", ext, folder, uri, file.exists(), file.canWrite(), file.canRead(), file.isDirectory(), file.getName());
            return file.canWrite();
         }
      } catch (Throwable e)
      {
         Data.l("Error checking folder is writable", e);
      }
      return false;
   }




   /**
    * Opens the book through java.io on its plain full path, even when a tree URI is configured;
    * null on failure.
    */
   public static FileInputStream openInputFile(Context context, String lpath)
   {
      try
      {
         String full_path = getFullPath(context, lpath);
         return new FileInputStream(full_path);
      } catch (Exception e)
      {
         Data.l("Error opening file for read", e);
      }
      return null;
   }

   /**
    * Returns the number of bytes read, or -1 both at end of file and on an error, so callers
    * cannot tell the two apart.
    */
   public static int readFile(FileInputStream is, byte[] data)
   {
      try
      {
         return is.read(data);
      } catch (Exception e)
      {
         Data.l("Error reading from file", e);
      }
      return -1;
   }

   /**
    * Close errors are logged and swallowed so cleanup paths never throw an IOException.
    */
   public static void closeFile(Closeable ios)
   {
      try
      {
         ios.close();
      } catch (IOException e)
      {
         Data.l("Error closing file", e);
      }
   }




   /**
    * Size in bytes of the book's file; File.length gives 0 when the file does not exist.
    */
   public static long getFileSize(Context context, String lpath)
   {
      File f = new File(getFullPath(context, lpath));
      return f.length();
   }

   /**
    * Asks the media scanner to rescan the book's full path so other apps see files added or
    * removed; failures are only logged.
    */
   public static void invokeMediaScanner(Context context, String lpath)
   {
      try
      {
         String f = getFullPath(context, lpath);
         MediaScannerConnection.scanFile(context, new String[]
         {f}, null, null);
      } catch (Throwable e)
      {
         Data.l("Mediascanner tossed exception", e);
      }
   }

   /**
    * Prefers the canonical path, with symbolic links and dot segments resolved, and falls back to
    * the absolute path if that lookup throws.
    */
   public static String getCanonicalPath(File f)
   {
      try
      {
         return f.getCanonicalPath();
      } catch (IOException e)
      {
      }
      return f.getAbsolutePath();
   }

   /**
    * Deletes a book file and then any folders it leaves empty. A book whose file is already gone
    * counts as deleted and returns true without touching folders or the media scanner.
    */
   public static boolean deleteBook(Context context, String lpath)
   {
      String full_path = getFullPath(context, lpath);
      String ext = getExtension(lpath);
      Uri uri = getUriForExtension(context, ext);
      String folder = getStorageFolderForExtension(context, ext);
      File file = new File(full_path);
      if (!file.exists())
      {
         return true;
      }
      boolean ret = deleteFile(context, folder, uri, lpath);
      Data.l(12, "FileManager: deleting book %s, result %b", full_path, ret);
      invokeMediaScanner(context, lpath);


      // Only an lpath with a folder component can leave empty folders behind, and only once the
      // file itself was removed.
      if (ret && lpath.contains("/"))
      {
         deleteBookFolders(context, folder, uri, lpath);
      }
      return ret;
   }

   /**
    * Removes the folders of lpath from the innermost outward and stops at the first one that
    * cannot be deleted, usually because it still holds other files. Example: for
    * Author/Series/Book.epub it tries Author/Series, then Author; the storage folder itself is
    * never a candidate because the relative path ends there. base is used only in the log
    * messages.
    */
   public static void deleteBookFolders(Context context, String folder, Uri uri, String lpath)
   {
      File base;
      try
      {
         base = new File(folder).getCanonicalFile();
         File folder_to_delete = new File(lpath).getParentFile();
         while (folder_to_delete != null)
         {
            if (deleteFile(context, folder, uri, folder_to_delete.getPath()))
            {
               Data.l(12, "FileManager: deleted folder %s", new File(base, folder_to_delete.getPath()).getPath());
            } else
            {
               Data.l(12, "FileManager: failed to delete probably not empty folder %s", new File(base, folder_to_delete.getPath()).getPath());
               break;
            }
            folder_to_delete = folder_to_delete.getParentFile();
         }
      } catch (IOException e)
      {
         Data.l("exception while deleting book folders", e);
      }
   }

   /*
    * Open the book with the given key in a reader app. If the book is unknown, finish the given activity.
    */
   public static void openBook(Context context, long priKey, Activity activity, String dateCol)
   {
      // Missing metadata and any exception both show a message and finish the given activity, so
      // it does not stay open without a reader being launched.
      try
      {
         // getMinimalBookInfo serves only as an existence check; the lpath comes from a Book
         // loaded with the same key.
         String[] bookBase = MetadataManager.getInstance().getMinimalBookInfo(priKey);
         if (bookBase != null)
         {
            Book book = new Book(priKey);
            openBook(context, book.getLpath(), activity, dateCol);
         } else
         {
            Toast.makeText(context, R.string.fileNotExist, Toast.LENGTH_LONG).show();
            if (activity != null)
            {
               activity.finish();
            }
         }
      } catch (Throwable e)
      {
         Toast.makeText(context, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
         if (activity != null)
         {
            activity.finish();
         }
      }
   }

   /**
    * Convenience overloads: no activity to finish, and the chooser is not forced.
    */
   public static void openBook(Context context, String lpath, String dateCol)
   {
      openBook(context, lpath, null, dateCol);
   }

   public static void openBook(Context context, String lpath, Activity activity, String dateCol)
   {
      openBook(context, lpath, activity, false, dateCol);
   }

   /**
    * Tries the reader saved as default for this extension first, unless alwaysAsk forces the
    * chooser. The saved package is compared case-insensitively with the package of each option
    * from getPossibleReaders, and the first match is opened. If nothing matches, or launching
    * throws ActivityNotFoundException, the saved default is cleared and the normal search runs
    * without forcing the chooser.
    */
   public static void openBook(Context context, String lpath, Activity activity, boolean alwaysAsk, String dateCol)
   {
      final String ext = getExtension(lpath);
      final String defaultReader = AppSettings.getDefaultReader(context, ext);
      boolean retry = !alwaysAsk && defaultReader != null;
      if (retry)
      {
         // From here retry means the default reader was found and launched.
         retry = false;
         try
         {
            for (ReaderOptionsAdapter.ReaderOption ro : getPossibleReaders(context, lpath))
            {
               if (defaultReader.equalsIgnoreCase(ro.getPackageName()))
               {
                  retry = true;
                  openBook(context, ro, dateCol);
                  break;
               }
            }
         } catch (ActivityNotFoundException anfe)
         {
            retry = false;
         }
         if (!retry)
         {
            AppSettings.setDefaultReader(context, ext, null);
            findReaderApp(context, lpath, activity, false, dateCol);
         }
      } else
      {
         findReaderApp(context, lpath, activity, alwaysAsk, dateCol);
      }
   }


   /**
    * Marks the book as accessed, then picks the confirmation shown before openBookForReal launches
    * the reader. When the current sort is date_accessed_cc, setAppOpenedBookInBackground is also
    * set. A package from K4A_Packages on a device where Data.isKindleDevice is true gets the
    * reading-position warning while that setting is on; every other launch goes through the
    * CheckableExplanationDialog keyed openBookSync, with openBookForReal as its positive action.
    */
   public static void openBook(Context context, final ReaderOptionsAdapter.ReaderOption ro, String dateCol)
   {
      // A failure in this bookkeeping is logged and does not stop the launch below.
      try
      {
         MetadataManager metadataManager = MetadataManager.getInstance();
         metadataManager.setDateAccessed(metadataManager.getBookWithLpath(ro.getLpath()).getPriKey(), null);
         String curSortBy = Sorter.getInstance().getSortBy(context);
         if ("date_accessed_cc".equals(curSortBy))
         {
            AppSettings.setAppOpenedBookInBackground(context, true);
         }
      } catch (Throwable e)
      {
         Data.l("Couldn't write accessed date for lpath", e);
      }
      Intent intent = ro.getIntent();
      if (AppSettings.getShowKindleNativeAppWarning(context) && Data.isKindleDevice() && K4A_Packages.contains(intent.getComponent().getPackageName()))
      {
         checkNativeKindleAppOk(context, ro, dateCol);
      } else
      {
         Runnable positive = new Runnable()
         {
            @Override
            public void run()
            {
               openBookForReal(context, ro, dateCol);
            }
         };
         new CheckableExplanationDialog().show(context, R.string.helpWithReadPositionSyncTitle, R.string.helpWithReadPositionSyncMessage,
               "openBookSync", "http://faq.example/index.php?solution_id=1061", positive, null);
      }
   }


   /**
    * Launches the reader, then records the read. When the book file is missing only a toast is
    * shown. Each follow-up step has its own catch, so a failure to start the reader, save the
    * cover or update metadata is reported or logged without undoing the others; the analytics
    * event is logged even if startActivity failed.
    */
   private static void openBookForReal(Context context, final ReaderOptionsAdapter.ReaderOption ro, String dateCol)
   {
      try
      {
         final String lpath = ro.getLpath();
         final Intent intent = ro.getIntent();
         if (bookFileExists(context, lpath))
         {
            try
            {
               final String pkg_name = intent.getComponent().getPackageName();
               // Packages whose name starts with this prefix get an extra asking them to open the
               // book directly.
               if (pkg_name.startsWith("com.mantano.reader"))
               {
                  intent.putExtra("OPEN_BOOK_ON_SUCCESS", true);
               }
            } catch (Throwable e)
            {
               // not important, ignore
            }
            try
            {
               context.startActivity(intent);
            } catch (Throwable e)
            {
               Data.l("Attempting to start reader app in FileManager", e);
               Toast.makeText(context, "Cannot launch reader app!", Toast.LENGTH_LONG).show();
            }
            CCAnalytics.logStringValue("Read Book", dateCol);
            // attempt to update the date read and cover images
            try
            {
               MetadataManager metadataManager = MetadataManager.getInstance();
               if (metadataManager != null)
               {
                  Book book = metadataManager.getBookWithLpath(lpath);
                  if (book != null)
                  {
                     if (AppSettings.getUpdateDateReadOnReaderLaunch(context))
                     {
                        metadataManager.setLastReadDate(book.getPriKey(), null);
                     }
                     // When enabled, the full-size cover is written to the configured location on
                     // every book open, replacing the previous file there.
                     if (AppSettings.getSaveCoverImageToFile(context))
                     {
                        FileOutputStream out = null;
                        try
                        {
                           String coverPath = AppSettings.getSaveCoverImageToFileLocation(context);
                           Bitmap.CompressFormat format = null;
                           // The image format follows the location's extension, jpg or png; any
                           // other extension skips writing without a message.
                           String ext = FileManager.getExtension(coverPath);
                           if ("jpg".equals(ext))
                           {
                              format = Bitmap.CompressFormat.JPEG;
                           } else if ("png".equals(ext))
                           {
                              format = Bitmap.CompressFormat.PNG;
                           }
                           if (format != null)
                           {
                              Bitmap coverBitmap = book.getCoverFullsize();
                              // rotate if requested
                              int rotation = AppSettings.getSaveCoverImageRotation(context);
                              // Rotation is in degrees for Matrix.postRotate; createBitmap returns
                              // a new bitmap, with width and height swapped for 90 or 270.
                              if (rotation != 0)
                              {
                                 Matrix matrix = new Matrix();
                                 matrix.postRotate(rotation);
                                 coverBitmap = Bitmap.createBitmap(coverBitmap, 0, 0, coverBitmap.getWidth(), coverBitmap.getHeight(), matrix, true);
                              }
                              try
                              {
                                 out = new FileOutputStream(coverPath);
                                 // Quality 95 applies to JPEG; PNG is lossless and ignores the
                                 // quality argument.
                                 coverBitmap.compress(format, 95, out);
                              } finally
                              {
                                 if (out != null)
                                 {
                                    try
                                    {
                                       out.close();
                                    } catch (Throwable ignore)
                                    {
                                       Data.l("failed to close cover bitmap", ignore);
                                    }
                                 }
                              }
                              // Rescan so other apps see the replaced image.
                              try
                              {
                                 MediaScannerConnection.scanFile(context, new String[]
                                 {coverPath}, null, null);
                              } catch (Throwable e)
                              {
                                 Data.l("Mediascanner tossed exception while saving cover", e);
                              }
                           }
                        } catch (Throwable e)
                        {
                           Data.l("Attempting to update cover in FileManager", e);
                           Toast.makeText(context, R.string.saveCoverImageFailed, Toast.LENGTH_LONG).show();
                        }
                     }
                     // attempt to make list of books opened by reader
                     AppSettings.addToBooksOpenedByReader(context, book.getPriKey());
                     // update reader widgets
                     UpdateReaderWidgets.updateReaderWidgets(context);
                  }
               }
            } catch (Throwable e)
            {
               Data.l("Attempting to update read info/cover in FileManager", e);
            }
         } else
         {
            Data.l(12, "FileManager: book file is missing %s", getFullPath(context, lpath));
            Toast.makeText(context, R.string.bookFileGone, Toast.LENGTH_LONG).show();
         }
      } catch (Throwable e)
      {
         Data.l("Attempting to update read info/cover in FileManager", e);
      }
   }






   public static final int SAF_INTENT_REQUEST_CODE = 1;

   // shared preferences holding the storage folders
   public static final String PREFS_FILE = "storage_folder";
   /**
    * Preference keys: KEY_DEFAULT_LOCATION holds the default folder path, each bare extension such
    * as epub holds that extension's folder, KEY_URI_LOCATION holds the default tree URI, and
    * KEY_URI_LOCATION followed by an extension, such as ::URI::epub, holds that extension's tree
    * URI.
    */
   private static final String KEY_DEFAULT_LOCATION = "default storage";
   private static final String KEY_URI_LOCATION = "::URI::";
   /**
    * Returns the default storage folder with a trailing slash, creating it on disk if needed. On
    * first use the folder name depends on Data.isKindleDevice, and the parent is the public
    * Downloads folder from API level R on and the external storage root before it; the choice is
    * saved so later calls see the same value.
    */
   public static String getDefaultStorageFolder(Context context)
   {
      String res = "";
      SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
      res = settings.getString(KEY_DEFAULT_LOCATION, "");
      // If we are running on a Kindle we will make /Kindle the default
      if (res.length() == 0)
      {
         if (Data.isKindleDevice())
         {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
               res = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Kindle/";
            } else
            {
               res = Environment.getExternalStorageDirectory() + "/Kindle/";
            }
         } else
         {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
               res = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calibre_Companion/";
            } else
            {
               res = Environment.getExternalStorageDirectory() + "/Calibre_Companion/";
            }
         }
         File _file = new File(res);
         _file.mkdirs();
         // We have the default so save it in settings file
         SharedPreferences.Editor editor = settings.edit();
         editor.putString(KEY_DEFAULT_LOCATION, res);
         editor.apply();
      }
      // A saved path may lack the slash; the normalized value is returned but not written back.
      if (!res.endsWith("/"))
      {
         res = res + "/";
      }
      File _file = new File(res);
      _file.mkdirs();
      Log.d("defaultLocation", "" + res);
      return res;
   }

   /**
    * Default document-tree URI, or null when the default folder is reached as a plain path.
    */
   public static Uri getDefaultStorageUri(Context context)
   {
      SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
      String uri = settings.getString(KEY_URI_LOCATION, null);
      if (uri == null)
      {
         return null;
      } else
      {
         return Uri.parse(uri);
      }
   }

   /**
    * For an extension listed in extensionsWithDefaultPaths, creates that folder under external
    * storage and saves it as the extension's folder in preferences. The return value is the
    * general default folder in every case, so the fixed folder takes effect through later lookups
    * that read the preference.
    */
   public static String getDefaultStorageFolderForExtension(Context context, String extension)
   {
      if (extensionsWithDefaultPaths.containsKey(extension))
      {
         String path = Environment.getExternalStorageDirectory() + extensionsWithDefaultPaths.get(extension);
         File file = new File(path);
         if (!file.exists())
         {
            file.mkdirs();
         }
         SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString(extension, path);
         editor.apply();
      }
      return getDefaultStorageFolder(context);
   }

   /**
    * Returns an extension's folder as a canonical path with a trailing slash, creating it if
    * missing: the extension's own preference if set, otherwise the result of
    * getDefaultStorageFolderForExtension; a null extension goes straight to the default. Example:
    * a stored /storage/emulated/0/Books comes back as /storage/emulated/0/Books/.
    */
   public static String getStorageFolderForExtension(Context context, String ext)
   {
      if (ext == null)
      {
         return getDefaultStorageFolder(context);
      }
      SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
      String res = settings.getString(ext, null);
      if (res == null)
      {
         res = getDefaultStorageFolderForExtension(context, ext);
      }
      res = getCanonicalPath(new File(res));
      if (!res.endsWith("/"))
      {
         res += "/";
      }
      File _file = new File(res);
      _file.mkdirs();
      return res;
   }

   /*
    * Get the content URI for the selected path 
    */
   public static Uri getUriForExtension(Context context, String ext)
   {
      // Lookup order is the extension's own URI key, then the default URI key; null from both
      // means plain file access. Example: for epub, ::URI::epub is read first, then ::URI::. A
      // null ext uses only the default.
      if (ext == null)
      {
         return getDefaultStorageUri(context);
      }
      SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
      String res = settings.getString(KEY_URI_LOCATION + ext, null);
      if (res == null)
      {
         res = settings.getString(KEY_URI_LOCATION, null);
      }
      if (res == null)
      {
         return null;
      } else
      {
         return Uri.parse(res);
      }
   }

   /*
    * Returns true if no folder of its own has been set for this extension.
    */
   public static boolean usesDefaultFolder(Context context, String ext)
   {
      if (ext == null)
      {
         return true;
      }
      // An extension listed in extensionsWithDefaultPaths counts as having its own folder even
      // before that folder is saved to preferences.
      SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
      return settings.getString(ext, null) == null && !extensionsWithDefaultPaths.containsKey(ext);
   }

   /**
    * Checks the plain full path only, so the file must be reachable through java.io even for
    * tree-URI folders.
    */
   public static boolean bookFileExists(Context context, String lpath)
   {
      File file = new File(getFullPath(context, lpath));
      return file.exists();
   }

   /**
    * Builds a new lpath: the uuid plus the extension when UUID file names are on, otherwise the
    * configured template evaluated for the book, then a dot and the extension. Example: uuid 1234
    * and ext epub give 1234.epub.
    */
   public static String constructBookPath(Context context, BookBase book, String ext)
   {
      if (AppSettings.getUseUuidFileNames(context))
      {
         return book.getUuid() + "." + ext;
      } else
      {
         return Data.formatString("%s.%s", TemplateProcessor.evaluateTemplate(AppSettings.getCCFileTemplate(context), book, ext), ext);
      }
   }

   /*
    * Save the new folder for this extension and move the books with this extension there.
    * Returns null if nothing went wrong, otherwise the folders followed by the errors.
    */
   public static ArrayList<MoveResult> saveStorageFolder(Context context, String ext, String folder, Uri uri)
   {
      // The old folder and URI are read before the preferences change below, because they name the
      // source of the move.
      String prev_folder = getStorageFolderForExtension(context, ext);

      Uri prev_uri = getUriForExtension(context, ext);
      Data.l("saveStorageFolder: ext: %s, newFolder: %s, newUrl: %s, prevFolder: %s, prevUri: %s", ext, folder, uri == null ? "NULL" : uri.toString(), prev_folder, prev_uri != null ? prev_uri.toString() : "NULL");
      SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
      SharedPreferences.Editor editor = settings.edit();
      // The pseudo-extension updates the default keys. A real extension stores its own folder,
      // with a trailing slash, and its URI; a null folder removes both keys so the extension falls
      // back to the default.
      if (ext.equals(EXTENSION_DEFAULT))
      {
         editor.putString(KEY_DEFAULT_LOCATION, folder);
         if (uri == null)
         {
            editor.remove(KEY_URI_LOCATION);
         } else
         {
            editor.putString(KEY_URI_LOCATION, uri.toString());
         }
      } else
      {
         if (folder != null)
         {
            if (!folder.endsWith("/"))
            {
               folder += "/";
            }
            editor.putString(ext, folder);
            if (uri == null)
            {
               editor.remove(KEY_URI_LOCATION + ext);
            } else
            {
               editor.putString(KEY_URI_LOCATION + ext, uri.toString());
            }
         } else
         {
            editor.remove(ext);
            editor.remove(KEY_URI_LOCATION + ext);
         }
      }
      // Changes are committed before any book moves, so usesDefaultFolder in the loop below
      // already reflects the new setting.
      editor.commit();
      ArrayList<MoveResult> errors = new ArrayList<MoveResult>();
      // A null folder means the extension now uses the default, so its books move to the default
      // folder and URI.
      if (folder == null)
      {
         folder = getDefaultStorageFolder(context);
         uri = getDefaultStorageUri(context);
      }
      // The list starts with two code 0 entries naming the old and new folders, so a size of 3 or
      // more means at least one real error followed them.
      errors.add(new MoveResult(0, prev_folder));
      errors.add(new MoveResult(0, folder));
      // Check whether both folders are the same by creating a marker file in the old folder
      // and looking for it in the new one.
      deleteFile(context, prev_folder, prev_uri, MARKER_FILE_NAME);
      deleteFile(context, folder, uri, MARKER_FILE_NAME);
      File file2 = new File(folder, MARKER_FILE_NAME);
      // A marker surviving its delete in the old folder leaves areTheSame false; one surviving in
      // the new folder adds error 3 and ends the call below. Otherwise a marker is created in the
      // old folder, and seeing it in the new one means both are the same place. Failure to create
      // it, or any exception, is handled as the same folder, so nothing is moved.
      boolean areTheSame = true;
      try
      {
         areTheSame = false;
         file2 = new File(prev_folder, MARKER_FILE_NAME);
         if (file2.exists())
         {
            Data.l(12, "Checking if folders are the same. Source still exists! Assume read-only");
         } else
         {
            file2 = new File(folder, MARKER_FILE_NAME);
            if (file2.exists())
            {
               Data.l(12, "Checking if folders are the same. Dest still exists!");
               // we would like to exit, but with an error
               errors.add(new MoveResult(3, folder));
            } else
            {
               if (createMarkerFile(context, prev_folder, prev_uri, MARKER_FILE_NAME))
               {
                  file2 = new File(folder, MARKER_FILE_NAME);
                  areTheSame = file2.exists();
                  if (areTheSame)
                  {
                     Data.l(12, "folders are the same");
                  }
               } else
               {
                  Data.l(12, "cannot create marker file");
                  areTheSame = true;
               }
            }
         }
      } catch (Throwable t)
      {
         areTheSame = true;
         Data.l("Exception checking if files are the same. Assume they are", t);
      } finally
      {
         deleteFile(context, prev_folder, prev_uri, MARKER_FILE_NAME);
      }
      // Same folder: only the settings changed, no file needs to move, and null reports success.
      if (areTheSame)
      {
         return null;
      }
      if (errors.size() >= 3)
      {
         return errors;
      }
      // A default-folder change moves every book whose extension has no folder of its own; an
      // extension change moves only books with exactly that extension. Per-book errors are
      // collected and moving continues with the next book.
      for (Book book : MetadataManager.getInstance().getAllBooksWithBaseMetadata())
      {
         String lpath = book.getLpath();
         String bookExt = getExtension(lpath);
         if ((ext.equals(EXTENSION_DEFAULT) && usesDefaultFolder(context, bookExt)) ||
               ext.equals(bookExt))
         {
            MoveResult error = saveOneBook(context, prev_folder, prev_uri, folder, uri, book);
            if (error != null)
            {
               errors.add(error);
            } else
            {
               // The media scanner gets the cleaned lpath, which saveOneBook uses as the book's
               // new path.
               String cleaned_path = TemplateProcessor.cleanPath(lpath);
               invokeMediaScanner(context, cleaned_path);
            }
         }
      }

      if (errors.size() >= 3)
      {
         return errors;
      } else
      {
         return null;
      }
   }

   /*
    * Move one book to the new folder and update its path in the database.
    * Returns null on success, otherwise the error.
    */
   private static MoveResult saveOneBook(Context context, String prev_folder, Uri prev_uri, String folder, Uri uri, Book book)
   {
      // Copies the book to the new folder under its cleaned lpath, updates the stored lpath if
      // cleaning changed it, and only then deletes the original, so any failure before that delete
      // leaves the source in place. Codes: 2 source missing, 5 source not openable, 4 target not
      // openable, 6 copy failed, 1 target exists with different content, 7 original not deleted.
      String lpath = book.getLpath();
      String new_lpath = TemplateProcessor.cleanPath(lpath);
      // The source is read through java.io from the old folder's plain path, even when prev_uri is
      // set.
      String full_path = getFullPath(prev_folder, book.getLpath());
      File from = new File(full_path);
      if (!from.exists())
      {
         return new MoveResult(2, lpath);
      }
      FileInputStream fis;
      try
      {
         fis = new FileInputStream(from);
      } catch (FileNotFoundException e)
      {
         return new MoveResult(5, lpath);
      }
      String full_path_new = getFullPath(folder, new_lpath);
      File to = new File(full_path_new);
      // An existing target is never overwritten: if its MD5 matches the source the copy is skipped
      // and the move goes on, otherwise error 1 is returned.
      boolean exists = to.exists();
      if (!exists)
      {
         OutputStream fos = openOutputFile(context, folder, uri, new_lpath);
         if (fos == null)
         {
            closeFile(fis);
            deleteBookFolders(context, folder, uri, to.getPath());
            return new MoveResult(4, new_lpath);
         }
         try
         {
            int numBytesRead = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of file; the loop ends on any count that is not positive.
            while ((numBytesRead = fis.read(buffer)) > 0)
            {
               fos.write(buffer, 0, numBytesRead);
            }
            closeFile(fis);
            closeFile(fos);
         } catch (IOException e)
         {
            Data.l("Exception while copying file", e);
            closeFile(fis);
            closeFile(fos);
            // The partial copy is removed, so a later attempt finds no target and copies again
            // instead of comparing against a truncated file.
            deleteFile(context, folder, uri, new_lpath);
            deleteBookFolders(context, folder, uri, to.getPath());
            return new MoveResult(6, new_lpath);
         }

      } else
      {
         closeFile(fis);
         if (!compareFiles(from, to))
         {
            return new MoveResult(1, new_lpath);
         }
      }
      // both files exist and match, so update the database
      if (!lpath.equals(new_lpath))
      {
         // The stored lpath is updated before the original is deleted, so it already points at the
         // new copy if that delete fails.
         MetadataManager.getInstance().setLpath(book.getPriKey(), new_lpath);
      }
      // and, finally, delete the original
      if (!deleteFile(context, prev_folder, prev_uri, lpath))
      {
         // The new copy and updated lpath stay in place, so with error 7 the book exists in both
         // folders.
         return new MoveResult(7, lpath);
      } else
      {
         deleteBookFolders(context, prev_folder, prev_uri, lpath);
         return null;
      }
   }

   /**
    * Compares two files by MD5 digest of their whole contents, read in 8 KB chunks. Any failure,
    * such as a file that cannot be opened, returns false, which saveOneBook handles as a mismatch.
    */
   private static boolean compareFiles(File file1, File file2)
   {
      try
      {
         byte[] buffer = new byte[8192];
         int read;
         FileInputStream fis1 = new FileInputStream(file1);
         MessageDigest md5Hash = MessageDigest.getInstance("MD5");
         while ((read = fis1.read(buffer)) > 0)
         {
            md5Hash.update(buffer, 0, read);
         }
         byte[] md5hash1 = md5Hash.digest();
         closeFile(fis1);
         FileInputStream fis2 = new FileInputStream(file2);
         md5Hash = MessageDigest.getInstance("MD5");
         while ((read = fis2.read(buffer)) > 0)
         {
            md5Hash.update(buffer, 0, read);
         }
         byte[] md5hash2 = md5Hash.digest();
         closeFile(fis2);
         return MessageDigest.isEqual(md5hash1, md5hash2);
      } catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Returns the lowercased text after the last dot. Without a dot lastIndexOf gives -1, so the
    * whole lpath comes back lowercased: Book.EPUB gives epub, README gives readme. A null lpath
    * throws inside the try and returns an empty string.
    */
   public static String getExtension(String lpath)
   {
      try
      {
         int index = lpath.lastIndexOf('.');
         return lpath.substring(index + 1).toLowerCase();
      } catch (Throwable e)
      {
         return "";
      }
   }

   /**
    * Full path of a book: the storage folder for its extension joined with the lpath and
    * canonicalized. Example: Author/Book.epub with epub folder /sdcard/Books/ gives
    * /sdcard/Books/Author/Book.epub.
    */
   private static String getFullPath(Context context, String lpath)
   {
      return getFullPath(getStorageFolderForExtension(context, getExtension(lpath)), lpath);
   }

   /**
    * Entry of readersAcceptingExtension: searchPackageName must be installed for the reader to be
    * offered, and intentPackageName with intentAction address the intent that opens the book.
    */
   private static class ReadersAcceptingExtensionInfo
   {
      public ReadersAcceptingExtensionInfo(String searchPackageName, String intentPackageName, String intentAction)
      {
         this.searchPackageName = searchPackageName;
         this.intentPackageName = intentPackageName;
         this.intentAction = intentAction;
      }
      public String searchPackageName;
      public String intentPackageName;
      public String intentAction;
   }

   /*
    * Walk a folder recursively, collecting the paths of files with a particular extension.
    */
   private static void walkDirectory(File base, String candidate, String ext, StringHashSet results, HashSet<String> uploading_paths)
   {
      // base stays the storage folder through every recursion, while candidate is the relative
      // path walked so far, so each collected entry is an lpath relative to base, such as
      // Author/Book.epub.
      if (!base.isDirectory())
      {
         return;
      }
      String _folder;
      File folder = new File(base, candidate);
      File[] children = folder.listFiles();
      // The root call passes no candidate and adds no separator, so top-level files get no leading
      // slash.
      if (candidate.length() != 0)
      {
         _folder = candidate + "/";
      } else
      {
         _folder = candidate;
      }
      try
      {
         // listFiles returns null for an unreadable folder; the resulting exception is caught and
         // logged, ending only this level of the walk.
         for (File child : children)
         {
            if (child.isDirectory())
            {
               walkDirectory(base, _folder + child.getName(), ext, results, uploading_paths);
            } else
            {
               String name = child.getName();
               // Hidden files are skipped, and since getExtension lowercases the name, ext must be
               // lowercase to match.
               if (!name.startsWith(".") && ext.equals(getExtension(name)))
               {
                  // Paths in uploading_paths are excluded; the check lowercases the candidate, so
                  // entries in that set must be lowercase to match.
                  candidate = _folder + child.getName();
                  // cap the number of results
                  if (results.size() < 10000000 && !uploading_paths.contains(candidate.toLowerCase()))
                  {
                     results.add(candidate);
                  }
               }
            }
         }
      } catch (Throwable e)
      {
         {
            Data.l("WalkDirectory threw exception", e);
            Data.l("WalkDirectory parameters are: base: %s, candidate: %s", base.getName(), _folder);
         }
      }
   }

   /*
    * For each of the selected extensions, get a list of all the files with that extension in its storage folder
    */
   public static StringHashSet getLpathsForAllFiles(Context context, HashSet<String> uploading_paths)
   {
      // Each selected extension walks its own storage folder and only files with that extension
      // are collected into one shared set, so extensions sharing a folder do not pick up each
      // other's files.
      ArrayList<String> extensions = AppSettings.getSelectedExtensions(context);
      StringHashSet results = new StringHashSet();
      for (String ext : extensions)
      {
         File base = new File(getStorageFolderForExtension(context, ext));
         Data.l(12, "Searching for books with extension %s in directory %s", ext, base.getAbsolutePath());
         int count = results.size();
         // walkDirectory will not walk the folder if it doesn't exist
         walkDirectory(base, "", ext, results, uploading_paths);
         Data.l(12, "Search for books with extension %s: found %d", ext, results.size() - count);
      }
      Data.l(12, "Search for books: total found = %d", results.size());

      return results;
   }

   /**
    * Joins folder and lpath with java.io.File and canonicalizes the result.
    */
   private static String getFullPath(String folder, String lpath)
   {
      File file = new File(new File(folder), lpath);
      return getCanonicalPath(file);
   }

   /**
    * Resolves a MIME type from the lpath's extension in three steps: the platform MimeTypeMap,
    * then the mimetypes table, then MimeTypeLocalMap. The result is lowercased; null means no
    * source knew the extension.
    */
   private static String getMimeType(String lpath)
   {
      String ext = getExtension(lpath);
      MimeTypeMap mimetypeMap = MimeTypeMap.getSingleton();
      String ret = mimetypeMap.getMimeTypeFromExtension(ext);
      if (ret == null)
      {
         ret = mimetypes.get(ext);
      }
      if (ret == null)
      {
         ret = MimeTypeLocalMap.getMimeType(ext);
      }
      if (ret != null)
      {
         ret = ret.toLowerCase();
      }
      return ret;
   }

   /**
    * Content URI for the book from the app's FileProvider, whose authority is the package name
    * plus .provider. On failure, for example a path outside the provider's configured roots, the
    * exception text is shown as a toast and null is returned.
    */
   private static Uri getUri(Context context, String lpath)
   {
      try
      {
         final String authority = context.getApplicationContext().getPackageName() + ".provider";
         final File _file = new File(getFullPath(context, lpath));
         final Uri filelocation = FileProvider.getUriForFile(context, authority, _file);
         context.grantUriPermission(context.getPackageName(), filelocation, Intent.FLAG_GRANT_READ_URI_PERMISSION);
         return filelocation;
      } catch (Exception e)
      {
         Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
      }
      return null;
   }

   /**
    * Builds an intent used to ask which activities can handle this kind of book: VIEW with a file
    * URI and optionally the MIME type, or SEND with the type and a stream extra.
    * getPossibleReaders copies it and sets the book's real content URI before any launch.
    */
   private static Intent createIntent(Context context, boolean is_view, String lpath, boolean setType)
   {
      Intent intent;
      if (is_view)
      {
         intent = new Intent(Intent.ACTION_VIEW);
      } else
      {
         intent = new Intent(Intent.ACTION_SEND);
      }
      String mimeType = getMimeType(lpath);
      // dummy file name, only its extension is used to find matching apps
      File f = new File("fOfOfOzzZZzzZZzz-z." + getExtension(lpath));
      Data.l(12, "Creating intent to read book. useType=%b, path=%s, mimetype=%s", setType, getFullPath(context, lpath), mimeType);
      if (is_view)
      {
         if (setType)
         {
            intent.setDataAndType(Uri.fromFile(f), mimeType);
         } else
         {
            intent.setData(Uri.fromFile(f));
         }
      } else
      {
         intent.setType(mimeType);
         final String authority = context.getApplicationContext().getPackageName() + ".provider";
         final Uri filelocation = FileProvider.getUriForFile(context, authority, f);
         context.grantUriPermission(context.getPackageName(), filelocation, Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.putExtra(Intent.EXTRA_STREAM, filelocation);
      }
      // NEW_TASK lets the intent start from a context that is not an Activity, and the read grant
      // lets the receiving reader open the content URI set later.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return intent;
   }

   /**
    * Builds the reader choices in four passes, using possibleApps to keep one entry per package:
    * apps answering a typed view intent; installed K4A packages not already found, started by
    * their launch intent; known otherReaderApps that answer the view intent without a type; and
    * readersAcceptingExtension entries whose search package is installed. Apart from the launch
    * intents, each choice carries an explicit intent whose data is the book's content URI.
    */
   private static List<ReaderOptionsAdapter.ReaderOption> getPossibleReaders(Context context, String lpath)
   {
      PackageManager pm = context.getPackageManager();
      ArrayList<PackageInfo> installedPackages = checkKindleForAndroid(context, lpath, pm);
      List<ReaderOptionsAdapter.ReaderOption> readerApps = new ArrayList<ReaderOptionsAdapter.ReaderOption>();
      // this list contains apps that read this particular book, and if they are doing so, 
      // they do not get added by the other-reader-apps check
      StringHashSet possibleApps = new StringHashSet();
      Intent createdIntent = createIntent(context, true, lpath, true);
      // queryIntentActivities can return several activities per package, and each one becomes its
      // own choice here.
      List<ResolveInfo> resolveInfo = pm.queryIntentActivities(createdIntent, 0);
      for (ResolveInfo resInfo : resolveInfo)
      {
         Intent intent = new Intent(createdIntent);
         String pkg_name = resInfo.activityInfo.packageName;
         intent.setClassName(pkg_name, resInfo.activityInfo.name);
         if (!readerAppsToIgnore.containsIgnoreCase(pkg_name))
         {
            // The query used a dummy file name; the copy that will be launched gets the real
            // content URI and MIME type.
            intent.setDataAndType(getUri(context, lpath), getMimeType(lpath));
            ReaderOptionsAdapter.ReaderOption curr = new ReaderOptionsAdapter.ReaderOption(resInfo.loadLabel(pm).toString(), resInfo.loadIcon(pm), intent,
                  lpath);
            readerApps.add(curr);
            possibleApps.add(resInfo.activityInfo.packageName);
            // do not add k4a if used to read books
            for (int ii = 0; ii < installedPackages.size(); ++ii)
            {
               // Matches are set to null rather than removed so the index loop stays valid; the
               // loop below skips null entries.
               if (installedPackages.get(ii) == null)
               {
                  continue;
               }
               if (pkg_name.equalsIgnoreCase(installedPackages.get(ii).packageName))
               {
                  installedPackages.set(ii, null);
               }
            }
         }
      }
      for (PackageInfo p : installedPackages)
      {
         if (p != null)
         {
            String label = p.applicationInfo.loadLabel(pm).toString();
            // The package in samsumgK4APackageName gets a prefix on its label so the two K4A
            // entries can be told apart in the chooser.
            if (p.packageName.equalsIgnoreCase(samsumgK4APackageName))
            {
               label = "Samsung " + label;
            }
            readerApps.add(new ReaderOptionsAdapter.ReaderOption(label, p.applicationInfo.loadIcon(pm), pm
                  .getLaunchIntentForPackage(p.packageName), lpath));
            possibleApps.add(p.packageName);
         }
      }
      Data.l(12, "Reader app found: %s", possibleApps.toString());
      // check for the other known reader apps
      StringHashSet readerApps_pkg_names = checkForInstalledOtherReaderApps(pm);
      // Second query without a type, which some reader apps answer even though they did not match
      // the typed intent.
      createdIntent = createIntent(context, true, lpath, false);
      resolveInfo = pm.queryIntentActivities(createdIntent, 0);
      StringHashSet others = new StringHashSet();
      for (ResolveInfo resInfo : resolveInfo)
      {
         others.add(resInfo.activityInfo.packageName);
      }
      Data.l(12, "Other reader apps answering broadcast: %s", others.toString());
      for (ResolveInfo resInfo : resolveInfo)
      {
         // only add installed known reader apps that are not already in the list
         if (!readerApps_pkg_names.containsIgnoreCase(resInfo.activityInfo.packageName)
               || possibleApps.containsIgnoreCase(resInfo.activityInfo.packageName))
         {
            continue;
         }
         Intent intent = new Intent(createdIntent);
         intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
         intent.setData(getUri(context, lpath));
         ReaderOptionsAdapter.ReaderOption curr = new ReaderOptionsAdapter.ReaderOption(resInfo.loadLabel(pm).toString(), resInfo.loadIcon(pm), intent,
               lpath);
         readerApps.add(curr);
         possibleApps.add(resInfo.activityInfo.packageName);
         Data.l(12, "Other reader app added to result list: %s", resInfo.activityInfo.packageName);
      }
      // specific checks for reader apps that don't answer a generic "create reader for this book intent"
      String extension = getExtension(lpath);
      List<ReadersAcceptingExtensionInfo> appInfo = readersAcceptingExtension.get(extension);
      if (appInfo != null)
      {
         for (ReadersAcceptingExtensionInfo rai : appInfo)
         {
            // The installed-package list is fetched again for each entry and compared with each
            // package name lowercased; possibleApps keeps the target app from being added twice.
            List<PackageInfo> readers = pm.getInstalledPackages(0);
            for (PackageInfo pi : readers)
            {
               if (rai.searchPackageName.equals(pi.packageName.toLowerCase()))
               {
                  if (!possibleApps.containsIgnoreCase(rai.intentPackageName))
                  {
                     Intent intent = new Intent(rai.intentAction);
                     File _file = new File(getFullPath(context, lpath));
                     final String authority = context.getApplicationContext().getPackageName() + ".provider";
                     Uri uri = FileProvider.getUriForFile(context, authority, _file);
                     context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     intent.setData(uri);
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     intent.setPackage(rai.intentPackageName);
                     ReaderOptionsAdapter.ReaderOption curr = new ReaderOptionsAdapter.ReaderOption(pi.applicationInfo.loadLabel(pm).toString(), pi.applicationInfo.loadIcon(pm),
                           intent, lpath);
                     readerApps.add(curr);
                     possibleApps.add(rai.intentPackageName);
                     Data.l("Reader app accepting extension %s: %s", extension, curr.getPackageName());
                  }
               }
            }
         }
      }
      return readerApps;
   }


   /**
    * Builds a view intent aimed at GOOGLE_BOOKS_PACKAGE with the book's content URI and MIME type.
    * It is returned only when exactly one activity resolves it; otherwise, or on any exception,
    * the result is null.
    */
   public static Intent getGoogleBooksIntent(Context context, Book book)
   {
      try
      {
         String lpath = book.getLpath();
         Intent intent = new Intent(Intent.ACTION_VIEW);
         String mimeType = getMimeType(lpath);
         File _file = new File(getFullPath(context, lpath));
         Data.l(12, "Creating google books intent. path=%s, mimetype=%s", getFullPath(context, lpath), mimeType);
         final String authority = context.getApplicationContext().getPackageName() + ".provider";
         final Uri filelocation = FileProvider.getUriForFile(context, authority, _file);
         context.grantUriPermission(context.getPackageName(), filelocation, Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.setDataAndType(filelocation, mimeType);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.setPackage(GOOGLE_BOOKS_PACKAGE);
         PackageManager pm = context.getPackageManager();
         List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
         Data.l(12, "Creating google books intent. Count=%d", resolveInfo.size());
         if (resolveInfo.size() == 1)
            return intent;
      }
      catch (Throwable e)
      {
         Data.l("Exception getting google books intent", e);
      }
      return null;
   }


   /**
    * Shares the book with any app through the system chooser, passing a content URI as
    * EXTRA_STREAM with the book's MIME type; failures are only logged.
    */
   public static void sendBookSomewhere(Context context, Book book)
   {
      try
      {
         Intent intent = new Intent(Intent.ACTION_SEND);
         File _file = new File(getFullPath(context, book.getLpath()));
         String mimeType = getMimeType(_file.getAbsolutePath());
         Data.l(12, "Creating intent to to send to app. path=%s, mimetype=%s", _file.getAbsolutePath(), mimeType);
         intent.setType(mimeType);
         final String authority = context.getApplicationContext().getPackageName() + ".provider";
         Uri filelocation = FileProvider.getUriForFile(context, authority, _file);
         context.grantUriPermission(context.getPackageName(), filelocation, Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.putExtra(Intent.EXTRA_STREAM, filelocation);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         context.startActivity(Intent.createChooser(intent, "Send book to app"));
      }
      catch (Throwable e)
      {
         Data.l("Exception getting SEND intent", e);
      }
   }


   /*
    * If this is an Amazon format book stored in one of the folders the Kindle app reads,
    * returns the installed Kindle apps.
    */
   private static ArrayList<PackageInfo> checkKindleForAndroid(Context context, String lpath, PackageManager pm)
   {
      // The result is an empty list, not null, when the format, folder or installed packages do
      // not qualify or when an exception occurs.
      ArrayList<PackageInfo> ret = new ArrayList<PackageInfo>();
      try
      {
         // check if Amazon format
         String ext = getExtension(lpath);
         if (isAmazonFormat(ext))
         {
            // check if it is stored in '/kindle' or '/Android/data/com.amazon.kindle/files' or '/Books'
            File folder = new File(getStorageFolderForExtension(context, ext));
            // Canonical paths on both sides and a case-insensitive comparison let linked or
            // differently cased spellings of the same folder match; a subfolder of these folders
            // does not match.
            String path = folder.getCanonicalPath();
            String[] knownPaths =
            {new File(Environment.getExternalStorageDirectory(), "/kindle").getCanonicalPath(),
                  new File(Environment.getExternalStorageDirectory(), "/Android/data/com.amazon.kindle/files").getCanonicalPath(),
                  new File(Environment.getExternalStorageDirectory(), "/Books").getCanonicalPath()};
            boolean ok = false;
            for (int ii = 0; ii < knownPaths.length; ++ii)
            {
               if (path.equalsIgnoreCase(knownPaths[ii]))
               {
                  ok = true;
                  break;
               }
            }
            if (ok)
            {
               List<PackageInfo> packages = pm.getInstalledPackages(0);
               for (PackageInfo p : packages)
               {
                  if (K4A_Packages.contains(p.packageName))
                  {
                     ret.add(p);
                  }
               }
            }
         }
      } catch (Exception e)
      {
         Data.l("Error checking if kindle book", e);
      }
      return ret;
   }

   /**
    * Extensions treated as native formats of the K4A packages; case is ignored.
    */
   private static boolean isAmazonFormat(String ext)
   {
      return (ext.equalsIgnoreCase("mobi") || ext.equalsIgnoreCase("prc")
            || ext.equalsIgnoreCase("azw") || ext.equalsIgnoreCase("azw1") || ext.equalsIgnoreCase("azw3") || ext.equalsIgnoreCase("azw4"));
   }

   /*
    * Returns the package names of the known other reader apps that are installed
    */
   private static StringHashSet checkForInstalledOtherReaderApps(PackageManager pm)
   {
      StringHashSet ret = new StringHashSet();
      Data.l(12, "Other reader apps supported: %s", otherReaderApps.toString());
      try
      {
         List<PackageInfo> packages = pm.getInstalledPackages(0);
         for (PackageInfo p : packages)
         {
            // Membership ignores case, but the package name is stored as the package manager
            // reports it.
            if (otherReaderApps.containsIgnoreCase(p.packageName))
            {
               ret.add(p.packageName);
            }
         }
      } catch (Exception e)
      {
         Data.l("Error checking if other reader", e);
      }
      Data.l(12, "Other reader apps installed: %s", ret.toString());
      return ret;
   }

   /*
    * If there are multiple reader apps capable of opening this book (according to the mime type given when we created the intent) then launch a dialog popup.
    * The given activity is finished if the dialog is cancelled.
    */
   private static void findReaderApp(Context context, String lpath, Activity activityToClose, boolean alwaysAsk, String dateCol)
   {
      // An empty list shows an explanation dialog; alwaysAsk forces the chooser even when only one
      // option exists.
      List<ReaderOptionsAdapter.ReaderOption> options = getPossibleReaders(context, lpath);
      // If there are no apps that can handle this type of book, explain that to the user
      if (options.size() == 0)
      {
         explainToUserAboutOtherReaders(context);
      }
      // If there are two or more capable apps installed on this phone, create a dialog with a listview in it that allows the user to select
      else if (alwaysAsk || options.size() > 1)
      {
         createChooserDialog(context, lpath, options, activityToClose, dateCol);
      }
      // If only one capable reader app found, open the book in that.
      else
      {
         openBook(context, options.get(0), dateCol);
      }
   }

   /*
    * Create the popup dialog set 
    */
   private static void createChooserDialog(final Context context, String lpath, List<ReaderOptionsAdapter.ReaderOption> optionsList, final Activity _activityToClose, String dateCol)
   {
      final Activity activityToFinish = _activityToClose;
      AlertDialog.Builder alertDialogBuilder = Data.getBuilder(context);
      alertDialogBuilder.setTitle(R.string.chooseReader);
      LayoutInflater li = LayoutInflater.from(context);
      View root = li.inflate(R.layout.reader_options_list, null);
      ListView listView = (ListView) root.findViewById(android.R.id.list);
      // The checkbox offers to make the picked reader the default for this extension, and it is
      // tagged with the extension under R.id.extension.
      final CheckBox checkBox = (CheckBox) root.findViewById(androidx.appcompat.R.id.checkbox);
      Data.setCheckboxTextColor(context, checkBox);
      checkBox.setText(context.getString(R.string.setAsDefaultFor) + " " + getExtension(lpath));
      checkBox.setTag(R.id.extension, getExtension(lpath));
      alertDialogBuilder.setView(root);
      final AlertDialog dialog = alertDialogBuilder.create();
      ReaderOptionsAdapter.ReaderOption[] options = new ReaderOptionsAdapter.ReaderOption[optionsList.size()];
      ReaderOptionsAdapter roa = new ReaderOptionsAdapter(dialog, optionsList.toArray(options), dateCol);
      listView.setAdapter(roa);
      // If user cancels, finish the activity we are trying to launch, as the reader app is not going to be launched.
      try
      {
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               if (activityToFinish != null)
               {
                  activityToFinish.finish();
               }
            }
         });
         dialog.show();
      } catch (Throwable e)
      {
         Data.l("Exception showing book app chooser dialog", e);
      }
   }

   /**
    * Asks before a K4A package opens the book. Yes stores the opposite of the checkbox as the
    * show-warning setting, so ticking it stops the dialog for later books, then launches; cancel
    * does nothing and the book stays unopened.
    */
   private static void checkNativeKindleAppOk(final Context context, final ReaderOptionsAdapter.ReaderOption ro, String dateCol)
   {
      AlertDialog.Builder alertDialogBuilder = Data.getBuilder(context);
      alertDialogBuilder.setTitle(R.string.okToResetReadingPosition);
      LayoutInflater li = LayoutInflater.from(context);
      View root = li.inflate(R.layout.kindle_native_app_warning, null);
      final CheckBox checkBox = (CheckBox) root.findViewById(androidx.appcompat.R.id.checkbox);
      Data.setCheckboxTextColor(context, checkBox);
      alertDialogBuilder.setView(root);
      alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            AppSettings.setShowKindleNativeAppWarning(context, !checkBox.isChecked());
            openBookForReal(context, ro, dateCol);
         }
      });
      alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

      final AlertDialog dialog = alertDialogBuilder.create();
      try
      {
         dialog.show();
      } catch (Throwable e)
      {
         Data.l("Exception showing book app chooser dialog", e);
      }
   }

   /**
    * Shown when no app can open the book; OK only closes the dialog, and the FAQ button opens a
    * help page in the browser, with a toast when no browser can handle it.
    */
   private static void explainToUserAboutOtherReaders(final Context context)
   {
      AlertDialog.Builder builder = Data.getBuilder(context);
      builder.setTitle(R.string.noReaderAppTitle);
      builder.setMessage(R.string.noReaderAppMessage);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            // Do nothing.
         }
      });
      builder.setNegativeButton(R.string.faq, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            Uri uri = Uri.parse("http://faq.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try
            {
               context.startActivity(intent);
            } catch (Throwable t)
            {
               Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
            }
         }
      });
      builder.show();
   }


   /*
    * Returns the metadata read from an epub book, with its lpath and a last modified date added,
    * or null if the book is not an epub or its metadata is incomplete.
    */
   public static JSONObject getMetadataFromBook(Context context, String lpath)
   {
      if (!getExtension(lpath).equals("epub"))
      {
         // only epub is supported
         return null;
      }
      String full_path = getFullPath(context, lpath);
      ZipFile zipFile;
      try
      {
         // An epub is a zip archive; a file that cannot be opened as one returns null.
         zipFile = new ZipFile(full_path);
      } catch (IOException e)
      {
         return null;
      }
      try
      {
         ZipEntry z;
         InputStream inputstream;
         // META-INF/container.xml is the epub entry pointing to the package document; its text is
         // passed whole to GetMetadataFromOPF, which reads the rest from the archive. A missing
         // entry makes getInputStream fail, and the catch returns null.
         z = zipFile.getEntry("META-INF/container.xml");
         inputstream = zipFile.getInputStream(z);
         BufferedReader buf = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));

         String line;
         StringBuilder builder = new StringBuilder();
         while ((line = buf.readLine()) != null)
         {
            builder.append(line);
            builder.append('\n');
         }
         buf.close();
         inputstream.close();
         String contents = builder.toString();

         GetMetadataFromOPF opf = new GetMetadataFromOPF();
         opf.getMetadata(zipFile, contents, lpath);
         zipFile.close();
         if (opf.isMinimalMetadata())
         {
            opf.put("lpath", lpath);
            Date now = new Date();
            // last_modified is the current local time with no zone offset.
            final String dateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(now);
            opf.put("last_modified", dateStr);
            return opf;
         } else
         {
            // some error, like no title, invalid date etc
            return null;
         }
      } catch (Exception e)
      {
         Data.l("GetMetadataFromBook finding metadata file", e);
         return null;
      }
   }


   /*
    * return last modified date of the file in ISO8601 format
    */
   public static String getLastModifiedDate(Context context, String lpath)
   {
      // lastModified returns 0 for a missing file, so that case formats as the epoch in local time
      // instead of failing.
      File f = new File(getFullPath(context, lpath));
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      return sdf.format(new Date(f.lastModified()));
   }

   /*
    * Returns an app folder on secondary external storage (such as an SD card), or null if there is none.
    */
   public static File getKitkatSDCardFolder(Context context, boolean cacheFolders)
   {
      // The primary external folder comes from getExternalCacheDir or getExternalFilesDir, and the
      // first non-null entry of the multi-volume list that differs from it is returned. When the
      // primary is unavailable, the second entry, which may itself be null, is returned if there
      // is one.
      File[] dirs;
      File dontUse;
      if (cacheFolders)
      {
         dirs = ContextCompat.getExternalCacheDirs(context);
         dontUse = context.getExternalCacheDir();
      } else
      {
         dirs = ContextCompat.getExternalFilesDirs(context, null);
         dontUse = context.getExternalFilesDir(null);
      }
      if (dontUse == null)
      {
         if (dirs.length > 1)
         {
            return dirs[1];
         } else
         {
            return null;
         }
      }
      for (File file : dirs)
      {
         if (file != null && !dontUse.equals(file))
         {
            // one of these is the location on the sdcard
            return file;
         }
      }
      return null;
   }


   /*
    * Folder for cached cloud books: on the SD card if there is one, unless forced to main memory.
    */
   public static File getCloudCachePath(Context context)
   {
      // Uses the app's external files folder, on the secondary volume from getKitkatSDCardFolder
      // unless the setting forces primary storage, and on primary storage when no secondary volume
      // exists.
      File baseDir;
      if (AppSettings.getForceCloudCacheToMainMemory(context))
      {
         baseDir = context.getExternalFilesDir(null);
      } else
      {
         baseDir = getKitkatSDCardFolder(context, false);
         if (baseDir == null)
         {
            baseDir = context.getExternalFilesDir(null);
         }
      }
      // The cloud subfolder is returned without being created.
      return new File(baseDir, "/cloud/");
   }



   /**
    * Deletes f and, for a folder, everything below it depth first, since File.delete fails on a
    * non-empty folder. Errors at either step are logged, and deleting f is still tried when
    * listing its children fails.
    */
   public static void deleteTree(File f)
   {
      if (f != null)
      {
         try
         {
            if (f.isDirectory())
            {
               for (File child : f.listFiles())
               {
                  deleteTree(child);
               }
            }
         } catch (Throwable t)
         {
            Data.l("deleteTree1", t);
         }
         try
         {
            boolean res = f.delete();
            Data.l("deleting %s %b", f.getPath(), res);
         } catch (Throwable t)
         {
            Data.l("deleteTree2", t);
         }
      }
   }




   /**
    * HashSet of strings whose inherited contains stays case-sensitive, while containsIgnoreCase
    * scans every element; the private constructor means only FileManager can create instances.
    */
   public static class StringHashSet extends HashSet<String>
   {
      private StringHashSet()
      {
      }

      public boolean containsIgnoreCase(String str)
      {
         for (String val : this)
         {
            if (str.equalsIgnoreCase(val))
               return true;
         }
         return false;
      }
   }
}
