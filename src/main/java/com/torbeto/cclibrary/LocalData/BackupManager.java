/*
 * Backs up and restores app data through a zip file the user picks. doBackup and doRestore each
 * open a ChooseFileDialog. The chosen path and three flags (settings prefs, folder prefs,
 * database) drive an AsyncTask that shows a non-cancelable progress dialog, does the zip I/O in
 * the background and then reports to the listener. A backup writes a placeholder entry and then
 * each selected part as its own entry, named after its preference file or "database2". Restore
 * reads those same entries, and for the database it tries an older "database" entry before
 * "database2".
 */
package com.torbeto.cclibrary.LocalData;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.MainActivityHelpers.ChooseFileDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BackupManager {
    public BackupManager() {
    }

    public interface BackupManagerListener {
        void backupCompleted(boolean success);

        void restoreStarted();

        void restoreCompleted(boolean success);
    }

    /**
     * These names serve both as SharedPreferences file names and as zip entry names, so renaming
     * either one stops older backups from restoring that part.
     */
    private static final String settingsPrefFile = "App settings";
    private static final String foldersPrefFile = "storage_folder";

    /**
     * Writes the whole preference map with Java serialization into the zip entry the caller has
     * already opened. The ObjectOutputStream is flushed but not closed, because closing it would
     * also close the shared zip stream. Returns false only if an IOException occurs, which is
     * logged.
     */
    static private boolean saveSharedPreferencesToZip(Context context, ZipOutputStream pw, String fname) {
        boolean result = false;
        try {
            ObjectOutputStream output = new ObjectOutputStream(pw);
            SharedPreferences prefs = context.getSharedPreferences(fname, Context.MODE_PRIVATE);
            Map mapAll = prefs.getAll();
            output.writeObject(mapAll);
            output.flush();
            result = true;
        } catch (IOException e) {
            Data.l("saveSharedPreferencesToZip", e);
        }
        return result;
    }

    /**
     * Restores one preference file from the zip entry of the same name. If that entry can't be
     * opened, for example because it is absent, the method counts this as success and only posts a
     * toast through h. Otherwise the file is cleared and each value is put back according to its
     * runtime type, and values of any other type are dropped. Returns false if reading or casting
     * fails.
     */
    static private boolean loadSharedPreferencesFromFile(final Context context, Handler h, ZipFile input, String fname) {
        boolean result = false;
        ObjectInputStream obj;
        try {
            ZipEntry entry = input.getEntry(fname);
            obj = new ObjectInputStream(input.getInputStream(entry));
        } catch (final Throwable e) {
            // no such entry
            result = true;
            // Any fname other than the folders file gets the app-settings message.
            if (fname.equals(foldersPrefFile)) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, R.string.backupFolderPrefsNotPresent, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            } else {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, R.string.backupAppSettingsNotPresent, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
            return result;
        }

        try {
            Map cfMap = (Map) obj.readObject();
            SharedPreferences.Editor editor = context.getSharedPreferences(fname, Context.MODE_PRIVATE).edit();
            // The clear is applied on its own, and a fresh editor then writes the values, so keys
            // missing from the backup do not survive the restore.
            editor.clear();
            editor.apply();

            editor = context.getSharedPreferences(fname, Context.MODE_PRIVATE).edit();
            for (Map.Entry<String, Object> kvp : ((Map<String, Object>) cfMap).entrySet()) {
                Object value = kvp.getValue();
                String key = kvp.getKey();
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, ((String) value));
                } else if (value instanceof java.util.Set) {
                    editor.putStringSet(key, (java.util.Set<String>) value);
                }
            }
            editor.apply();
            result = true;
        } catch (Throwable e) {
            Data.l("Restoring preferences", e);
        } finally {
            // The stream is closed on both paths; errors from closing are logged and leave the
            // result unchanged.
            try {
                obj.close();
            } catch (Throwable e1) {
                Data.l("Restoring preferences, closing file", e1);
            }
        }
        return result;
    }

    /**
     * First tries the "database" entry as a Java object stream. If anything there throws,
     * including the entry being absent, it falls back to the raw "database2" entry that
     * saveDatabase writes. If restoreDatabaseCopy returns false without throwing, the fallback is
     * not tried. Returns false when both attempts fail.
     */
    static private boolean loadDatabaseFromFile(Context context, ZipFile input) {
        boolean result = false;
        try {
            ZipEntry entry = input.getEntry("database");
            ObjectInputStream file = new ObjectInputStream(input.getInputStream(entry));
            result = MetadataManager.getInstance().restoreDatabaseCopy(context, file);
        } catch (Throwable e) {
            Data.l("Old style db restore failed", e);
            try {
                InputStream file = input.getInputStream(input.getEntry("database2"));
                result = MetadataManager.getInstance().restoreDatabaseCopy(context, file);
            } catch (Throwable e1) {
                Data.l("New style db restore failed", e1);
            }
        }
        return result;
    }

    /**
     * closeEntry runs even when saving returned false. An IOException from opening or closing the
     * entry goes to the caller.
     */
    static private boolean saveOnePrefFile(Context context, ZipOutputStream file, String prefname) throws IOException {
        ZipEntry entry = new ZipEntry(prefname);
        file.putNextEntry(entry);

        boolean result = saveSharedPreferencesToZip(context, file, prefname);

        file.closeEntry();
        return result;
    }

    static private boolean saveDatabase(Context context, ZipOutputStream file) throws IOException {
        boolean result = false;
        ZipEntry entry = new ZipEntry("database2");
        file.putNextEntry(entry);
        // Exceptions from the copy are logged and swallowed, so closeEntry still runs and the
        // result stays false.
        try {
            result = MetadataManager.getInstance().saveDatabaseCopy(context, file);
        } catch (Throwable e) { Data.l("saveDatabase", e);}

        file.closeEntry();
        return result;
    }

    static public void doBackup(final Context context, final BackupManagerListener listener) {
        Calendar calendar = new GregorianCalendar();
        // Calendar months start at zero, hence the +1. For example, March gives 2 + 1 and is
        // formatted as 03.
        String initialFileName = Data.formatString("CC_settings_backup_%4d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        ChooseFileDialog chooseFileDialog = new ChooseFileDialog(context, 1,
                initialFileName,
                context.getString(R.string.saveBackupTo), AppSettings.getBackupRestoreLastPath(context), true, new ChooseFileDialog.ChooseFileDialogListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onChosenDir(String fileChosen, String filePicked, boolean doPrefs, boolean doFoldersPrefs, boolean doDatabase) {
                // The folder stored here becomes the starting path of both the backup and the
                // restore dialogs.
                AppSettings.setBackupRestoreLastPath(context, fileChosen);
                class BackupTask extends AsyncTask<Void, Void, Void> {
                    /**
                     * Starts true, so a backup with no parts selected still reports success once
                     * the placeholder entry is written.
                     */
                    boolean success = true;
                    private ProgressDialog dialog;
                    public BackupTask() {
                        dialog = Data.getProgressDialog(context, "");
                    }

                    @Override
                    protected void onPreExecute() {
                        this.dialog.setCanceledOnTouchOutside(false);
                        this.dialog.setCancelable(false);
                        this.dialog.setMessage(context.getString(R.string.backupInProgress));
                        this.dialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Data.l(12, "writing backup to %s", filePicked);
                            // write preferences
                            FileOutputStream fileStream = new FileOutputStream(new File(filePicked));
                            ZipOutputStream file = new ZipOutputStream(new BufferedOutputStream(fileStream));
                            // The placeholder gives the archive at least one entry, since
                            // ZipOutputStream throws on close when no entry was ever written.
                            ZipEntry entry = new ZipEntry("EmptyEntry");
                            file.putNextEntry(entry);
                            file.closeEntry();

                            if (doPrefs) {
                                success = saveOnePrefFile(context, file, settingsPrefFile);
                            }
                            // Parts are written in order, and each later part is skipped once an
                            // earlier one fails. A failure therefore leaves an archive that holds
                            // only the parts written before it.
                            if (doFoldersPrefs && success) {
                                 success = saveOnePrefFile(context, file, foldersPrefFile);
                            }
                            if (doDatabase && success) {
                                success = saveDatabase(context, file);
                            }
                            // Closing flushes the buffer and writes the zip's central directory.
                            // Without this step the file cannot be read as a zip.
                            file.close();

                            try {
                                // A media scan failure is only logged and does not change success.
                                MediaScannerConnection.scanFile(context, new String[]{filePicked}, null, null);
                            } catch (Throwable e) {
                                Data.l("Mediascanner tossed exception", e);
                            }
                        } catch (Throwable e) {
                            Data.l("backup", e);
                            success = false;
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // Errors from dismissing the dialog are logged and ignored, so the
                        // listener is still called.
                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Throwable e) {
                            Data.l("RestoreTask dialog went away", e);
                        }
                        if (listener != null) {
                            listener.backupCompleted(success);
                        }
                    }
                }
                new BackupTask().execute();
            }

            @Override
            public boolean isValidExtension(String fileName) {
                return true;
            }
        });
        chooseFileDialog.chooseFile_or_Dir();
    }


    static public void doRestore(final Context context, final BackupManagerListener listener) {
        ChooseFileDialog chooseFileDialog = new ChooseFileDialog(context, 0, "",
                context.getString(R.string.restoreBackupFrom), AppSettings.getBackupRestoreLastPath(context), true, new ChooseFileDialog.ChooseFileDialogListener() {
            @Override
            public boolean isValidExtension(String fileName) {
                return true;
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onChosenDir(String fileChosen, String filePicked, boolean doPrefs, boolean doFoldersPrefs, boolean doDatabase) {
                AppSettings.setBackupRestoreLastPath(context, fileChosen);
                // restoreStarted fires on the calling thread before the task is created.
                if (listener != null)
                    listener.restoreStarted();

                class RestoreTask extends AsyncTask<Void, Void, Void> {
                    private ProgressDialog dialog;
                    /**
                     * Starts false, so an exception while opening the zip reports failure.
                     */
                    boolean success = false;
                    private Handler handler;

                    public RestoreTask() {
                        dialog = Data.getProgressDialog(context, "");
                    }

                    @Override
                    protected void onPreExecute() {
                        // The Handler is created in onPreExecute, which runs on the UI thread, so
                        // the toasts posted from doInBackground appear on that thread.
                        handler = new Handler();
                        this.dialog.setCanceledOnTouchOutside(false);
                        this.dialog.setCancelable(false);
                        this.dialog.setMessage(context.getString(R.string.restoringInProgress));
                        this.dialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Data.l(12, "reading backup from %s", filePicked);
                            // read data
                            ZipFile input = new ZipFile(filePicked);
                            success = true;
                            // The first part assigns and later parts AND into success. Unlike
                            // backup, every selected part is still attempted after a failure, and
                            // the result is true only if each part succeeded. For example, prefs
                            // true, folders false and database true gives false.
                            if (doPrefs) {
                                success = loadSharedPreferencesFromFile(context, handler, input, settingsPrefFile);
                            }
                            if (doFoldersPrefs) {
                                success &= loadSharedPreferencesFromFile(context, handler, input, foldersPrefFile);
                            }

                            if (doDatabase) {
                                success &= loadDatabaseFromFile(context, input);
                            }
                            input.close();
                            Thread.sleep(5);
                        } catch (Throwable e) {
                            Data.l("restore", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Throwable e) {
                            Data.l("RestoreTask dialog went away", e);
                        }
                        if (listener != null) {
                            // The listener receives the combined result from all selected parts.
                            listener.restoreCompleted(success);
                        }
                    }
                }
                new RestoreTask().execute();
            }
        });
        chooseFileDialog.chooseFile_or_Dir();
    }
}
