/*
 * Saves the whole options object as the device information and copies its device_name into the app
 * settings. A missing or unreadable name is ignored, and the reply is always OK.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.content.Context;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.DeviceInformationManager;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONObject;

public class SetCalibreDeviceInfo extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener updateListener,
                            Communicator communicator,
                            JSONObject opts) {
        Context context = CCApplication.getAppContext();
        DeviceInformationManager.setDeviceInfo(context, opts);
        try {
            AppSettings.setDeviceName(context, opts.getString("device_name"));
        } catch (Throwable e) {
            // Intentionally blank
        }
        return wrapWithOkCode(null);
    }
}
