/*
 * Receives the connection alarm broadcast and starts ConnectionAlarmService to do the connection
 * work.
 */
package com.torbeto.cclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Data.l("ConnectionAlarmReceiver");

        // Any failure starting the service is caught and logged so the broadcast handler never
        // throws.
        try {
            Intent intent2 = new Intent(context, ConnectionAlarmService.class);
            context.startService(intent2);
        }
        catch (Throwable e) {
            Data.l("ConnectionAlarmReceiver exception launching connection activity", e);
        }

    }
}
