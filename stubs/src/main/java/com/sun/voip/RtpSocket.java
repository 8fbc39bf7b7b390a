/* Stand-in for the media library (not served by any registry): the UDP socket of an RTP stream. */
package com.sun.voip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A DatagramSocket bound to localIp:port (port 0 = any free port). */
public class RtpSocket {
	private final DatagramSocket socket;

	public RtpSocket(String localIp, int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(localIp), port));
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void send(DatagramPacket packet) throws IOException {
		socket.send(packet);
	}

	public void receive(DatagramPacket packet) throws IOException {
		socket.receive(packet);
	}

	public void close() {
		socket.close();
	}
}
