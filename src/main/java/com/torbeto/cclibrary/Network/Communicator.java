package com.torbeto.cclibrary.Network;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.Network.Commands.AbstractCommand;
import com.torbeto.cclibrary.Network.Commands.BookDone;
import com.torbeto.cclibrary.Network.Commands.CalibreBusy;
import com.torbeto.cclibrary.Network.Commands.DeleteBook;
import com.torbeto.cclibrary.Network.Commands.DisplayMessage;
import com.torbeto.cclibrary.Network.Commands.GetBookFileSegment;
import com.torbeto.cclibrary.Network.Commands.GetBookMetadata;
import com.torbeto.cclibrary.Network.Commands.GetBooks;
import com.torbeto.cclibrary.Network.Commands.GetDeviceInformation;
import com.torbeto.cclibrary.Network.Commands.GetFreeSpace;
import com.torbeto.cclibrary.Network.Commands.GetInitialisationInfo;
import com.torbeto.cclibrary.Network.Commands.GetTotalSpace;
import com.torbeto.cclibrary.Network.Commands.NoOp;
import com.torbeto.cclibrary.Network.Commands.OpCodes;
import com.torbeto.cclibrary.Network.Commands.SendBook;
import com.torbeto.cclibrary.Network.Commands.SendBookLists;
import com.torbeto.cclibrary.Network.Commands.SendBookMetadata;
import com.torbeto.cclibrary.Network.Commands.SetCalibreDeviceInfo;
import com.torbeto.cclibrary.Network.Commands.SetCalibreDeviceName;
import com.torbeto.cclibrary.Network.Commands.SetLibraryInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This is a thread, it runs on its own. It reads commands from the server,
// calls commands to service the request, and sends the results back to the
// server.

public class Communicator extends Thread {

	/**
	 * Forwards every callback to the bound listener. A null listener is ignored, and any Throwable
	 * the listener raises is swallowed, so callers never fail because of the UI side.
	 */
	public class OnConnectionUpdateTalker implements OnConnectionUpdateListener {
		private OnConnectionUpdateListener destinationListener;
		public OnConnectionUpdateTalker(OnConnectionUpdateListener destinationListener) {
			this.destinationListener = destinationListener;
		}
		public void onConnectionResolved(boolean isConnected) {
			try {
				if(destinationListener != null)
					destinationListener.onConnectionResolved(isConnected);
			}
			catch(Throwable t) {}

		}
		public void onDisconnectedFromSilentHost() {
			try {
				if(destinationListener != null)
					destinationListener.onDisconnectedFromSilentHost();
			}
			catch(Throwable t) {}
		}
		public void onConnectionToInvalidHostAttempt() {
			try {
				if(destinationListener != null)
					destinationListener.onConnectionToInvalidHostAttempt();
			}
			catch(Throwable t) {}
		}
		public void onCalibreBusy(String where) {
			try {
				if(destinationListener != null)
					destinationListener.onCalibreBusy(where);
			}
			catch(Throwable t) {}
		}
		public void onGeneralConnectionError() {
			try {
				if(destinationListener != null)
					destinationListener.onGeneralConnectionError();
			}
			catch(Throwable t) {}
		}
		public void onOperationCompleted() {
			try {
				if(destinationListener != null)
					destinationListener.onOperationCompleted();
			}
			catch(Throwable t) {}
		}
		public void onScanFoundNewBooks(int ids) {
			try {
				if(destinationListener != null)
					destinationListener.onScanFoundNewBooks(ids);
			}
			catch(Throwable t) {}
		}
		public void onStreamingIndeterminateMessage(String message) {
			try {
				if(destinationListener != null)
					destinationListener.onStreamingIndeterminateMessage(message);
			}
			catch(Throwable t) {}
		}
		@Override
		public void onDeterminateStart() {
			try {
				if(destinationListener != null)
					destinationListener.onDeterminateStart();
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onDeterminateProgress(int progress, int max, String where, String title) {
			try {
				if(destinationListener != null)
					destinationListener.onDeterminateProgress(progress, max, where, title);
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onDeterminateCompleted(boolean wasInterrupted) {
			try {
				if(destinationListener != null)
					destinationListener.onDeterminateCompleted(wasInterrupted);
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onBookTransferStart() {
			try {
				if(destinationListener != null)
					destinationListener.onBookTransferStart();
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onBookTransferEvent(int packetSize, int partsToSend, int currentPart, int index, String title, boolean weAreGettingBook) {
			try {
				if(destinationListener != null)
					destinationListener.onBookTransferEvent(packetSize, partsToSend, currentPart, index, title, weAreGettingBook);
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onBookTransferSegment(int currentPart) {
			try {
				if(destinationListener != null)
					destinationListener.onBookTransferSegment(currentPart);
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onBookTransferFinished() {
			try {
				if(destinationListener != null)
					destinationListener.onBookTransferFinished();
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onBookSendSegment() {
			try {
				if(destinationListener != null)
					destinationListener.onBookSendSegment();
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onPasswordError(String serverName, String username) {
			try {
				if(destinationListener != null)
					destinationListener.onPasswordError(serverName, username);
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onUpdateNeeded(int version) {
			try {
				if(destinationListener != null)
					destinationListener.onUpdateNeeded(version);
			}
			catch(Throwable t) {}			
		}
		@Override
		public void showToast(String toastText, int duration, boolean green) {
			try {
				if(destinationListener != null)
					destinationListener.showToast(toastText, duration, green);
			}
			catch(Throwable t) {}			
		}
		@Override
		public void onProbablyOutOfSpace() {
			try {
				if(destinationListener != null)
					destinationListener.onProbablyOutOfSpace();
			}
			catch(Throwable t) {}			
		}
	};
	
	public interface OnConnectionUpdateListener {
		public void onConnectionResolved(boolean isConnected);
		public void onDisconnectedFromSilentHost();
		public void onConnectionToInvalidHostAttempt();
		public void onCalibreBusy(String what);
		public void onGeneralConnectionError();
		public void onOperationCompleted();
		public void onScanFoundNewBooks(int numberOfNewBooks);
		public void onStreamingIndeterminateMessage(String message);
		public void onDeterminateStart();
		public void onDeterminateProgress(int position, int total, String what, String details);
		public void onDeterminateCompleted(boolean didSend);
		public void onBookTransferStart();
		public void onBookTransferEvent(int packetSize, int partsToSend, int currentPart, int index, String title, boolean didSend);
		public void onBookTransferSegment(int currentPart);
		public void onBookTransferFinished();
		public void onBookSendSegment();
		public void onPasswordError(String serverName, String username);
		public void onUpdateNeeded(int version);
		public void showToast(String toastText, int duration, boolean green);
		public void onProbablyOutOfSpace();
	};
	
	/**
	 * Upper bound on the length of a book packet.
	 */
	static final int MAX_PACKET_SIZE = 4096;

	private static Communicator instance = null;

	private HashMap<OpCodes, AbstractCommand> commandMap;	// map of commands supported
	private ServerInfoArray serverInfoArray;				// our array of server info
	private Protocol protocolReader = null;					// our socket wrapper
	private boolean connected;								// are we connected?
	private OnConnectionUpdateListener listener;			// who wants to hear if there is trouble?
	private OnConnectionUpdateTalker talker;
	/**
	 * Once true, it stays true for this instance.
	 */
	private boolean hasBeenDisconnected; // if true, then we have been disconnected
	
	// We can only have one communicator at a time in an application.
	public static Communicator getAndBindInstance(OnConnectionUpdateListener listener) {
		// The listener is rebound even on an existing instance. Both the direct listener and the
		// talker's target are replaced so they stay in step.
		if(instance == null)
			instance = new Communicator(listener);
		instance.listener = listener;
		instance.talker.destinationListener = listener;
		return instance;
	}
	
	public static Communicator getInstance() {
		if(instance == null)
			instance = new Communicator(null);
		return instance;
	}


	public OnConnectionUpdateTalker getTalker() {
		return talker;
	}

	// Create the communicator with who and what we will send to listen
	public Communicator(OnConnectionUpdateListener listener) {
		this.listener = listener;
		talker = new OnConnectionUpdateTalker(listener);
		initialiseCommandMap();
		hasBeenDisconnected = false;
	}

	// Remember the list of servers and try to connect, either on the calling
	// thread or by starting this thread.
	// Return false if we have already been asked to disconnect, true otherwise.
	public boolean connect(ServerInfoArray serverInfoArray, boolean runSequentially) {
		
		if(hasBeenDisconnected) {
			Data.l("Attempting to connect when already asked to disconnect");
			// Only a background connect clears the singleton, so the next getInstance or
			// getAndBindInstance call builds a fresh communicator.
			if(!runSequentially)
				instance = null;	// allow others to try
			return false;
		}
  
		// Let's first report our IP address!
		WifiManager wifiManager = (WifiManager) CCApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();

		// A zero address is logged as "unknown".
		String ipString = ip != 0 ? Formatter.formatIpAddress(ip) : "unknown";

		Data.l(10, "WDConnection: my ip address is: %s", ipString);
		
		// Remember what we are to attempt.
		this.serverInfoArray = serverInfoArray;
		// A sequential connect runs on the caller's thread with no silent-host timeout. The
		// started thread's run() uses the timeout.
		if(runSequentially)
			runLoop(false);
		else {
			// A Thread can be started only once. If this instance has already run, a fresh
			// instance replaces the singleton and repeats the connect, and its result is returned.
			try {
				start();
			}
			catch(IllegalThreadStateException e) {
				// A communicator seems to have already been started and has since died. Initialize 
				// again and have it try.
				Data.l("Thread already started/died, creating new one.");
				instance = new Communicator(listener);
				return instance.connect(serverInfoArray, false);
			}
		}
		
		return true;
	}
	
	// If we are executing the communicator thread, then 
	// interrupt it. In any case, create a new instance
	// for use later
	public void initialize() {
		// The old thread is only interrupted, not disconnected. The singleton is replaced either
		// way.
		if(this.isAlive()) {
			Data.l("In communicator initialize. Thread already started, interrupting it.");
			interrupt();
		}
		instance = new Communicator(listener);
	}
	
	public void disconnect() {
		Data.l("Trying to disconnect.");
		// The flag is set before anything else so that a later connect on this instance refuses to
		// run. It is never cleared; only a new instance starts clean.
		hasBeenDisconnected = true;
		if(this.isAlive()) {
			try {
				interrupt();
			}
			catch(Throwable t) {
				Data.l("Error interrupting", t);
			}
		}
		// Each step has its own try so a failure in one still lets the remaining steps run.
		// setConnected(false) also notifies the listener.
		try {
			setConnected(false);
		}
		catch(Throwable t) {
			Data.l("Error setting disconnected", t);
		}

		try {
			if(protocolReader != null)
				protocolReader.disconnect();
		}
		catch(Throwable t) {
			Data.l("Error disconnecting protocol reader", t);
		}
	}

	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * The listener is notified on every call, even when the value does not change.
	 */
	private void setConnected(boolean isConnected) {
		connected = isConnected;
		onConnectionResolved();
	}
	
	// If silentTimeout is true, then if we don't receive anything in
	// a number of seconds, then consider ourselves disconnected.
	public void runLoop(boolean silentTimeout) {
		// Try each server in turn until one connects.
		for(ServerInfo x : serverInfoArray) {
			// Servers are tried in array order. The first one whose socket is prepared wins, and
			// the rest are skipped.
			try {
				if(isInterrupted())
					return;
				Data.l(10, "WDConnection: trying server address %s port %d", x.getHostIP(), x.getPort());
				protocolReader = new Protocol(x.getHostIP(), x.getPort());
				protocolReader.prepareSocket();
				setConnected(true);
				break;
			}
			catch(Throwable e) {
				// failed, try the next address.
				Data.l(10, "Attempt to connect resulted in exception", e);
			}
		}
        
		// No server accepted, so the listener is told, and no timer or read loop is started.
		if(!connected) {
			onInvalidHost();
			return;
		}

		Timer timer = null;
		try {
			// Try to run the message loop.
			timer = new Timer();
			// The 10000 ms task fires only if the first read does not return within ten seconds.
			// It is cancelled as soon as any message arrives, so a later pause in talk never
			// triggers it.
			if(silentTimeout)
				timer.schedule(disconnectIfNotTalking, 10000);	// if this happens, the host is not really Calibre
			
			while(!isInterrupted()) {	// as long as the thread is running...
				String message = protocolReader.read();
				// A null read means the stream ended. disconnect interrupts the thread and closes
				// the protocol reader before returning.
				if (message == null) {
					// We reached the end of our data.
					disconnect();
					return;
				}
				// Only the first message cancels the timer. Nulling it keeps the later loop
				// iterations and the finally block from cancelling twice.
				if(timer != null) {
					timer.cancel();
					timer = null;
				}
				interpretAndReply(message);
			}
			// The loop ended because the thread was interrupted, so connected is reported as
			// false.
			setConnected(false);
		}
		catch(NullPointerException npe) {
			// This exception will only happen if the user is closing the activity, most
			// likely. 
			disconnect();		// log it, set connected to false and cause a disconnect 
			Data.l("Communicator NPE in run loop: This should ONLY happen if the user closed the connection.");
		}
		catch(Throwable t) {
			onGeneralConnectionError(t);
		}
		finally {
			// This runs on every exit path, including return and exceptions, so a pending
			// silent-host task cannot fire after the loop has ended.
			if(timer != null) {
				try {
					timer.cancel();
				} catch (Throwable e) {
					Data.l("problem cancelling timer when disconnecting");
				}
				timer = null;
			}
		}
	}
	
	// We have not heard from our server quickly enough. We have the wrong server.
	private TimerTask disconnectIfNotTalking = new TimerTask() {

		@Override
		public void run() {
			setConnected(false);
			// This runs on the Timer's own thread, not this one. disconnect comes last so the
			// listener hears of the silent host before the socket is closed.
			listener.onDisconnectedFromSilentHost();
			disconnect();
		}	
	};

	// Thread main function. This is called when the thread is started. It runs
	// any code needed to read the socket and reinterpret it to an action.
	@Override
	public void run() {
		runLoop(true);
	}

	// Read one command packet from the socket as JSON, or null at end of data
	public JSONArray readOneCommandPacket() throws Exception {
		// Commands use this to read follow-up packets on the same socket. It returns null at the
		// end of data.
		String message = protocolReader.read();
		if(message == null)
			return null;
		return new JSONArray(message);
	}

	public int readOneBinaryPacket(byte[] buffer, int bookLeft) {
		return protocolReader.readBinary(buffer, bookLeft);
	}

	// Parse an incoming message as JSON, look up the command for its opcode (first
	// element), run it with the data (second element) and send back any reply.
	private void interpretAndReply(String message) throws JSONException {

		// The message must be a JSON array of [opcode, object]. A missing or wrongly typed element
		// throws JSONException, which runLoop reports as a general connection error.
		JSONArray parts = new JSONArray(message);
		OpCodes opcode = OpCodes.getOp(parts.getInt(0));

		JSONObject data = parts.getJSONObject(1);

		// Both an opcode that is not in the map and a null from getOp lead to the fixed reply
		// below.
		AbstractCommand c = commandMap.get(opcode);
		String res;
		if(c != null) {
			Data.l(6, "calibre sent command " + opcode.name());
			res = c.doCommand(listener, this, data);
		}
		else {
			// Unknown opcode: send back a fixed reply.
			res = "[12, {}]";
		}

		// A null result means nothing is sent here for this request.
		if (res != null) {
			protocolReader.send(res);
		}
	}

	public boolean sendPacket(String packet) {
		return protocolReader.send(packet);
	}

	public void sendBinaryPacket(byte[] buffer, int outSize) throws IOException {
		protocolReader.sendBinary(buffer, outSize);
	}

	public  int getMaxBookPacketLength(Context context) {
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		int memClass = am.getMemoryClass();
		// we know that the heap allowed is memClass, which is
		// presented in megabytes. Thus, we want to divide that
		// into 1/24th of memClass.
		int memoryMax = (memClass * 1024 * 1024) / 24;
		return Math.min(MAX_PACKET_SIZE, memoryMax);
	}

    ///////////////////////////////// Utility functions ///////////////////////////

    // Register the command map of implemented operations, one command
	// instance per opcode.
	private void initialiseCommandMap() {
		// Our command map. When processing a request, one of these methods will be called (as long
		// as the opcode is implemented).
		commandMap = new HashMap<OpCodes, AbstractCommand>(15);

		// our commands
		commandMap.put(OpCodes.GET_DEVICE_INFORMATION, new GetDeviceInformation());
		commandMap.put(OpCodes.SET_CALIBRE_DEVICE_INFO, new SetCalibreDeviceInfo());
		commandMap.put(OpCodes.SET_CALIBRE_DEVICE_NAME, new SetCalibreDeviceName());
		commandMap.put(OpCodes.TOTAL_SPACE, new GetTotalSpace());
		commandMap.put(OpCodes.FREE_SPACE, new GetFreeSpace());
		commandMap.put(OpCodes.SEND_BOOKLISTS, new SendBookLists());
		commandMap.put(OpCodes.SEND_BOOK_METADATA, new SendBookMetadata());
		commandMap.put(OpCodes.SEND_BOOK, new SendBook());
		commandMap.put(OpCodes.GET_BOOK_COUNT, new GetBooks());
		commandMap.put(OpCodes.GET_BOOK_METADATA, new GetBookMetadata());
		commandMap.put(OpCodes.GET_BOOK_FILE_SEGMENT, new GetBookFileSegment());
		commandMap.put(OpCodes.BOOK_DONE, new BookDone());
		commandMap.put(OpCodes.DELETE_BOOK, new DeleteBook());
		commandMap.put(OpCodes.GET_INITIALISATION_INFO, new GetInitialisationInfo());
		commandMap.put(OpCodes.NO_OP, new NoOp());
		commandMap.put(OpCodes.DISPLAY_MESSAGE, new DisplayMessage());
		commandMap.put(OpCodes.CALIBRE_BUSY, new CalibreBusy());
		commandMap.put(OpCodes.SET_LIBRARY_INFO, new SetLibraryInfo());
    }
	
	private void onConnectionResolved() {
		listener.onConnectionResolved(isConnected());
	}

	private void onInvalidHost() {
		listener.onConnectionToInvalidHostAttempt();
		Data.l("Communicator, on invalid host, could not connect.");
		setConnected(false);
	}
	
	private void onGeneralConnectionError(Throwable e) {
		listener.onGeneralConnectionError();
		Data.l("Communicator, general connection error.", e);
		setConnected(false);
	}
}
