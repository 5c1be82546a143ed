package com.torbeto.cclibrary.Network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.BaseActivity;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.HelpConnection;
import com.torbeto.cclibrary.LocalData.AppSettings;

/**
 * FindWirelessServer finds available calibre servers on the current
 * wireless network, using a UDP broadcast and Zero Config Networking.
 * 
 * The discovery runs as an asynchronous task. onPostExecute() connects
 * to the server found, or lets the user choose if there is more than one.
 */

public class FindWirelessServer extends AsyncTask<Void, Void, ServerInfoArray> {

	private BaseActivity activity;
	/**
	 * One task per search. get() reuses the pending instance and onPostExecute() clears it,
	 * because an AsyncTask can be executed only once.
	 */
	private static FindWirelessServer instance = null;
	
	static public FindWirelessServer get(BaseActivity activityP) {
		if (instance == null)
			instance = new FindWirelessServer();
		
		instance.activity = activityP;
		return instance;
	}
	
	/**
	 * Drops the activity reference and the shared instance, so the next get() starts a new task.
	 */
	public static void releaseInstance() {
		if (instance != null)
			instance.activity = null;
		instance = null;
	}
	
	public void go() {
		try {
			// execute() throws if this task is running or has already run; that is logged and no
			// new search starts.
			instance.execute();
		}
		catch (Exception e) {
			Data.l("Unable to start FindServer", e);
		}
	}
	
	private WifiManager.MulticastLock lock;

	private FindWirelessServer() {}
	
	@Override
	protected void onPreExecute() {
		// Taken on every run so broadcast and mDNS replies reach the app; released in
		// onPostExecute().
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		lock = wifi.createMulticastLock("CalibreAndroidLock");
		lock.acquire();
	}

	@Override
	protected ServerInfoArray doInBackground(Void... params) {
		return findServers();
	}

	@Override
	protected void onPostExecute(ServerInfoArray hostNames) {

		// No results show help, several either connect or ask the user, and exactly one connects
		// directly.
		int sl = hostNames.size();
		
		if (sl == 0) {
			// couldn't find a server to connect to, so show the
			// "How to Connect" dialog
			try {
				if (activity != null) {
					showHowToConnectDialog();
					if (activity instanceof Communicator.OnConnectionUpdateListener)
						activity.onConnectionResolved(false);
				}
			} catch (Throwable tt) {
			}
		} else if (sl != 1) {
			// Several results with a fixed first entry mean a user address plus fallback
			// discovery. The whole list goes to the connector, with the fixed address first.
			if (hostNames.get(0).getIsFixed()) {
				// use the first one
				try {
					Communicator.getAndBindInstance(activity).connect(hostNames, false);
				} catch (Throwable tt) {}
			}
			else {
				// variable ip address, give the user a choice if more than one
				createServerChooserDialog(hostNames);
			}
		} else {
			// found one server: go with it
			try {
				if (activity != null)
					Communicator.getAndBindInstance(activity).connect(hostNames, false);
			} catch (Throwable tt) {
			}
		}
		try {
			// lock is set in onPreExecute(), which always runs before this.
			if (lock.isHeld()) {
				lock.release();
			}
		} catch (Exception e) {
			Data.l("Exception releasing multicast lock... weird.", e);
		}

		instance = null;
	}

	/**
	 * Unlike the content server dialog, these buttons leave the activity open.
	 */
	private void showHowToConnectDialog() {
		AlertDialog.Builder builder = Data.getBuilder(activity);
		builder.setTitle(R.string.couldNotFindCalibre);
		LayoutInflater factory = LayoutInflater.from(activity);
		View text_entry_view = factory.inflate(R.layout.how_to_connect_dialog, null);
		builder.setView(text_entry_view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, HelpConnection.class));
			}
		});
		builder.setNeutralButton(R.string.faq, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("http://faq.support-site.example/index.php?solution_id=1006");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (Throwable tt) {
					Toast.makeText(activity, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});
		try {
			builder.show();
		} catch (Throwable tt) {
		}
	}

	private void createServerChooserDialog(final ServerInfoArray serverInfoArray) {
		if (activity != null) {
			AlertDialog.Builder builder = Data.getBuilder(activity);
			builder.setTitle(R.string.foundMoreThanOneCalibre);

			int size = serverInfoArray.size();
			CharSequence[] aa = new CharSequence[size];
			for (int i = 0; i < size; ++i) {
				aa[i] = serverInfoArray.get(i).getName();
			}
			builder.setItems(aa, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the chosen server is passed, so the connector gets a one-element list.
					ServerInfoArray oneServer = new ServerInfoArray();
					oneServer.add(serverInfoArray.get(which));
					Communicator.getAndBindInstance(activity).connect(oneServer, false);
				}

			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			try {
				builder.show();
			} catch (Throwable tt) {
			}
		}

	}
	
	/**
	 * Static and uses the application context, so it can run without an activity. A user-set
	 * address is added first and marked fixed; unless fallback is enabled, it is the only result.
	 */
	public static ServerInfoArray findServers() {
		
		Context context = CCApplication.getAppContext();
		
		ServerInfoArray hostnames = new ServerInfoArray();
		try {
			if (AppSettings.getWdIPAddress(context).length() > 0) {
				// the user has supplied an IP address. Use this to connect to by preference
				hostnames.add(new ServerInfo(AppSettings.getWdIPAddress(context), AppSettings.getWdPort(context), AppSettings.getWdIPAddress(context), true));
				Data.l(10, "WDConnection: adding user specified address %s port %d", hostnames.get(0).getHostIP(), hostnames.get(0).getPort());
				if (!AppSettings.getWDFallbackToAuto(context)) {
					Data.l(10, "WDConnection: returning one server");
					return hostnames;
				}
			}

			FindServerByBroadcast findServerByBroadcast = new FindServerByBroadcast(true);
			// Broadcasts go out before the mDNS search and are read after it, so replies can queue
			// on the open sockets meanwhile.
			findServerByBroadcast.sendBCMessages();
			ZeroConfClient zeroConfClient = new ZeroConfClient();
			ServerInfoArray hostNames1 = zeroConfClient.findServers("_calibresmartdeviceapp._tcp.local.");
			ServerInfoArray hostNames2 = findServerByBroadcast.findServersFromBC();

			// Check the results and put any on hostNames1 that are not on hostNames
			// This check is not absolutely correct, since the bc & mdns have names as well as ip:port
			// In this case, the same server might advertise itself with two or more names,
			// and if a previously compiled list has a different name from those
			// currently advertised, we can have a problem. Not likely though.
			
			NetworkUtilities.addToServerListIfNotThere(hostNames1, hostnames);
			// The fixed address, then mDNS, then broadcast results are merged in that order. A
			// later duplicate by ip:port is dropped.
			NetworkUtilities.addToServerListIfNotThere(hostNames2, hostnames);
			
			if (hostnames.size() > 0) {
				// This logs every broadcast reply, including ones already present from mDNS.
				for (ServerInfo hostname : hostNames2) {
					Data.l(10, "WDConnection: using broadcast server address %s port %d", hostname.getHostIP(), hostname.getPort());
				}
			}
			else {
				Data.l(10, "WDConnection: no servers found");
			}
		} catch (Throwable tt) {
			// Any failure returns whatever was collected before it.
			Data.l("findServers");
		}

		return hostnames;
	}

	
}
