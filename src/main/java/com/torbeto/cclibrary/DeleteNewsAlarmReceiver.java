/*
 * Starts DeleteNewsAlarmService on the broadcast, but only when deleting older news is enabled; a
 * failure to start it is logged and swallowed.
 */
package com.torbeto.cclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbeto.cclibrary.LocalData.AppSettings;

public class DeleteNewsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (AppSettings.getDeleteOlderNews(context)) {
			try {
				Intent i = new Intent(context, DeleteNewsAlarmService.class);
				context.startService(i);
			} catch (Throwable t) {
				Data.l("DeleteNewsAlarmReceiver exception launching activity", t);
			}
    	}
    }
}
