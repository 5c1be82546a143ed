package com.torbeto.cclibrary.Network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CsHelpConnection;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.Opds.OpdsActivity;

import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * FindContentServer finds the calibre content servers and asks the
 * user which one they want to use if there is more than one.
 */

public class FindContentServer extends AsyncTask<Void, Void, ServerInfoArray> {

	private OpdsActivity activity;
	/**
	 * One task per search. get() reuses the pending instance and onPostExecute() clears it,
	 * because an AsyncTask can be executed only once.
	 */
	private static FindContentServer instance = null;
	
	/**
	 * Rebinds the shared instance to the calling activity, so the latest caller gets the results
	 * and dialogs.
	 */
	static public FindContentServer get(OpdsActivity activityP) {
		if (instance == null)
			instance = new FindContentServer();
		
		instance.activity = activityP;
		return instance;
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

	private FindContentServer() {}
	
	@Override
	protected void onPreExecute() {
		Activity activity1 = (Activity)activity;
		WifiManager wifi = (WifiManager)activity1.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int  ipaddr_int = wifi.getConnectionInfo().getIpAddress();
		String ipaddr = Formatter.formatIpAddress(ipaddr_int);
		Data.l(10, "ContentServer: my ip address is: %s", ipaddr);
		
		// The multicast lock lets the Wi-Fi interface pass broadcast and mDNS replies to the app.
		// It is taken only when the primary setting is not a URL, and onPostExecute() releases it
		// if held.
		if (!AppSettings.getCsIsUrl(activity1)) {
			lock = wifi.createMulticastLock("CalibreAndroidLock");
			lock.acquire();
		}
		activity.onBackgroundOperationStarted();
	}

	@Override
	protected ServerInfoArray doInBackground(Void... params) {
		// Find the server
		ServerInfoArray hostNames;
		
		Activity activity1 = (Activity)activity;

		String hostIP = AppSettings.getCsIPAddress(activity1);
		int hostPort = AppSettings.getCsPort(activity1);
		boolean hostIsUrl = AppSettings.getCsIsUrl(activity1);
		
		// Try the primary manual address, then the alternate. If neither answers, all three values
		// are cleared so the fixed path below is skipped and discovery runs.
		if (!NetworkUtilities.canConnectTo(hostIP, hostPort, hostIsUrl)) {
			hostIP = AppSettings.getCsAltIPAddress(activity1);
			hostPort = AppSettings.getCsAltPort(activity1);
			hostIsUrl = AppSettings.getCsAltIsUrl(activity1);
			if (!NetworkUtilities.canConnectTo(hostIP, hostPort, hostIsUrl)) {
				hostIP = "";
				hostPort = 0;
				hostIsUrl = false;
			}
		}
		
		// A reachable manual setting wins over discovery. An empty host with a port falls back to
		// the wireless device address with that same port.
		if ( hostIsUrl || (hostPort > 0) ) {
			if (hostIP.length() == 0)	// no manual CS address supplied
				hostIP = AppSettings.getWdIPAddress(activity1);		// use the WD address
			
			if (hostIP.length() > 0) {
				// either we have a local address for the CS
				// or we have a url address specifically
				// Use the manual settings
				hostNames = new ServerInfoArray();
				// The fixed entry uses its address as its name and is marked fixed, which
				// onPostExecute() passes on.
				hostNames.add(new ServerInfo(hostIP, hostPort, hostIP, true));
				Data.l(10, "ContentServer: returning fixed values: ipaddress=%s, port=%d", hostIP, hostPort);
				return hostNames;
			}
		}
		
		// Use the automatic settings
		FindServerByBroadcast findServerByBroadcast = new FindServerByBroadcast(false);
		// Broadcasts go out before the mDNS search and are read after it, so replies can queue on
		// the open sockets meanwhile; each read there waits only 1 ms.
		findServerByBroadcast.sendBCMessages();
		ZeroConfClient zeroConfClient = new ZeroConfClient();
		ServerInfoArray hostNames1 = zeroConfClient.findServers("_calibre._tcp.local.");
		ServerInfoArray hostNames2 = findServerByBroadcast.findServersFromBC();

		Data.l(10, "ContentServer: server array lengths after broadcast. mdns:%d, broadcast:%d", hostNames1.size(), hostNames2.size());

		// mDNS results are merged first, so a server found both ways keeps its mDNS entry and
		// name.
		hostNames = new ServerInfoArray();

		// Check the results and put any on hostNames1 that are not on hostNames
		// This check is not absolutely correct, since the bc & mdns have names as well as ip:port
		// In this case, the same server might advertise itself with two or more names,
		// and if a previously compiled list has a different name from those
		// currently advertised, we can have a problem. Not likely though.
		
		NetworkUtilities.addToServerListIfNotThere(hostNames1, hostNames);
		NetworkUtilities.addToServerListIfNotThere(hostNames2, hostNames);
		
		// Check for aliases
		LinkedHashMap<String, String> up = AppSettings.getCSAliases(activity1);
		// Apply stored aliases by discovered name and record every name seen, unaliased ones
		// mapping to themselves, so the saved alias map covers every server found so far.
		for (ServerInfo si : hostNames) {
			String originalName = si.getName();
			if (up.containsKey(originalName)) {
				String newName = up.get(originalName);
				si.setName(newName);
			}
			up.put(originalName, si.getName());
		}
		AppSettings.setCSAliases(activity1, up);
		
		if (hostNames.size() > 0) {
			// Sorted after aliasing, so the chooser lists servers in order of the names the user
			// sees.
			Collections.sort(hostNames);
		}
		
		return hostNames;
	}

	@Override
	protected void onPostExecute(ServerInfoArray hostNames) {
		((OpdsActivity)activity).onBackgroundOperationFinished(false, null, null);

		// No results show help, several ask the user, and exactly one connects directly with its
		// fixed flag.
		int sl = hostNames.size();
		
		if (sl == 0) {
			// couldn't find a server to connect to, so show the
			// "How to Connect" dialog
			showHowToConnectDialogNoAddress();
		} else if (sl != 1) {
			createServerChooserDialog(hostNames);
		} else {
			// found one server: go with it
			ServerInfo hostName = hostNames.get(0);
			((OpdsActivity)activity).onContentServerFound(hostName.getHostIP(), hostName.getPort(), hostName.getIsFixed());
		}
		try {
			if ((lock != null) && (lock.isHeld())) {
				lock.release();
			}
		} catch (Exception e) {
			Data.l("Exception releasing multicast lock... weird.", e);
		}

		// Cleared last so the next get() builds a fresh task.
		instance = null;
	}

	/**
	 * OK only closes the activity, while Help opens the connection help first and then closes it.
	 * Errors while showing the dialog are ignored.
	 */
	public void showHowToConnectDialogNoAddress() {
		AlertDialog.Builder builder = Data.getBuilder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View textEntryView = inflater.inflate(R.layout.cs_how_to_connect_dialog_no_servers, null);
		builder.setView(textEntryView);
		builder.setTitle(R.string.csHowToConnectTitle2);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, CsHelpConnection.class));
				activity.finish();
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
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Throwable tt) {}
	}

	/**
	 * Picking an entry connects to it as a discovered, non-fixed server. Cancel only dismisses the
	 * dialog.
	 */
	private void createServerChooserDialog(final ServerInfoArray serverInfoArray) {
		AlertDialog.Builder builder = Data.getBuilder(activity);
		builder.setTitle(R.string.moreThanOneContentServer);

		int size = serverInfoArray.size();
		CharSequence[] aa = new CharSequence[size];
		for (int i = 0; i < size; ++i) {
			aa[i] = serverInfoArray.get(i).getName();
		}
		builder.setItems(aa, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ServerInfo si = serverInfoArray.get(which);
				((OpdsActivity)activity).onContentServerFound(si.getHostIP(), si.getPort(), false);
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
