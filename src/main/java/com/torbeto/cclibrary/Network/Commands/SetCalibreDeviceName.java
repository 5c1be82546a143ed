/*
 * Renames the device by loading the stored device information and setting its device_name to the
 * name from calibre, or SmartDevice when none is given. The name is also saved in settings, and
 * the information is written back. The write-back and the OK reply happen even after a JSON error.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.content.Context;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.DeviceInformationManager;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCalibreDeviceName extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener updateListener,
                            Communicator communicator,
                            JSONObject opts) {
        Context context = CCApplication.getAppContext();
        JSONObject info = DeviceInformationManager.getDeviceInfo(context);
        try {
            String name = opts.optString("name", "SmartDevice");
            info.put("device_name", name);

            AppSettings.setDeviceName(context, name);
        } catch (JSONException e) {
            Data.l("SetCalibreDeviceName JSON error", e);
        }
        DeviceInformationManager.setDeviceInfo(context, info);
        return wrapWithOkCode(null);
    }
}
