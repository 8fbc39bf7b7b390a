/* Stand-in for the media library (not served by any registry): raw RTP packet callback. */
package com.sun.voip;

import java.net.DatagramPacket;

/** Gets each RTP packet received from the caller, header included. */
public interface PacketListener {
	void packetReceived(DatagramPacket packet);
}
