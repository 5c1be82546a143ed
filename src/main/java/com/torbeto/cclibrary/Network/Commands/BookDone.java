/*
 * Handles the transfer-finished command by notifying the talker and replying with the OK wrapper
 * around an empty object.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONObject;

public class BookDone extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        comm.getTalker().onBookTransferFinished();
        return wrapWithOkCode(null);
    }
}
