/*
 * Turns connection callbacks from the Communicator into dialogs, toasts and window flags for the
 * activity. The callbacks never touch dialogs directly. They swap the shared dialog fields under
 * the activity lock and post Runnables to the handler created in onCreate, so the dialog work runs
 * on the thread that created the activity. Three dialogs live in fields: an indeterminate init
 * spinner, a determinate progress dialog and a transfer dialog manager. Most callbacks dismiss the
 * ones that do not fit the new phase before showing their own. onResume binds to the Communicator,
 * and onPause dismisses every dialog and records whether the spinner must return after recreation.
 */
package com.torbeto.cclibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.PasswordManager;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.Network.Communicator;
import com.torbeto.cclibrary.Network.FindWirelessServer;

public class BaseActivity extends AppCompatActivity implements
    Communicator.OnConnectionUpdateListener {

  /**
   * Thirty minutes in milliseconds (1000 * 60 * 30 = 1,800,000). finishConnect runs the license
   * check only once more than this has passed since the first run.
   */
  private final static long LICENSE_CHECK_DELAY = 1000 * 60 * 30;

  /**
   * Created in onCreate, so it is null until then. Every dialog Runnable below is posted here,
   * which means callbacks must not arrive before onCreate.
   */
  protected Handler handler;

  /**
   * Posted after each connection result so the options menu is rebuilt for the new state.
   */
  private Runnable refreshOptions = new Runnable() {
    @Override
    public void run() {
      invalidateOptionsMenu();
    }
  };

  /**
   * Set in onPause to whether the init spinner was showing. It is saved in the bundle, so
   * onRestoreInstanceState can re-post showInitDialog.
   */
  private boolean mustCreateInitDialog;

  private ProgressDialog initDialog;

  /**
   * Static, so every instance of this class shares it. Null makes showInitDialog fall back to the
   * default waiting text. It is reset in onPause and in dismissAllDialogsOnNonGuiThread.
   */
  private static String initDialogMessage;
  /**
   * Replaces any init dialog that is showing with a fresh non-cancelable spinner whose Cancel
   * button disconnects instead of just closing. The activity lock keeps a callback from nulling or
   * replacing initDialog while it is built. A failure in show is caught so the posted Runnable
   * does not throw.
   */
  private Runnable showInitDialog = new Runnable() {

    @Override
    public void run() {
      synchronized (BaseActivity.this) {
        if (initDialog != null)
          try {
            if (initDialog.isShowing()) {
              initDialog.dismiss();
            }
          } catch (Throwable t) {
            // Ignore this.
          }
        initDialog = Data.getProgressDialog(BaseActivity.this, R.string.syncingWithCalibre);
        initDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (initDialogMessage != null) {
          initDialog.setMessage(initDialogMessage);
        } else {
          initDialog.setMessage(getString(R.string.waitingForCalibre));
        }
        initDialog.setCancelable(false);
        initDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                performDisconnect();
              }
            });
        try {
          initDialog.show();
        } catch (Throwable t) {
          Data.l("Exception showing InitDialog", t);
        }
      }
    }

  };
  /**
   * Only sets the message on an init dialog that already exists and never creates one. A message
   * that arrives with no dialog stays in the static field until showInitDialog next reads it.
   */
  private Runnable updateInitDialogMessage = new Runnable() {

    @Override
    public void run() {
      synchronized (BaseActivity.this) {
        if (initDialog != null) {
          initDialog.setMessage(initDialogMessage);
        }
      }
    }
  };
  private ProgressDialog progressDialog;
  /**
   * Explains the dropped connection. The negative button opens the IP address dialog, and OK only
   * closes the alert.
   */
  private Runnable disconnectedFromSilentHost = new Runnable() {

    @Override
    public void run() {
      Builder b = Data.getBuilder(BaseActivity.this);
      b.setTitle(R.string.notConnectedToCalibre);
      b.setMessage(R.string.disconnectedFromSilentHost);
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      b.setNegativeButton(R.string.changeIPAddress, new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          MainActivityDialogs.showWdIpDialog(BaseActivity.this);
        }
      });
      try {
        b.show();
      } catch (Throwable t) {
        Data.l("DFSH exception", t);
      }
    }
  };
  /**
   * Same layout as the silent host alert, with its own title and message, for a refused host.
   */
  private Runnable connectionToInvalidHostAttempt = new Runnable() {

    @Override
    public void run() {
      Builder b = Data.getBuilder(BaseActivity.this);
      b.setTitle(R.string.failedToConnect);
      b.setMessage(R.string.connectionToInvalidHostAttempt);
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      b.setNegativeButton(R.string.changeIPAddress, new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          MainActivityDialogs.showWdIpDialog(BaseActivity.this);
        }
      });
      try {
        b.show();
      } catch (Throwable t) {
        Data.l("CTIH exception", t);
      }

    }
  };
  /**
   * Clears all dialogs and disconnects before showing the error, so no spinner or progress bar is
   * left behind the alert.
   */
  private Runnable generalConnectionError = new Runnable() {

    @Override
    public void run() {
      dismissAllDialogsOnNonGuiThread();
      performDisconnect();
      Builder b = Data.getBuilder(BaseActivity.this);
      b.setTitle(R.string.generalConnectionError1);
      b.setMessage(getString(R.string.generalConnectionError2));
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      try {
        b.show();
      } catch (Throwable t) {
        Data.l("GCE exception", t);
      }

    }
  };

  private Runnable probablyOutOfSpace = new Runnable() {

    @Override
    public void run() {
      Builder b = Data.getBuilder(BaseActivity.this);
      b.setTitle(R.string.probablyOutOfSpaceTitle);
      StatFs statFs = new StatFs(FileManager.getDefaultStorageFolder(BaseActivity.this));
      // Each factor is cast to long before multiplying so the product cannot overflow int. For
      // example, 2,000,000 available blocks of 4096 bytes give 8,192,000,000 bytes, shown as
      // 8,000,000 after the division by 1024.
      long df = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
      b.setMessage(Data.formatString(getString(R.string.probablyOutOfSpaceSummary), df / 1024));
      b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      try {
        b.show();
      } catch (Throwable t) {
        Data.l("GCE exception", t);
      }

    }
  };

  private TransferDialogManager transferDialog;
  private Dialog enterPasswordDialog;

  /**
   * True between onPause and onResume. onBookTransferEvent checks it so no transfer dialog is
   * created while paused.
   */
  private boolean paused;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Window features are requested before super.onCreate and before any content is set, as the
    // platform requires.
    supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    Data.checkEinkTheme(this);
    if (Data.isLollipopOrHigher()) {
      getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
    }
    super.onCreate(savedInstanceState);

    Data.checkLanguage(this);
    Data.checkOrientationLock(this);

    handler = new Handler();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases the shared FindWirelessServer instance that finishConnect obtains through get.
    FindWirelessServer.releaseInstance();
    Data.l(Log.VERBOSE, "BaseActivity onDestroy");

    LogFileControl.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Data.l(Log.VERBOSE, "BaseActivity onStart");
    Data.checkLanguage(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Data.l(Log.VERBOSE, "BaseActivity onStop");
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
    // Binds this activity to the shared Communicator on every resume, so its callbacks reach the
    // activity now in front.
    Communicator.getAndBindInstance(this);
    Searcher.onResume(this);
  }

  /**
   * Synchronized with the callbacks so the dialog fields are not swapped while they are cleared.
   * The spinner's visibility is read before it is dismissed because that is what
   * onSaveInstanceState stores. Each dismissal goes through runOnUiThread and its field is nulled
   * at once, so callbacks after the pause start with no dialogs.
   */
  @Override
  protected synchronized void onPause() {
    paused = true;
    mustCreateInitDialog = initDialog != null && initDialog.isShowing();
    initDialogMessage = null;
    if (initDialog != null) {
      runOnUiThread(new DismissDialog(initDialog));
      initDialog = null;
    }
    if (progressDialog != null) {
      runOnUiThread(new DismissDialog(progressDialog));
      progressDialog = null;
    }
    if (transferDialog != null) {
      runOnUiThread(new DismissTransferDialog(transferDialog));
      transferDialog = null;
    }
    Searcher.onPause();

    super.onPause();
  }

  /**
   * The keep-screen-on flag is written only when it is set. onRestoreInstanceState adds it back to
   * the new window.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("mustCreateInitDialog", mustCreateInitDialog);
    if (keepScreenOnIsEnabled()) {
      outState.putBoolean("setKeepScreenOn", true);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      if (savedInstanceState.getBoolean("mustCreateInitDialog")) {
        // Brings back the spinner that was showing when the activity paused before being
        // recreated.
        handler.post(showInitDialog);
      }
      if (savedInstanceState.getBoolean("setKeepScreenOn") == true) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  /**
   * Resets the static message and posts dismissals for all three dialogs. Each helper nulls its
   * field immediately, so a caller can create a new dialog right after, even though the old ones
   * close later on the handler.
   */
  private synchronized void dismissAllDialogsOnNonGuiThread() {
    initDialogMessage = null;
    dismissInitDialog();
    dismissTransferDialog();
    dismissProgressDialog();
  }

  /**
   * On success it records the connection, logs an event labelled by whether book formats sync this
   * time, and shows the init spinner. On failure it only calls the onDisconnect hook. In both
   * cases the menu and the keep-screen-on flag are refreshed afterwards.
   */
  @Override
  public void onConnectionResolved(boolean isConnected) {
    handler.post(refreshOptions);
    dismissAllDialogsOnNonGuiThread();
    if (isConnected) {
      AppSettings.logWdConnection(this);
      CCAnalytics.log("Connection", "Connect Wireless Device",
          AppSettings.getSyncBookFormatsThisTime(this) ? "WD Sync" : "WD No Sync");

      handler.post(showInitDialog);
    } else {
      onDisconnect();
    }
    handler.post(updateKeepScreenOnFlag);
  }

  @Override
  public synchronized void onOperationCompleted() {
    dismissAllDialogsOnNonGuiThread();
  }

  @Override
  public synchronized void onBookTransferStart() {
    dismissAllDialogsOnNonGuiThread();
  }

  /**
   * The transfer dialog is built once per transfer. The first event creates the manager and posts
   * its show Runnable, and every event then posts an update with the uuid, direction and index.
   * The init and progress dialogs are dismissed even while paused, but a paused activity returns
   * before creating anything, since onPause has already dropped the manager.
   */
  @Override
  public synchronized void onBookTransferEvent(int direction, int type, int index, int total,
                                               String uuid, boolean binaryBook) {
    dismissInitDialog();
    dismissProgressDialog();
    if (paused) {
      return;
    }
    if (transferDialog == null) {
      transferDialog = new TransferDialogManager();
      handler.post(transferDialog.showTransferDialog(BaseActivity.this, direction, type, total, uuid,
          binaryBook));
    }
    handler.post(transferDialog.updateDialog(uuid, direction, index));
  }

  @Override
  public synchronized void onBookTransferFinished() {
    dismissAllDialogsOnNonGuiThread();
    handler.post(showInitDialog);
  }

  /**
   * Passes a null uuid and direction 0 along with the segment count. Nothing is posted when no
   * transfer dialog exists.
   */
  @Override
  public synchronized void onBookTransferSegment(int count) {
    dismissInitDialog();
    dismissProgressDialog();
    if (transferDialog != null)
      handler.post(transferDialog.updateDialog(null, 0, count));
  }

  /**
   * Unlike transfer events, this posts showSendDialog on every call and reuses the manager if one
   * exists. It does not check paused.
   */
  @Override
  public synchronized void onBookSendSegment() {
    dismissInitDialog();
    dismissProgressDialog();
    if (transferDialog == null) {
      transferDialog = new TransferDialogManager();
    }
    handler.post(transferDialog.showSendDialog(this));
  }

  @Override
  public synchronized void onDeterminateStart() {
    dismissAllDialogsOnNonGuiThread();
  }

  /**
   * The first call posts a Runnable that builds the dialog from all four values, and later calls
   * set progress on the existing dialog directly. progressDialog is assigned only inside that
   * posted Runnable. Calls that arrive before it runs still see null and post more show Runnables,
   * and each one replaces the dialog built before it.
   */
  @Override
  public synchronized void onDeterminateProgress(int maxEvents, int currentEvents, String eventName,
                                                 String topText) {
    dismissInitDialog();
    dismissTransferDialog();
    if (progressDialog == null) {
      handler.post(showProgressDialog(maxEvents, currentEvents, eventName, topText));
    } else {
      progressDialog.setProgress(currentEvents);
    }
  }

  /**
   * When nothing was updated, the init spinner is shown again. Otherwise all dialogs stay closed.
   */
  @Override
  public synchronized void onDeterminateCompleted(boolean anyUpdates) {
    dismissAllDialogsOnNonGuiThread();
    if (!anyUpdates)
      handler.post(showInitDialog);
  }

  /**
   * The message goes into the static field first, so both the update Runnable and any later
   * showInitDialog pick it up.
   */
  @Override
  public synchronized void onStreamingIndeterminateMessage(String message) {
    initDialogMessage = message;
    dismissTransferDialog();
    dismissProgressDialog();
    handler.post(updateInitDialogMessage);
  }

  /**
   * After a 500 ms delay it closes the dialogs and disconnects before prompting. If a password
   * dialog is already showing, no second one is built. Reconnect saves the typed text under the
   * library uuid and calls performConnect, and Cancel only closes.
   */
  @Override
  public void onPasswordError(final String libraryUuid, final String libraryName) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        onOperationCompleted();
        performDisconnect();
        if (enterPasswordDialog != null && enterPasswordDialog.isShowing()) {
          return;
        }
        Builder builder = Data.getBuilder(BaseActivity.this);
        String g = getString(R.string.passwordNeededFor);
        String title = Data.formatString(g, libraryName);
        builder.setTitle(title);
        final EditText e = new EditText(BaseActivity.this);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        e.setTextColor(ContextCompat.getColor(BaseActivity.this, android.R.color.black));
        builder.setView(e);
        builder.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String newPassword = e.getText().toString();
            PasswordManager.savePassword(BaseActivity.this, libraryUuid, newPassword);
            performConnect();
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        enterPasswordDialog = builder.create();
        enterPasswordDialog.show();
      }
    }, 500);
  }

  /**
   * The toast appears only when this build is older than desiredVersion and that version has not
   * been prompted before. The stored version is raised before showing. For example, with build 413
   * and stored 415, a request for 420 toasts once and stores 420, and later requests for 420 or
   * lower return early.
   */
  @Override
  public void onUpdateNeeded(int desiredVersion) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          int myVersion = Data.getVersionNumber(BaseActivity.this);
          if (myVersion >= desiredVersion) {
            return;
          }
          if (desiredVersion <= AppSettings.getUpgradePromptedForVersion(BaseActivity.this)) {
            return;
          }
          AppSettings.setUpgradePromptedForVersion(BaseActivity.this, desiredVersion);
          Toast.makeText(BaseActivity.this, "There is an update of Calibre Companion available",
              Toast.LENGTH_LONG).show();

        } catch (Throwable t) {
          Data.l("Trying to show update needed", t);
        }

      }
    });

  }

  /**
   * A new tone generator at volume 100 on the alarm stream is made on each call that plays a tone.
   * The toast is shown repeat times in a row, and a repeat of zero or less shows none.
   */
  @Override
  public void showToast(final String message, final int repeat, final boolean playTone) {
    handler.post(new Runnable() {
      @Override
      public void run() {

        try {
          if (playTone) {
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
          }
          for (int i = 0; i < repeat; i++)
            Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();

        } catch (Throwable t) {
          Data.l("Trying to show a toast for calibre", t);
        }

      }
    });

  }

  @Override
  public void onDisconnectedFromSilentHost() {
    handler.post(disconnectedFromSilentHost);
  }

  @Override
  public void onConnectionToInvalidHostAttempt() {
    handler.post(connectionToInvalidHostAttempt);
  }

  @Override
  public void onCalibreBusy(final String calibreDescription) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Builder b = Data.getBuilder(BaseActivity.this);
        b.setTitle(R.string.failedToConnect);
        b.setMessage(Data.formatString(getString(R.string.calibreBusy), calibreDescription));
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        try {
          b.show();
        } catch (Throwable t) {
          Data.l("CB exception", t);
        }
      }
    });

  }

  @Override
  public void onGeneralConnectionError() {
    handler.post(generalConnectionError);
  }

  @Override
  public void onProbablyOutOfSpace() {
    handler.post(probablyOutOfSpace);
  }

  /**
   * A count of exactly one uses the fixed short message. Any other count, including zero, uses the
   * formatted long message.
   */
  @Override
  public void onScanFoundNewBooks(final int newBookCount) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (newBookCount == 1) {
          Toast.makeText(BaseActivity.this, R.string.uploadingOneBookToCalibre,
              Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(
              BaseActivity.this,
              Data.formatString(getString(R.string.manyNewBooksFound),
                  Integer.valueOf(newBookCount)), Toast.LENGTH_LONG).show();
        }
      }
    });

  }

  /**
   * Empty hook that onConnectionResolved calls when the connection failed. Subclasses can override
   * it.
   */
  protected void onDisconnect() {

  }

  protected void performDisconnect() {
    Communicator.getAndBindInstance(this).disconnect();
  }

  /**
   * Does nothing here. Subclasses can override it.
   */
  public void performSearch(String searchString, boolean forward) {

  }

  /**
   * With no Wi-Fi connection and the WDAllow3g setting off, it only shows the turn-on-Wi-Fi
   * dialog. Otherwise it sets the connection message, posts the spinner and continues in
   * finishConnect.
   */
  public void performConnect() {
    Data.l(10, "WDConnection: Starting connect process");
    if (!Data.isWiFiConnected() && !AppSettings.getWDAllow3g(this)) {
      MainActivityDialogs.showTurnOnWifiDialog(this, null, 0);
    } else {

      initDialogMessage = getString(R.string.wirelessDeviceConnection);
      handler.post(showInitDialog);

      finishConnect();
    }
  }

  /**
   * Initializes the Communicator and starts the wireless server search. It starts the license
   * check only when the license service is available, more than LICENSE_CHECK_DELAY has passed
   * since the first run, and Data.checkDeviceInfo returns false.
   */
  public void finishConnect() {
    Communicator.getAndBindInstance(this).initialize();

    FindWirelessServer.get(this).go();
    if (LicenseManager.isGooglePlayAvailable(this)
        && (System.currentTimeMillis() - AppSettings.getFirstTimeRun(this) > LICENSE_CHECK_DELAY)
        && !Data.checkDeviceInfo()) {
      LicenseManager.doCheck(this);
    }
  }

  /**
   * Stores the device info that Data.checkDeviceInfo is consulted for in finishConnect.
   */
  public void licenseOk() {
    Data.storeDeviceInfo();
  }

  /**
   * Returns a Runnable instead of building the dialog now, so it is built when the handler runs
   * it. It replaces any existing progress dialog, uses topText as the title when given, falls back
   * to the syncing title when topText is null, and sets maxEvents as the maximum.
   */
  private Runnable showProgressDialog(final int maxEvents, final int currentEvents,
                                      final String eventName, final String topText) {
    return new Runnable() {

      @Override
      public void run() {
        synchronized (BaseActivity.this) {
          if (progressDialog != null) {
            try {
              if (progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
            } catch (Throwable t) {
              // Ignore this.
            }
          }
          if (topText == null) {
            progressDialog = Data.getProgressDialog(BaseActivity.this, R.string.syncingWithCalibre);
          } else {
            progressDialog = Data.getProgressDialog(BaseActivity.this, topText);
          }
          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progressDialog.setIndeterminate(false);
          progressDialog.setMessage(eventName);
          progressDialog.setMax(maxEvents);
          progressDialog.setCancelable(false);
          progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  performDisconnect();
                }
              });
          try {
            progressDialog.show();
            progressDialog.setProgress(currentEvents);
          } catch (Throwable t) {
            Data.l("Exception showing ProgressDialog", t);
          }
        }
      }
    };
  }

  /**
   * The Runnable captures the current manager before the field is nulled, so the right dialog
   * still closes if a new one is assigned first. A null manager makes it do nothing.
   */
  private synchronized void dismissTransferDialog() {
    handler.post(new DismissTransferDialog(transferDialog));
    transferDialog = null;
  }

  /**
   * Same capture-then-null pattern as dismissTransferDialog, for the init spinner.
   */
  private synchronized void dismissInitDialog() {

    handler.post(new DismissDialog(initDialog));
    initDialog = null;
  }

  private synchronized void dismissProgressDialog() {
    handler.post(new DismissDialog(progressDialog));
    progressDialog = null;
  }

  /**
   * Accepts null and swallows any error, so posting it for a dialog that was never shown does
   * nothing.
   */
  private class DismissDialog implements Runnable {

    private final Dialog dialog;

    public DismissDialog(Dialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void run() {
      try {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
      } catch (Throwable t) {
        // Ignore this.
      }
    }
  }

  private class DismissTransferDialog implements Runnable {

    private final TransferDialogManager dialogManager;

    public DismissTransferDialog(TransferDialogManager dialogManager) {
      this.dialogManager = dialogManager;
    }

    @Override
    public void run() {
      try {
        if (dialogManager != null) {
          dialogManager.dismissDialog();
        }
      } catch (Throwable t) {
        // Ignore this.
      }
    }
  }

  /**
   * Tests the flag bit in the window's current attributes. The > 0 test works because
   * FLAG_KEEP_SCREEN_ON is a single positive bit.
   */
  private boolean keepScreenOnIsEnabled() {
    return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) > 0;
  }

  /**
   * Keeps the screen on only while the Communicator reports a connection, and clears the flag
   * otherwise. It is posted after each connection result.
   */
  private Runnable updateKeepScreenOnFlag = new Runnable() {
    @Override
    public void run() {
      if (Communicator.getInstance().isConnected()) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  };
}
