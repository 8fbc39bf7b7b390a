/* Stand-in for the media library (not served by any registry): RTP sender state. */
package com.sun.voip;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Random;

/** The caller's RTP address and the SSRC, sequence number and timestamp of what we send. */
public class RtpSenderPacket {
	private final InetSocketAddress rtpAddress;
	private final int ssrc;
	private int sequence;
	private int timestamp;
	private boolean first = true;

	public RtpSenderPacket(InetSocketAddress rtpAddress) {
		Random random = new Random();
		this.rtpAddress = rtpAddress;
		ssrc = random.nextInt();
		sequence = random.nextInt(0x10000);
		timestamp = random.nextInt();
	}

	public InetSocketAddress getRtpAddress() {
		return rtpAddress;
	}

	/** Next packet to the caller: RTP v2 header, then payload (one byte per sample, as PCMU). */
	public synchronized DatagramPacket nextPacket(int payloadType, byte[] payload) {
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte) 0x80;
		b[1] = (byte) ((first ? 0x80 : 0) | (payloadType & 0x7F));
		put(b, 2, sequence, 2);
		put(b, 4, timestamp, 4);
		put(b, 8, ssrc, 4);
		System.arraycopy(payload, 0, b, 12, payload.length);
		first = false;
		sequence = (sequence + 1) & 0xFFFF;
		timestamp += payload.length;
		return new DatagramPacket(b, b.length, rtpAddress);
	}

	/** Writes n big-endian bytes of value. */
	private static void put(byte[] b, int offset, int value, int n) {
		for (int i = n - 1; i >= 0; i--, value >>>= 8) {
			b[offset + i] = (byte) value;
		}
	}
}
