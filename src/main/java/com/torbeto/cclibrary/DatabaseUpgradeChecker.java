/*
 * Runs one-off metadata upgrades for stored books on a daemon thread: first it rebuilds collection
 * categories, then it initializes read-state information, and it re-queries each pass until no
 * books are left. The worker talks to the UI through a static Handler. DO_SETUP is posted once, to
 * show an explanatory dialog and disable grouping. PROGRESS_UPDATE is posted per book, to refresh
 * an ongoing notification. FINISHED cancels the notification, re-enables grouping and drops the
 * singleton. The shared max field is written by the worker and read when notifications are built.
 */
package com.torbeto.cclibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

public class DatabaseUpgradeChecker {

	private static DatabaseUpgradeChecker instance = null;
	
	private Context context;
	private MainActivity activity;
	private static Handler handler = null;
	private BackgroundThread bgThread = null;
	private int max;
	
	private final static int DO_SETUP = 0,
			                 PROGRESS_UPDATE = 1,
			                 FINISHED = 2;
	
	/**
	 * Reuses one instance and rebinds it to the latest context; activity is set only when ctx is a
	 * MainActivity, so grouping calls are skipped for other contexts.
	 */
	public static DatabaseUpgradeChecker getAndBind(Context ctx) {
		if (instance == null)
			instance = new DatabaseUpgradeChecker();
		
		instance.context = ctx;
		if (ctx instanceof MainActivity)
			instance.activity = (MainActivity)ctx;
		else
			instance.activity = null;
		
		return instance;
	}
	
	private DatabaseUpgradeChecker() {}
	
	public void go() {
		// A worker is already running, so no second thread is started; only the newly bound
		// activity is told to disable grouping.
		if (bgThread != null && bgThread.isAlive()) {
			if (activity != null && bgThread.isAlive()) {
				try {
				activity.disableGrouping(); // can't disable grouping unless the interface is
				                            // running, which might not true at the time of call
				} catch (Throwable t) {}
			}
			return;
		}
		// The handler must exist before the thread starts because the worker posts every message
		// through it; the no-argument Handler binds to the looper of the thread calling go.
		createHandler();
		
		bgThread = new BackgroundThread();
		// Daemon so the worker does not keep the process alive by itself.
		bgThread.setDaemon(true);
		bgThread.start();
	}
	
	private class BackgroundThread extends Thread {
		@Override
		public void run() {
			try {
				boolean needDb = true;
				MetadataManager mdm = MetadataManager.getInstance();
				while (true) {
					BookList books;
					books = mdm.getBooksNeedingCollectionUpgrade();
					max = books.size();
					if (max != 0) {
						Data.l(11, "Upgrading collections information for %d books", new Object[]{max});
						// needDb makes DO_SETUP go out once across both passes and all rounds, and
						// later decides whether notifyDbChange is needed.
						if (needDb) {
							needDb = false;
							handler.obtainMessage(DO_SETUP).sendToTarget();
						}
						
						Notification n = createNotification(0);
						showNotification(n);
						
						for (int i = 0; i < max; ++i) {
							Book b = books.get(i);
							mdm.rebuildBookCategories(b);
							// arg1 carries the zero-based index, so with 5 books the notifications
							// read book 0 of 5 through book 4 of 5.
							handler.obtainMessage(PROGRESS_UPDATE, i, 0).sendToTarget();
							try { Thread.sleep(10); } catch (InterruptedException e) {}
						}
						continue; // ensure we get any books added/deleted in the meantime
					}
					// The read-state pass also repeats until its query returns nothing; the break
					// below then leaves the outer loop.
					while (true) {
						books = mdm.getBooksNeedingIsReadInitialization();
						max = books.size();
						if (max == 0)
							break;
						Data.l(11, "Upgrading isRead information for %d books", new Object[]{max});
						if (needDb) {
							needDb = false;
							handler.obtainMessage(DO_SETUP).sendToTarget();
						}
						
						Notification n = createNotification(0);
						showNotification(n);
						
						for (int i = 0; i < max; ++i) {
							Book b = books.get(i);
							mdm.initializeIsReadInformation(b);
							handler.obtainMessage(PROGRESS_UPDATE, i, 0).sendToTarget();
							try { Thread.sleep(100); } catch (InterruptedException e) {}
						}
					}
					break;
				}				
				
				// FINISHED is posted even when nothing needed upgrading, so the handler always
				// resets the singleton.
				handler.obtainMessage(FINISHED).sendToTarget();
				// Listeners are told about a database change only if at least one book was
				// processed.
				if (!needDb)
					mdm.notifyDbChange();
			} catch (Throwable t) {
				Data.l("BackgroundThread", t);
			}
		}
	}
	
	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DO_SETUP) {
					try {
						createDialogBox();
						if (activity != null)
							activity.disableGrouping(); // now the interface must be running
					} catch (Throwable t) {
						Data.l("DBUpgradeChecker msg DO_SETUP", t);
					}
				} else if (msg.what == PROGRESS_UPDATE) {
					try {
						Notification n = createNotification(msg.arg1);
						showNotification(n);
					} catch (Throwable t) {
						Data.l("DBUpgradeChecker msg PROGRESS_UPDATE", t);
					}
				} else if (msg.what == FINISHED) {
					try {
						if (context != null) {
							NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							mgr.cancel(R.id.dbUpgradeNotification);
						}
					} catch (Throwable t) {
						Data.l("DBUpgradeChecker msg FINISHED", t);
					}
					
					// Clearing the static instance and handler means the next getAndBind builds a
					// fresh checker.
					if (activity != null)
						activity.enableGrouping();
					context = null;
					instance = null;
					activity = null;
					handler = null;
				}
			}
		};
	}
	
	/**
	 * Text uses the shared max, so the count matches the pass that was running when the message
	 * was posted; the ongoing flag keeps the notification from being swiped away.
	 */
	private Notification createNotification(int i) {
		Intent nIntent = new Intent(context.getApplicationContext(), MainActivity.class);
		PendingIntent nContentIntent = PendingIntent.getActivity(context, 0, nIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle("Calibre Companion");
		builder.setContentText("Database upgrade: book " + i + " of " + max);
		builder.setContentIntent(nContentIntent);
		builder.setSmallIcon(R.drawable.notification_icon);
		Notification n = builder.build();
        n.flags |= Notification.FLAG_ONGOING_EVENT;
		return n;
	}
	
	private void showNotification(Notification n) {
		try {
			NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.notify(R.id.dbUpgradeNotification, n);
		} catch (Throwable t) { Data.l("DBUpgradeChecker.ShowNotification", t); }
	}
	
	private void createDialogBox() {
		AlertDialog.Builder builder = Data.getBuilder(context);
		builder.setTitle(R.string.databaseNeedsUpdating);
		
		String s = context.getString(R.string.databaseUpdatingExplanation);
		builder.setMessage(s);
		// The dialog only informs; OK just dismisses it.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		builder.show();
	}
}
