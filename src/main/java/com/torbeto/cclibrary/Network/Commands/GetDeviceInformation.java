/*
 * Replies with the device info from DeviceInformationManager, the phone model and the app's
 * version name, wrapped with the OK code. On a JSON error it logs, then still returns whichever
 * fields had already been added.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.os.Build;

import com.torbeto.calibreandroid.BuildConfig;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.DeviceInformationManager;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceInformation extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        JSONObject result = new JSONObject();
        try {
            result.put("device_info", DeviceInformationManager.getDeviceInfo(CCApplication.getAppContext()));
            result.put("device_version", Build.MODEL);
            result.put("version", BuildConfig.VERSION_NAME);
        } catch (JSONException e) {
            Data.l("GetDeviceInformation JSON error", e);
        }
        return wrapWithOkCode(result);
    }
}
