/*
 * Helpers that merge discovered server lists and test whether a configured address accepts TCP
 * connections.
 */
package com.torbeto.cclibrary.Network;

import com.torbeto.cclibrary.Data;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class NetworkUtilities {

	// Put any servers on src that are not on dest into dest.
	// The check is for ip:port.
	
	public static void addToServerListIfNotThere(ServerInfoArray src, ServerInfoArray dest) {
		// Entries match on ip:port only, so the entry seen first keeps its name. Duplicates within
		// src are also dropped, because dest grows during the loop.
		for (ServerInfo server1 : src) {
			boolean present = false;
			for (ServerInfo server0 : dest) {
				if (server1.getHostIP().equals(server0.getHostIP()) && (server1.getPort() == server0.getPort())) {
					Data.l(10, "Networking: identical mdns & broadcast host %s %d", server0.getHostIP(), server0.getPort());
					present = true;
					break;
				}
			}
			if (!present) {
				dest.add(server1);
			}
		}
	}
	
	public static boolean canConnectTo(String host, int port, boolean isUrl) {
		// A non-URL setting with port 0 means nothing is configured, so no connection is tried.
		if (!isUrl && port == 0)
			return false;
		boolean result = false;
		Data.l(10, "Networking: checking if connect possible to ip:port %s:%d", host, port);
		try {
			if (isUrl) {
				URI uri = new URI(host);			
				host = uri.getHost();
				port = uri.getPort();
				if (port < 0) {
					if (uri.getScheme().equalsIgnoreCase("http"))
						port = 80;
					else if (uri.getScheme().equalsIgnoreCase("https"))
						port = 443;
					else
						return true;	// some other scheme is being used, return true optimistically
				}
			}			
			Socket socket = new Socket();
			// This gives a connect timeout of 2300 ms.
			socket.connect(new InetSocketAddress(host, port), Math.max(200, 2300));
			socket.close();
			Data.l(10, "Networking: Can connect to %s:%d", host, port);
			result = true;
		}
		catch (Throwable e) {
			// Any failure, including a URL that can't be parsed, returns false.
			Data.l(10, "Networking: Failed connect to %s:%d", host, port);
		}
		return result;
	}
	

}
