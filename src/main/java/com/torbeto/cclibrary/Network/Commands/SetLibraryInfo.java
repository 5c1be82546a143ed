/*
 * Records a calibre library in the stored library map under three keys per UUID, then always
 * replies OK.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.Network.Communicator;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SetLibraryInfo extends AbstractCommand {
    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener updateListener, Communicator communicator, JSONObject opts) {
        String uuid = opts.optString("libraryUuid", null);
        String name = opts.optString("libraryName", null);
        String fmJson = opts.optString("fieldMetadata", null);
        String other = opts.optString("otherInfo", null);
        // The uuid, name and field metadata are all required, while otherInfo may be null. For
        // uuid abc, the keys are abc for the field metadata JSON, *abc for the name, and **abc for
        // the other info.
        if (uuid != null && name != null && fmJson != null) {
            LinkedHashMap<String, String> libraries = AppSettings.getLibraryInfo(CCApplication.getAppContext());
            libraries.put(uuid, fmJson);
            libraries.put("*" + uuid, name);
            libraries.put("**" + uuid, other);
            AppSettings.setLibraryInfo(CCApplication.getAppContext(), libraries);
        } else {
            // Each flag is true for a missing value.
            Data.l("Invalid library information: uuid:%b name:%b fm:%b",
                    uuid == null, name == null, fmJson ==null);
        }
        return wrapWithOkCode(null);
    }
}
