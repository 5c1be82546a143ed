/*
 * Handles the initial handshake. It stores the date formats and extension list the server sends,
 * then builds a capability reply describing what this device accepts and how it is configured.
 * When a password challenge arrives, the stored password for the current library is hashed
 * together with it, and only the hash goes into the reply. Any exception stops filling the reply
 * early, but the partial reply is still returned with the OK code.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.content.Context;
import android.os.Build;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.PasswordManager;
import com.torbeto.cclibrary.Network.Communicator;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetInitialisationInfo extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        Context context = CCApplication.getAppContext();
        JSONObject result = new JSONObject();
        try {
            // Each format keeps its stored value when the argument is absent.
            AppSettings.setCalibrePubdateFormat(context, arguments.optString("pubdateFormat", AppSettings.getCalibrePubdateFormat(context)));
            AppSettings.setCalibreDateFormat(context, arguments.optString("timestampFormat", AppSettings.getCalibreDateFormat(context)));
            AppSettings.setCalibreLastmodFormat(context, arguments.optString("lastModifiedFormat", AppSettings.getCalibreLastmodFormat(context)));
            // The extension list is replaced only when present; an empty array stores an empty
            // list.
            JSONArray valid = arguments.optJSONArray("validExtensions");
            if (valid != null) {
                ArrayList<String> all = new ArrayList<>();
                for (int i = 0; i < valid.length(); i++)
                    all.add(valid.getString(i));
                AppSettings.setAllExtensions(context, all);
            }

            // Only protocol version 1 is accepted, and a missing version counts as 1.
            result.put("versionOK", arguments.optInt("serverProtocolVersion", 1) == 1);
            result.put("maxBookContentPacketLen", comm.getMaxBookPacketLength(context));
            ArrayList<String> exts = AppSettings.getSelectedExtensions(context);
            result.put("acceptedExtensions", new JSONArray(exts));
            JSONObject pathLengths = new JSONObject();
            // Reports the character length of each accepted extension's storage folder path.
            for (String ext : exts)
                pathLengths.put(ext, FileManager.getStorageFolderForExtension(context, ext).length());
            result.put("extensionPathLengths", pathLengths);
            // Fixed capability flags, each always sent as true.
            for (String cap : new String[]{"canStreamBooks", "canStreamMetadata", "canReceiveBookBinary",
                    "canDeleteMultipleBooks", "canUseCachedMetadata", "cacheUsesLpaths",
                    "canSendOkToSendbook", "canAcceptLibraryInfo"})
                result.put(cap, true);
            result.put("willAskForUpdateBooks", AppSettings.getSyncBookFormatsThisTime(context));
            result.put("setTempMarkWhenReadInfoSynced", AppSettings.getSetCalibreTempMarkWhenSyncingRead(context));
            result.put("isReadSyncCol", AppSettings.getCalibreIsReadColumn(context));
            result.put("isReadDateSyncCol", AppSettings.getCalibreIsReadDateColumn(context));
            result.put("useUuidFileNames", AppSettings.getUseUuidFileNames(context));
            result.put("coverHeight", AppSettings.getDownloadCoverSize(context));
            result.put("deviceKind", Build.MANUFACTURER + " " + Build.MODEL);
            result.put("deviceName", AppSettings.getDeviceName(context));
            result.put("appName", "CalibreCompanion");
            result.put("ccVersionNumber", Data.getVersionNumber(context));

            String challenge = arguments.optString("passwordChallenge", "");
            if (challenge.length() > 0) {
                // The password is looked up by library UUID; a missing UUID becomes "" through
                // optString, and a missing password is hashed as "".
                String password = PasswordManager.getPassword(context, arguments.optString("currentLibraryUUID"));
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(
                        ((password == null ? "" : password) + challenge).getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash)
                    hex.append(String.format("%02x", b));
                result.put("passwordHash", hex.toString());
            }
        } catch (Exception e) {
            Data.l("GetInitialisationInfo error", e);
        }
        return wrapWithOkCode(result);
    }
}
