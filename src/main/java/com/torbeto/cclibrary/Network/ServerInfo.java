/*
 * Holds one discovered or configured server. The address and port never change, but the name can
 * be replaced by an alias, and sorting orders servers by name.
 */
package com.torbeto.cclibrary.Network;

public class ServerInfo implements Comparable<ServerInfo> {
	private final String ipAddress;
	private final int port;
	private String name;
	/**
	 * True for an address taken from the user's settings rather than found on the network.
	 */
	private boolean isFixed;
	
	public ServerInfo(String ipAddress, int port, String name, boolean isFixed) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.name = name;
		this.isFixed = isFixed;
	}
	public String getHostIP() {
		return ipAddress;
	}
	public int getPort() {
		return port;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean getIsFixed() {
		return isFixed;
	}
	
	@Override
	public int compareTo(ServerInfo other) {
        return getName().compareTo(other.getName());
    }
}
