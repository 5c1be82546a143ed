package com.torbeto.cclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This will ensure a connect is scheduled after the phone reboots
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Data.l(0, "BootReceiver onReceive");
        // schedule the reconnect for the server
        Data.setOnConnectAlarm(context);
        Data.setDeleteNewsAlarm(context);
    }
}
