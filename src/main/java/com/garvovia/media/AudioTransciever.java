package com.garvovia.media;

import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.utilities.ApplicationLogger;
import com.sun.voip.MediaInfo;
import com.sun.voip.PacketListener;
import com.sun.voip.RtpSenderPacket;
import com.sun.voip.RtpSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * Bridges a transferred call: relays the RTP packets the caller sends (received on the call's
 * socket and handed over as a PacketListener) to the transfer target through its own socket, and
 * the packets the target sends to that socket back to the caller through the call's socket.
 */
public class AudioTransciever implements PacketListener {
	private Logger log = ApplicationLogger.getLogger();

	private final String localIp;
	private final int port;
	private final MediaInfo mediaInfo;
	private final RtpSocket callSocket;
	private final RtpSenderPacket callerSender;
	private final RtpSocket socket;

	/** The target's RTP address, known once initialized. */
	private volatile InetSocketAddress target;
	private volatile boolean stopped;
	private Thread thread;

	/**
	 * Opens the socket on localIp:port that the target sends to and is sent to from.
	 */
	public AudioTransciever(String localIp, int port, MediaInfo mediaInfo, RtpSocket callSocket,
			RtpSenderPacket callerSender) throws IOException {
		this.localIp = localIp;
		this.port = port;
		this.mediaInfo = mediaInfo;
		this.callSocket = callSocket;
		this.callerSender = callerSender;
		// Bound here, before generateSdp offers this port to the target.
		this.socket = new RtpSocket(localIp, port);
	}

	/**
	 * The SDP offer for the INVITE to the target.
	 */
	public String generateSdp(String username) throws IOException {
		return MessageUtilities.createSdp(username, localIp, port, mediaInfo);
	}

	/**
	 * Takes the target's RTP address (c= address, m=audio port) from its SDP answer.
	 */
	public void initialize(String answerSdp) {
		try {
			MessageUtilities utilities = new MessageUtilities();
			String ip = utilities.getIpAddress(answerSdp);
			int targetPort = utilities.getPort(answerSdp, "audio");
			// If reading the answer fails, target stays null and the caller's packets are dropped.
			target = new InetSocketAddress(InetAddress.getByName(ip), targetPort);
			log.info("Transfer target RTP address: " + target);
		} catch (Exception e) {
			log.error("Cannot read the RTP address from the SDP answer: " + answerSdp, e);
		}
	}

	/**
	 * Starts relaying what the target sends to the caller.
	 */
	public synchronized void start() {
		// Calling start again, or calling it after stop, starts no second thread.
		if (thread != null || stopped) {
			return;
		}
		thread = new Thread(this::relayToCaller, "transfer-relay-" + port);
		// A daemon thread does not keep the program running at shutdown.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Relays a packet of the caller to the target, once initialized.
	 */
	public void packetReceived(DatagramPacket packet) {
		// Read once, so one packet never sees two different targets.
		InetSocketAddress to = target;
		if (to == null || stopped) {
			return;
		}
		try {
			// The RTP bytes are passed on unchanged.
			socket.send(new DatagramPacket(packet.getData(), packet.getOffset(), packet.getLength(), to));
		} catch (IOException e) {
			// Logged at debug, since losing single packets is normal for RTP.
			log.debug("Cannot relay a packet to the transfer target", e);
		}
	}

	/**
	 * Ends relaying both ways and closes the socket.
	 */
	public void stop() {
		stopped = true;
		// stopped is set first. Closing the socket then ends the blocked receive, and the
		// exception it raises is not logged.
		socket.close();
	}

	private void relayToCaller() {
		// A datagram longer than 2048 bytes is cut to the buffer's size.
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (!stopped) {
			try {
				// receive shrinks the length to the last packet's size, so it is reset before each
				// receive.
				packet.setLength(buffer.length);
				socket.receive(packet);
				// Sent from the call's socket, so the caller gets the target's audio from the
				// address it already exchanges RTP with.
				callSocket.send(new DatagramPacket(buffer, packet.getLength(), callerSender.getRtpAddress()));
			} catch (IOException e) {
				if (!stopped) {
					log.debug("Cannot relay a packet to the caller", e);
				}
			}
		}
	}
}
