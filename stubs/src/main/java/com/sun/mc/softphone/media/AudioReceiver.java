/* Stand-in for the media library (not served by any registry): RTP receiving side of a call. */
package com.sun.mc.softphone.media;

import com.sun.voip.DtmfListener;
import com.sun.voip.MediaInfo;
import com.sun.voip.PacketListener;
import com.sun.voip.RtpSocket;
import com.sun.voip.WavRecorder;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives what the caller sends: hands each packet to the packet listeners, records the
 * PCMU payloads while recording, and reports RFC 2833 telephone-events (payload 101).
 */
public class AudioReceiver {
	private static final String KEYS = "0123456789*#ABCD";

	private final RtpSocket socket;
	private final MediaInfo mediaInfo;
	private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<>();
	private final List<DtmfListener> dtmfListeners = new CopyOnWriteArrayList<>();
	private WavRecorder recorder;
	private WavRecorder lastRecorder;
	private long lastEvent = -1;
	private Thread thread;
	private volatile boolean stopped;

	AudioReceiver(RtpSocket socket, MediaInfo mediaInfo) {
		this.socket = socket;
		this.mediaInfo = mediaInfo;
	}

	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public void addPacketListener(PacketListener listener) {
		packetListeners.add(listener);
	}

	public void removePacketListener(PacketListener listener) {
		packetListeners.remove(listener);
	}

	void addDtmfListener(DtmfListener listener) {
		dtmfListeners.add(listener);
	}

	/** Starts receiving, unless already started; fails once stopped. */
	synchronized void start() throws IOException {
		if (stopped) {
			throw new IOException("Media already stopped");
		}
		if (thread == null) {
			thread = new Thread(this::receive, "rtp-receive-" + socket.getLocalPort());
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Stops receiving for good: closes the socket and any recording. */
	void stop() {
		stopped = true;
		socket.close();
		stopRecording();
	}

	/** Records what the caller sends from now on, in place of any current recording. */
	void startRecording(String path, String type) throws IOException {
		WavRecorder r = new WavRecorder(path, type);
		WavRecorder old;
		synchronized (this) {
			old = recorder;
			recorder = r;
			lastRecorder = r;
		}
		close(old);
	}

	/** Ends the current recording, if any, with the file complete on return. */
	void stopRecording() {
		WavRecorder old;
		synchronized (this) {
			old = recorder;
			recorder = null;
		}
		close(old);
	}

	/** Seconds recorded by the last or current recording. */
	synchronized float getTotalRecordTime() {
		return lastRecorder == null ? 0 : lastRecorder.getRecordedSeconds();
	}

	private static void close(WavRecorder r) {
		try {
			if (r != null) {
				r.close();
			}
		} catch (IOException e) {
			// nothing more can be done for this file
		}
	}

	/** The receiving loop: ends when the socket is closed. */
	private void receive() {
		while (!stopped) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try {
				socket.receive(packet);
				handle(packet);
				for (PacketListener l : packetListeners) {
					l.packetReceived(packet);
				}
			} catch (IOException e) {
				// a closed socket ends the loop; other errors lose one packet
			} catch (RuntimeException e) {
				Thread t = Thread.currentThread();
				t.getUncaughtExceptionHandler().uncaughtException(t, e);
			}
		}
	}

	/** Records PCMU payloads and reports the first packet of each telephone-event. */
	private void handle(DatagramPacket packet) throws IOException {
		byte[] b = packet.getData();
		int off = packet.getOffset();
		int len = packet.getLength();
		if (len < 12 || (b[off] & 0xC0) != 0x80) {
			return;
		}
		int start = 12 + 4 * (b[off] & 0x0F);
		if ((b[off] & 0x10) != 0 && len >= start + 4) {
			start += 4 + 4 * ((b[off + start + 2] & 0xFF) << 8 | b[off + start + 3] & 0xFF);
		}
		int end = len - ((b[off] & 0x20) != 0 ? b[off + len - 1] & 0xFF : 0);
		int type = b[off + 1] & 0x7F;
		if (type == mediaInfo.getPayload() && end > start) {
			WavRecorder r;
			synchronized (this) {
				r = recorder;
			}
			if (r != null) {
				r.write(b, off + start, end - start);
			}
		} else if (type == 101 && end - start >= 4 && (b[off + start] & 0xFF) < KEYS.length()) {
			long timestamp = (long) (b[off + 4] & 0xFF) << 24 | (b[off + 5] & 0xFF) << 16 | (b[off + 6] & 0xFF) << 8
					| b[off + 7] & 0xFF;
			if (timestamp != lastEvent) {
				lastEvent = timestamp;
				String key = String.valueOf(KEYS.charAt(b[off + start]));
				int duration = ((b[off + start + 2] & 0xFF) << 8 | b[off + start + 3] & 0xFF) / 8;
				for (DtmfListener l : dtmfListeners) {
					l.dtmfDetected(key, duration);
				}
			}
		}
	}
}
