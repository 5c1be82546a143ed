/*
 * Base for command handlers that turn JSON arguments into a reply string, with shared helpers for
 * building replies.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractCommand {
    abstract public String doCommand(Communicator.OnConnectionUpdateListener listener,
                                     Communicator comm, JSONObject arguments);

    /**
     * Produces a two-element array text, status 0 then the data, using an empty object for null
     * data: null gives [0,{}].
     */
    protected String wrapWithOkCode(JSONObject messageData) {
        JSONArray array1 = new JSONArray();

        // status
        array1.put(0);

        // data
        if (messageData != null)
            array1.put(messageData);
        else
            array1.put(new JSONObject());   // empty object
        return array1.toString();
    }

    protected String getNoOp() {
        return "[12, {}]";
    }
}
