/*
 * Finds servers on the local network by UDP broadcast. sendBCMessages opens a socket for each
 * broadcast port on each local non-loopback IPv4 address and broadcasts the local host name from
 * it. findServersFromBC then reads the replies already queued on those sockets, turns each one
 * into a ServerInfo and closes the sockets. Both methods use bcSockets, so sendBCMessages must run
 * first.
 */
package com.torbeto.cclibrary.Network;

import com.torbeto.cclibrary.Data;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FindServerByBroadcast {
	
	private static final int BROADCAST_PORTS[] = {54982, 48123, 39001, 44044, 59678};
	/**
	 * Picks which port in a reply becomes the server's port: the one after the comma when true,
	 * the one after the semicolon when false.
	 */
	private boolean getWirelessDriverPort;
	
	/**
	 * Holds one slot for each port on each address tried; a null slot is a socket that failed and
	 * is skipped when reading.
	 */
	ArrayList<DatagramSocket> bcSockets;

	public FindServerByBroadcast(boolean getWirelessDriverPort) {
		this.getWirelessDriverPort = getWirelessDriverPort;
	}
	
	public void sendBCMessages() {
		Data.l(10, "WDConnection: Broadcasting ...");
		ArrayList<InetAddress> ipAddressStr = getIPAddress();
		boolean sent = false;
		bcSockets = new ArrayList<DatagramSocket>();
		for (InetAddress a : ipAddressStr) {
			if (a != null && !a.isLoopbackAddress() && a instanceof Inet4Address)
				sent |= sendBCToOneHost(a);
		}
		// If no bound address could send, try once more with sockets bound only to the port, on
		// any local address.
		if (!sent)
			sendBCToOneHost(null);
	}
	
	private boolean sendBCToOneHost(InetAddress inetAddress) {
		boolean sent = false;
		for (int port : BROADCAST_PORTS) {
			// The slot is reserved before the socket opens so the catch block can close it by
			// index.
			int i = bcSockets.size();
			bcSockets.add(null);
			try {
				if (inetAddress == null) {
					bcSockets.set(i, new DatagramSocket(port));
				} else {
					bcSockets.set(i, new DatagramSocket(port, inetAddress));
				}
				
				byte[] sendData = InetAddress.getLocalHost().getHostName().getBytes();
				SocketAddress isa = new InetSocketAddress("255.255.255.255", port);
				DatagramPacket packet = new DatagramPacket(sendData, sendData.length, isa);
				bcSockets.get(i).send(packet);
				sent = true;
			} catch (SocketException e) {
			} catch (IOException e) {
				Data.l("UDP Broadcast Exception", e);
				if (bcSockets.get(i) != null) {
					bcSockets.get(i).close();
					bcSockets.set(i, null);
				}
				try {
					// In the fallback call inetAddress is null, and the Throwable catch absorbs
					// the failure of this log line.
					Data.l("IP address of exception: %s", inetAddress.getHostAddress());
				} catch (Throwable t) {}
			}
		}
		return sent;
	}

	public ArrayList<InetAddress> getIPAddress() {
		ArrayList<InetAddress> ret = new ArrayList<InetAddress>();
		try {
			List<NetworkInterface> en = Collections.list(NetworkInterface.getNetworkInterfaces());
			Iterator<NetworkInterface> it = en.iterator();
			while (it.hasNext()) {
				List<InetAddress> ee = Collections.list(it.next().getInetAddresses());
				ret.addAll(ee);
			}
		} catch (Exception ex) {
		}
		return ret;
	}
	
	public ServerInfoArray findServersFromBC() {
		ServerInfoArray serverList = new ServerInfoArray();
		for (DatagramSocket sock : bcSockets) {
			if (sock == null)
				continue;
			boolean more = true;
			while (more) {
				try {
					DatagramPacket packet = new DatagramPacket(new byte[500], 500);
					// With a 1 ms timeout, receive throws a timeout, which is an IOException, as
					// soon as no reply is queued; that closes the socket and ends the loop.
					sock.setSoTimeout(1);	// ms timeout
					sock.receive(packet);
	
					int pl = packet.getLength();
					String decoded = new String(packet.getData(), 0, pl);
					Data.l(10, "WDConnection: received broadcast response %s, address %s", decoded, packet.getAddress().getHostAddress());
					if (decoded.equals("localhost"))
						continue;	// ignore replies from localhost
					// Replies look like name;port,port. For example "lib;8080,9090" gives hostname
					// lib, with port 9090 when getWirelessDriverPort is set and 8080 otherwise. A
					// bad number throws and is ignored by the last catch.
					String[] ll = decoded.split(",");
					if (ll.length != 2)
						continue;	// can't handle this setup, ignore it.
					String hostname = ll[0];
					String[] ll1 = hostname.split(";");
					if (ll1.length == 2)
						hostname = ll1[0];
					int port;
					if (getWirelessDriverPort) {
						port = Integer.parseInt(ll[1]);
					}
					else {
						if (ll1.length != 2)
							continue;	// can't handle this setup, ignore it.
						port = Integer.parseInt(ll1[1]);
					}
	
					// The server address comes from the packet's sender, not from its text.
					ServerInfo hostName = new ServerInfo(packet.getAddress().getHostAddress(), port, hostname, false);
					serverList.add(hostName);
	
				} catch (IOException e) {
					sock.close();
					more = false;
				} catch (Exception e) {}
			}
		}

		return serverList;
	}
}
