package com.garvovia.echovoicemail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The other side of the services in the tests, on 127.0.0.1:5060 (the proxy of the settings): the
 * registrar (REGISTER gets 200 OK with the Expires asked for, unless the test answers itself), the
 * phones that call and answer, and their RTP. SIP is written and read as plain text.
 */
class SipPeer implements AutoCloseable {

	/**
	 * Also the proxy of the settings, so REGISTER and calls from the services arrive here. Only
	 * one SipPeer can bind it at a time.
	 */
	static final int PORT = 5060;

	/** A SIP message as received. */
	static class Message {
		final String firstLine;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final String body;
		final String text;

		Message(String text) {
			this.text = text;
			// The limit of 2 splits at the first blank line only, so the body stays whole.
			String[] parts = text.split("\r\n\r\n", 2);
			String[] lines = parts[0].split("\r\n");
			firstLine = lines[0];
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				// Names are lower-cased so lookups ignore case. putIfAbsent keeps the first of
				// repeated headers, such as the top Via.
				headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
			}
			body = parts.length > 1 ? parts[1] : "";
		}

		String header(String name) {
			return headers.get(name.toLowerCase());
		}

		boolean isRequest(String method) {
			return firstLine.startsWith(method + " ");
		}

		/** The status code of a response to the method, or 0. */
		int status(String method) {
			// The code is characters 8 to 10 of "SIP/2.0 200 OK". The CSeq method keeps an
			// INVITE's response apart from a BYE's.
			return firstLine.startsWith("SIP/2.0") && header("CSeq").endsWith(method) ? Integer.parseInt(firstLine.substring(8, 11)) : 0;
		}

		@Override
		public String toString() {
			return text;
		}

		int sdpPort() {
			return Integer.parseInt(body.split("m=audio ")[1].split(" ")[0]);
		}
	}

	final DatagramSocket socket;
	final List<Message> received = new CopyOnWriteArrayList<Message>();
	/** When set, REGISTER is left to the test. */
	volatile boolean answerRegister = true;
	private final Thread reader;

	SipPeer() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
		reader = new Thread(this::read);
		reader.start();
	}

	private void read() {
		// Large enough for any UDP datagram. The buffer is reused, which works because each
		// message is copied into a String.
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			Message m = new Message(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			received.add(m);
			if (m.isRequest("REGISTER") && answerRegister) {
				// Echoes the Expires asked for, so a de-registration with 0 is answered with 0.
				respond(m, "200 OK", "Expires: " + m.header("Expires") + "\r\n", "");
			}
		}
	}

	/** Waits up to the given seconds for a message that matches, and fails without one. */
	Message await(Predicate<Message> match, double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			for (Message m : received) {
				if (match.test(m)) {
					// Removing the match means each message is taken once, so the next wait needs
					// a new one. The copy-on-write list lets the reader add during the loop.
					received.remove(m);
					return m;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no matching SIP message in " + seconds + " s; received " + received);
	}

	Message awaitRequest(String method, double seconds) throws InterruptedException {
		return await(m -> m.isRequest(method), seconds);
	}

	Message awaitResponse(String method, int status, double seconds) throws InterruptedException {
		return await(m -> m.status(method) == status, seconds);
	}

	/** Sends a response to the request: its Via, From, To (with a tag), Call-ID and CSeq. */
	void respond(Message request, String status, String headers, String body) {
		String to = request.header("To");
		// Answers to the port in the request's Via, not to the address the packet came from.
		send("SIP/2.0 " + status + "\r\nVia: " + request.header("Via") + "\r\nFrom: " + request.header("From")
				+ "\r\nTo: " + to + (to.contains("tag=") ? "" : ";tag=peer") + "\r\nCall-ID: " + request.header("Call-ID")
				+ "\r\nCSeq: " + request.header("CSeq") + "\r\nContact: <sip:target@127.0.0.1:" + PORT + ">\r\n" + headers,
				body, viaPort(request));
	}

	/** The port the request came from, by its Via. */
	static int viaPort(Message request) {
		return Integer.parseInt(request.header("Via").split(";")[0].split(":")[1].trim());
	}

	void send(String headers, String body, int port) {
		// Content-Type sdp is added only for a body whose headers name no type, so an INFO keeps
		// dtmf-relay. Content-Length counts UTF-8 bytes.
		String text = headers + (body.isEmpty() || headers.contains("Content-Type") ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: "
				+ body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** An SDP offer or answer of PCMU and telephone-events at the RTP's port. */
	static String sdp(Rtp rtp) {
		// Payload 0 is PCMU and 101 telephone-event, the two types Rtp sends.
		return "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
				+ rtp.socket.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
	}

	/** A call from caller@127.0.0.1 to the service listening on the port. */
	class Call {
		final String callId = UUID.randomUUID().toString();
		final int port;
		final String to;
		final Rtp rtp;
		int cseq = 1;
		String toHeader;
		Message ok;

		Call(int port, String to) throws IOException {
			this.port = port;
			this.to = to;
			this.rtp = new Rtp();
		}

		String branch;

		String headers(String method, int cseq) {
			// A CANCEL reuses the INVITE's branch so that it matches the transaction it cancels.
			// Every other request gets a new branch.
			branch = method.equals("CANCEL") ? branch : "z9hG4bK" + UUID.randomUUID();
			return method + " sip:" + to + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + PORT + ";branch=" + branch
					+ "\r\nMax-Forwards: 70\r\nFrom: <sip:caller@127.0.0.1>;tag=caller\r\nTo: "
					+ (toHeader != null ? toHeader : "<sip:" + to + ">") + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq
					+ " " + method + "\r\nContact: <sip:caller@127.0.0.1:" + PORT + ">\r\n";
		}

		String sdp() {
			return SipPeer.sdp(rtp);
		}

		/** Sends the INVITE (or a re-INVITE) and returns the final response. */
		Message invite() throws InterruptedException {
			send(headers("INVITE", cseq), sdp(), port);
			String sent = cseq + " INVITE";
			// Provisional responses are skipped. The CSeq and Call-ID pick this call's answer to
			// this INVITE, not a re-INVITE's or another call's.
			Message response = await(m -> m.status("INVITE") >= 200 && sent.equals(m.header("CSeq")) && callId.equals(m.header("Call-ID")), 10);
			if (response.status("INVITE") == 200) {
				ok = response;
				toHeader = response.header("To");
				// From here on, RTP goes to the port of the answer.
				rtp.remotePort = response.sdpPort();
			}
			return response;
		}

		void ack() {
			// The ACK takes the INVITE's CSeq number, and the next request gets a new one.
			send(headers("ACK", cseq++), "", port);
		}

		/** INVITE, 200 OK and ACK. */
		void answer() throws InterruptedException {
			if (invite().status("INVITE") != 200) {
				throw new AssertionError("the call was not answered");
			}
			ack();
		}

		/** CANCEL of the INVITE just sent. */
		void cancel() {
			// Same CSeq number as the INVITE it cancels.
			send(headers("CANCEL", cseq), "", port);
		}

		void request(String method, String extraHeaders, String body) {
			send(headers(method, ++cseq) + extraHeaders, body, port);
		}

		/** Waits for the service's BYE and answers it. */
		void awaitBye(double seconds) throws InterruptedException {
			// Only this call's BYE is taken.
			Message bye = await(m -> m.isRequest("BYE") && callId.equals(m.header("Call-ID")), seconds);
			respond(bye, "200 OK", "", "");
		}

		void close() {
			// Only the RTP belongs to the call; the SIP socket is the peer's.
			rtp.close();
		}
	}

	/** The RTP of a phone: what it receives is kept as 16-bit samples, what it sends is paced in 20 ms packets. */
	static class Rtp {
		final DatagramSocket socket;
		final List<short[]> frames = new CopyOnWriteArrayList<short[]>();
		volatile int remotePort;
		private int sequence;
		private int timestamp;

		Rtp() throws IOException {
			// Port 0 picks a free port, which sdp() reports.
			socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
			Thread t = new Thread(() -> {
				byte[] buffer = new byte[2048];
				while (!socket.isClosed()) {
					DatagramPacket p = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(p);
					} catch (IOException e) {
						return;
					}
					// Only payload type 0 is kept, with the marker bit masked off. The 12-byte
					// header is skipped, which holds only without CSRCs or an extension.
					if ((buffer[1] & 0x7f) == 0) {
						short[] frame = new short[p.getLength() - 12];
						for (int i = 0; i < frame.length; i++) {
							frame[i] = ulawToLinear(buffer[12 + i]);
						}
						frames.add(frame);
					}
				}
			});
			// A daemon, so an Rtp left open does not keep the JVM running.
			t.setDaemon(true);
			t.start();
		}

		/** Sends a tone (0 Hz: silence) for the given seconds, in real time. */
		void sendTone(double frequency, double seconds) throws Exception {
			// 50 packets a second of 160 samples, so 1.5 s is 75 packets.
			for (int n = 0; n < seconds * 50; n++) {
				byte[] payload = new byte[160];
				for (int i = 0; i < 160; i++) {
					// The phase continues from the timestamp, so consecutive tones join without a
					// jump.
					payload[i] = linearToUlaw((short) (8000 * Math.sin(2 * Math.PI * frequency * (timestamp + i) / 8000)));
				}
				send(0, false, payload);
				timestamp += 160;
				Thread.sleep(20);
			}
		}

		/** Sends a key as RFC 2833 telephone-event packets: three updates and three ends. */
		void sendDtmf(char key) throws Exception {
			int event = "0123456789*#".indexOf(key);
			for (int i = 0; i < 6; i++) {
				// The duration grows as 160, 320 and 480, then stays 640 for the three end
				// packets. The timestamp stays at the event's start.
				int duration = Math.min(i + 1, 4) * 160;
				// Volume 10, with the end bit on the last three packets; the marker is on the
				// first only.
				send(101, i == 0, new byte[] { (byte) event, (byte) (i >= 3 ? 0x8a : 0x0a), (byte) (duration >> 8), (byte) duration });
				Thread.sleep(20);
			}
			// Moves the timestamp past the event's 640 samples.
			timestamp += 640;
		}

		private void send(int payloadType, boolean marker, byte[] payload) throws IOException {
			byte[] data = new byte[12 + payload.length];
			// Version 2, with no padding, extension or CSRCs.
			data[0] = (byte) 0x80;
			data[1] = (byte) (payloadType | (marker ? 0x80 : 0));
			data[2] = (byte) (sequence >> 8);
			data[3] = (byte) sequence++;
			for (int i = 0; i < 4; i++) {
				data[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			}
			// A fixed SSRC of 1.
			data[11] = 1;
			System.arraycopy(payload, 0, data, 12, payload.length);
			// remotePort must be set first, from the answer or by the test.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), remotePort));
		}

		/** Waits up to the given seconds until a fifth of a second of the tone has come. */
		void awaitTone(double frequency, double seconds) throws InterruptedException {
			long end = System.currentTimeMillis() + (long) (seconds * 1000);
			// 0.2 s is 10 frames.
			while (secondsOfTone(frequency) < 0.2) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no " + frequency + " Hz tone in " + seconds + " s");
				}
				Thread.sleep(50);
			}
		}

		/** Seconds of received audio whose frames hold the tone. */
		double secondsOfTone(double frequency) {
			int count = 0;
			// Counts on a copy, since the receiver keeps adding frames.
			for (short[] frame : new ArrayList<short[]>(frames)) {
				if (hasTone(frame, frequency)) {
					count++;
				}
			}
			return count / 50.0;
		}

		/** True when the frame is loud and crosses zero about as often as the tone does. */
		static boolean hasTone(short[] frame, double frequency) {
			int crossings = 0;
			long energy = 0;
			for (int i = 1; i < frame.length; i++) {
				if ((frame[i - 1] < 0) != (frame[i] < 0)) {
					crossings++;
				}
				energy += Math.abs(frame[i]);
			}
			// A tone of f Hz crosses zero 2f times a second, so 500 Hz over 160 samples gives 20.
			// Silence never counts, because its mean is below 1000.
			double expected = 2 * frequency * frame.length / 8000;
			return energy / frame.length > 1000 && Math.abs(crossings - expected) <= 2;
		}

		void close() {
			socket.close();
		}

		static short ulawToLinear(byte b) {
			// The inverse of linearToUlaw: the bits are inverted back, then sign, exponent and
			// mantissa are rebuilt.
			int u = ~b & 0xff;
			int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}

		static byte linearToUlaw(short sample) {
			int sign = sample < 0 ? 0x80 : 0;
			// Clipped so that, with 0x84 added, the magnitude stays at most 32767.
			int magnitude = Math.min(Math.abs((int) sample), 32635) + 0x84;
			int exponent = 7;
			// The exponent is the position of the highest set bit among bits 14 down to 7.
			for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
				exponent--;
			}
			return (byte) ~(sign | (exponent << 4) | ((magnitude >> (exponent + 3)) & 0x0f));
		}
	}

	@Override
	public void close() throws InterruptedException {
		socket.close();
		// Closing the socket ends the reader's receive, and the join lets the reader return.
		reader.join(1000);
	}
}
