/*
 * Stores the metadata of one book that calibre sends in its data field. Sync columns are included
 * when calibre supports sync or one-way read sync is enabled. A missing data object is only
 * logged, and an OK reply is returned in every case.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.content.Context;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBookMetadata extends AbstractCommand {
    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener updateListener,
                            Communicator communicator,
                            JSONObject opts) {
        Context context = CCApplication.getAppContext();
        try {
            MetadataManager.getInstance().saveBook(opts.getJSONObject("data"),
                    opts.optBoolean("supportsSync") ||
                            AppSettings.getOneWayReadSync(context), false);
        } catch (JSONException e) {
            Data.l("Error sending book.", e);
        }
        return wrapWithOkCode(null);
    }
}
