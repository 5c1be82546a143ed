/*
 * Reports the total byte size of the filesystem that holds the default storage folder, wrapped
 * with the OK code. File.getTotalSpace returns 0 when the path names no partition. A JSON error is
 * logged and the reply is still returned.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.Network.Communicator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTotalSpace extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        JSONObject result = new JSONObject();
        try {
            result.put("total_space_on_device",
                    new File(FileManager.getDefaultStorageFolder(CCApplication.getAppContext())).getTotalSpace());
        } catch (JSONException e) {
            Data.l("GetTotalSpace JSON error", e);
        }
        return wrapWithOkCode(result);
    }
}
