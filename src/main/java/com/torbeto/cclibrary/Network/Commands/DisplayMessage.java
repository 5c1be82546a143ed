/*
 * Handles notices from the peer by messageKind: 1 asks the user for a new library password, 2
 * passes the latest known app version to the talker's update handler, 3 shows a long toast with
 * the given text. Any other kind, or a missing one, does nothing, and failures are only logged;
 * the reply is OK in every case.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.widget.Toast;

import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayMessage extends AbstractCommand {

    /**
     * Default for a missing messageKind; it takes the same do-nothing path as every value besides
     * 1, 2 and 3.
     */
    private static final int UNRECOGNISED = -1;

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        int messageKind = arguments.optInt("messageKind", UNRECOGNISED);

        switch (messageKind) {
            case 1:
                try {
                    // Both library keys are required; if either is missing, no prompt is shown.
                    String libraryUUID = arguments.getString("currentLibraryUUID");
                    String libraryName = arguments.getString("currentLibraryName");
                    promptUserForNewPassword(comm, libraryUUID, libraryName);
                } catch (JSONException ex) {
                    Data.l("Error getting password.", ex);
                }
                break;
            case 2:
                try {
                    int version = arguments.getInt("lastestKnownAppVersion");
                    comm.getTalker().onUpdateNeeded(version);
                } catch (Throwable ex) {
                    Data.l("error trying to show toast", ex);
                }
                break;
            case 3:
                try {
                    String message = arguments.getString("message");
                    comm.getTalker().showToast(message, Toast.LENGTH_LONG, false);
                } catch (Throwable ex) {
                    Data.l("error trying to show toast", ex);
                }

                break;
            case UNRECOGNISED:
                break;
        }

        // always OK
        return wrapWithOkCode(null);
    }

    private void promptUserForNewPassword(Communicator comm, String libraryUUID, String libraryName) {
        Data.l("Calling through to onPasswordError");
        comm.getTalker().onPasswordError(libraryUUID, libraryName);
    }

}
