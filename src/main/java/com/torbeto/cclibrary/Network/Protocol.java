/*
 * Wraps one TCP connection that carries length-prefixed text messages: the decimal byte count of
 * the UTF-8 payload, then the payload itself, which starts with '['. prepareSocket must be called
 * before any other method. Binary transfers use the same streams without a prefix.
 */
package com.torbeto.cclibrary.Network;

import com.torbeto.cclibrary.Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class Protocol {

	private InputStream input;
	private OutputStream output;
	private Socket mySocket;
	private String host;
	private int port;

	// constructor
	Protocol(String hostP, int portP) {
		host = hostP;
		port = portP;
	}

	void prepareSocket() throws IOException {
		InetSocketAddress isa = new InetSocketAddress(host, port);
		mySocket = new Socket();
		mySocket.connect(isa, 5000);

		input = mySocket.getInputStream();
		output = mySocket.getOutputStream();
	}

	void disconnect() throws IOException {
		input.close();
		output.close();
		mySocket.close();
	}

	String read() {
		try {
			byte[] buffer = new byte[4096];
			int totalBytesRead = 0;
			int rstart = -1;
			int byteCount = 0;
			String d;
			int len = 0;
			// read the length prefix, which ends at the first '['
			do {
				// Reads the prefix two bytes at a time until a '[' appears after at least one
				// digit.
				byteCount = input.read(buffer, totalBytesRead, 2);
				if (byteCount < 0) {
					Data.l("Protocol.read: socket reports it was closed");
					return null;
				}
				totalBytesRead += byteCount;
				d = (new String(buffer, "utf-8"));
				rstart = d.indexOf('[');
			} while (rstart <= 0);

			len = Integer.parseInt(d.substring(0, rstart));

			if (len < 0) {
				Data.l("Protocol.read: invalid length prefix");
				return null;
			}

			// the buffer grows with the data actually received
			ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(len, 4096));
			// For "5[1,2]" the first pass reads "5[", so rstart is 1, len is 5 and one payload
			// byte is kept. totalBytesRead then counts payload bytes only, and the loop reads the
			// remaining four.
			int alreadyRead = Math.min(totalBytesRead - rstart, len);
			result.write(buffer, rstart, alreadyRead);
			totalBytesRead = totalBytesRead - rstart;

			// read back the remainder of the result
			byte[] chunk = new byte[4096];
			while (totalBytesRead < len) {
				byteCount = input.read(chunk, 0, Math.min(chunk.length, len - totalBytesRead));
				if (byteCount < 0) {
					Data.l("Protocol.read: socket reports it was closed");
					return null;
				}
				result.write(chunk, 0, byteCount);
				totalBytesRead += byteCount;
			}
			return result.toString("utf-8");
		} catch (java.io.IOException e) {
			Data.l("IOException reading RPC. Probably disconnecting.");
		} catch (Throwable e) {
			Data.l("Unexpected error reading RPC", e);
		}
		// Null means a closed socket, a negative or unparsable length, or a read error.
		return null;
	}

	public int readBinary(byte[] bytes, int length) {
		try {
			// Waits at most 10 seconds and returns -1 on timeout. The finally block restores the
			// unlimited timeout that later framed reads use.
			mySocket.setSoTimeout(10000);
			return input.read(bytes, 0, length);
		} catch (IOException e) {
			Data.l("Error reading bytes", e);
			return -1;
		}
		finally {
		    // clear the soTimeout
		    try {
				mySocket.setSoTimeout(0);
			} catch (SocketException e) {
				Data.l("Protocol.java could not reset socket timer to 0");
			}
		}
	}

	boolean send(String msg) {
		try {
			byte[] ss = msg.getBytes("utf-8");
			// The prefix counts bytes, not characters, which matches what read expects.
			output.write(Integer.toString(ss.length).getBytes());
			output.write(ss);
			output.flush();
		} catch (Exception e) {
			Data.l("Error writing to output stream.", e);
			return false;
		}
		return true;
	}

	/**
	 * Writes no length prefix, and exceptions go to the caller.
	 */
	void sendBinary(byte[] bArray, int length) throws IOException {
			output.write(bArray, 0, length);
			output.flush();
	}

}
