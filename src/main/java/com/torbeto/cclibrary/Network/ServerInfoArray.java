/*
 * A named list of server entries, used for discovery results; adds no members.
 */
package com.torbeto.cclibrary.Network;

import java.util.ArrayList;

public class ServerInfoArray extends ArrayList<ServerInfo> {
}
