/*
 * Handles the no-op message, whose arguments select what happens. A count argument gets no reply.
 * A priKey returns that book's full metadata, including files scanned by GetBooks. An ejecting
 * flag gets a plain OK. Otherwise an OK is sent directly and the talker is told the operation
 * finished.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONException;
import org.json.JSONObject;

public class NoOp extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        if (arguments.has("count"))
            return null;
        if (arguments.has("priKey")) {
            try {
                return wrapWithOkCode(GetBooks.getFullMetadata(arguments.getLong("priKey")));
            } catch (JSONException e) {
                Data.l("NoOp metadata error", e);
                return wrapWithOkCode(null);
            }
        }
        if (arguments.optBoolean("ejecting", false))
            return wrapWithOkCode(null);
        comm.sendPacket(wrapWithOkCode(null));
        comm.getTalker().onOperationCompleted();
        return null;
    }
}
