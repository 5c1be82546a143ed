/*
 * Handles a busy notice: passes the other device's name, or the localized unknown-device string
 * when that argument is absent, to the talker, and returns null so no reply string is produced.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONObject;

public class CalibreBusy extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        String otherDevice = arguments.optString("otherDevice",
                CCApplication.getAppContext().getString(R.string.unknownDevice));
            comm.getTalker().onCalibreBusy(otherDevice);
        return null;
    }
}
