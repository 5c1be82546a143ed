/*
 * Runs an unattended wireless-device connection when the alarm fires. onHandleIntent runs on the
 * IntentService worker thread, looks for calibre servers, and connects only when the choice is
 * clear: one server, or a fixed-IP server followed by one broadcast fallback. Communicator then
 * reports back through the listener callbacks: successful connections are recorded in settings and
 * analytics, the end of the operation triggers a disconnect, and errors become readable lines in
 * the connection log. The connected flag is shared between callbacks so that "Disconnected" is
 * only logged after a real connection. Progress and UI callbacks are left empty because the
 * service has no screen.
 */
package com.torbeto.cclibrary;

import android.app.IntentService;
import android.content.Intent;

import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.Network.Communicator;
import com.torbeto.cclibrary.Network.FindWirelessServer;
import com.torbeto.cclibrary.Network.ServerInfoArray;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionAlarmService extends IntentService implements Communicator.OnConnectionUpdateListener {
    /**
     * Set only when a connect is attempted; performDisconnect relies on it being non-null.
     */
    private Communicator instance;
    /**
     * True between a successful connection and the next failed or closed resolution.
     */
    private boolean connected;

    public ConnectionAlarmService() {
        super("ConnectionAlarmService");
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        Data.l(2, "ConnectionAlarmService onHandleIntent");

        Data.l(10, "ConnectionAlarmService: WDConnection: Starting connect process");
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "****** Starting connection on %s",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        // Reset on every run so state from an earlier intent does not leak into this log.
        connected = false;
        ServerInfoArray servers = FindWirelessServer.findServers();

        try {
            // No servers, or more than one without the fixed-first pattern, means no connection;
            // e.g. two broadcast servers log "Cannot connect. Found 2 servers".
            if (servers.size() == 0) {
                Data.l(10, "ConnectionAlarmService: WDConnection: no servers found");
                Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "no servers found");
            } else if (servers.size() == 1) {
                Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Server to check: %s", servers.get(0).getHostIP());
                instance = new Communicator(this);
                instance.connect(servers, true);
            } else if (servers.size() == 2 && servers.get(0).getIsFixed()) {
                Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Found fixed IP with auto-connect fallback: %s, %s",
                        servers.get(0).getHostIP(), servers.get(1).getHostIP());
                Data.l(10, "ConnectionAlarmService: WDConnection: trying fixed then one broadcast");
                instance = new Communicator(this);
                instance.connect(servers, true);
            } else {
                Data.l(10, "ConnectionAlarmService: WDConnection: found %d servers", servers.size());
                Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Cannot connect. Found %d servers", servers.size());
            }
        }
        catch (Throwable e) {
            Data.l("ConnectionAlarmService: WDConnection: exception processing servers", e);
            Data.writeExceptionToLog(LogFileControl.WhichLog.CONNECTION_LOG, "ConnectionAlarmService: WDConnection: exception processing servers", e);
        }
    }

    @Override
    public void onConnectionResolved(boolean isConnected) {
        Data.l(10,"ConnectionAlarmService onConnectionResolved %b", isConnected);
        if (isConnected) {
            AppSettings.logWdConnection(this);
            Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Connected");
            CCAnalytics.log(CCAnalytics.ConnectionCategory,
                            CCAnalytics.WirelessDeviceAutoAction,
                            CCAnalytics.WirelessDeviceAutoLabel);
            connected = true;
        }
        else {
            if (connected) {
                Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Disconnected");
            }
            connected = false;
        }
    }

    @Override
    public synchronized void onOperationCompleted() {
        Data.l(10,"ConnectionAlarmService onOperationCompleted");
        performDisconnect();
    }

    @Override
    public synchronized void onBookTransferStart() {

    }

    @Override
    public synchronized void onBookTransferEvent(int state, int book_index, int total_books, int segment_index,
                                    String bookTitle, boolean metadataChanged) {
        // Only logs when total_books is 0, as in this case transfers are reported one book at a
        // time.
        if (total_books == 0) {
            Data.l(10, "Receiving book %s", bookTitle);
            Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Receiving book %s", bookTitle);
        }
    }

    @Override
    public synchronized void onBookTransferFinished() {

    }

    @Override
    public synchronized void onBookTransferSegment(int segment) {

    }

    @Override
    public synchronized void onBookSendSegment() {

    }

    @Override
    public void onScanFoundNewBooks(int number) {

    }

    @Override
    public void onUpdateNeeded(int calibre_version) {

    }

    @Override
    public synchronized void onDeterminateStart() {

    }

    @Override
    public synchronized void onDeterminateProgress(int value, int max_value, String orig_text, String translated_text) {

    }

    @Override
    public synchronized void onDeterminateCompleted(boolean success) {

    }

    @Override
    public synchronized void onStreamingIndeterminateMessage(String message) {

    }

    @Override
    public void onPasswordError(String exception_text, String server) {
        Data.l(10,"ConnectionAlarmService onPasswordError");
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "ConnectionAlarmService onPasswordError");
    }

    @Override
    public void showToast(String message, int duration, boolean wait) {
        Data.l(10,"ConnectionAlarmService showToast %s", message);
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Message: %s", message);
    }

    @Override
    public void onDisconnectedFromSilentHost() {
        Data.l(10,"ConnectionAlarmService onDisconnectedFromSilentHost");
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Calibre didn't answer the connection request");
    }

    @Override
    public void onConnectionToInvalidHostAttempt() {
        Data.l(10,"ConnectionAlarmService onConnectionToInvalidHostAttempt");
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Could not find a computer running calibre");
    }

    @Override
    public void onCalibreBusy(String busyHostName) {
        Data.l(10,"ConnectionAlarmService onCalibreBusy %s", busyHostName);
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Calibre is currently connected to another device %s", busyHostName);
    }

    @Override
    public void onGeneralConnectionError() {
        Data.l(10,"ConnectionAlarmService onGeneralConnectionError");
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Something went wrong during the connection");
    }

    @Override
    public void onProbablyOutOfSpace() {
        Data.l(10,"ConnectionAlarmService onProbablyOutOfSpace");
        Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "The device is probably out of space");
    }

    /**
     * The "Disconnecting" line is written only if a connection was made, but disconnect is always
     * sent to the communicator.
     */
    protected void performDisconnect() {
        Data.l(10,"ConnectionAlarmService performDisconnect");
        if (connected) {
            Data.writeLog(LogFileControl.WhichLog.CONNECTION_LOG, "Disconnecting ...");
        }
        instance.disconnect();
    }
}
