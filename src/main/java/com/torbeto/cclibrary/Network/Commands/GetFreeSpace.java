/*
 * Reports the usable bytes on the filesystem that holds the default storage folder, wrapped with
 * the OK code. File.getUsableSpace returns 0 when the path names no partition. A JSON error is
 * logged, and the reply is still returned, possibly empty.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.Network.Communicator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFreeSpace extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        JSONObject result = new JSONObject();
        try {
            result.put("free_space_on_device",
                    new File(FileManager.getDefaultStorageFolder(CCApplication.getAppContext())).getUsableSpace());
        } catch (JSONException e) {
            Data.l("GetFreeSpace JSON error", e);
        }
        return wrapWithOkCode(result);
    }
}
