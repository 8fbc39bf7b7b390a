/* Stand-in for the media library (not served by any registry): RTP sending side of a call. */
package com.sun.mc.softphone.media;

import com.sun.voip.MediaInfo;
import com.sun.voip.RtpSenderPacket;
import com.sun.voip.RtpSocket;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.TreatmentManager;
import java.io.IOException;
import java.util.Arrays;

/** Sends the caller one packet every 20 ms: the current treatment's next frame, or silence. */
public class AudioTransmitter {
	private static final long PERIOD = 20_000_000L;
	private static final byte[] SILENCE = new byte[160];

	static {
		Arrays.fill(SILENCE, (byte) 0xFF);
	}

	private final RtpSocket socket;
	private final RtpSenderPacket sender;
	private final int payloadType;
	private TreatmentManager treatment;
	private TreatmentDoneListener listener;
	private Thread thread;
	private boolean done;

	AudioTransmitter(RtpSocket socket, RtpSenderPacket sender, MediaInfo mediaInfo) {
		this.socket = socket;
		this.sender = sender;
		this.payloadType = mediaInfo.getPayload();
	}

	/** Starts sending, unless already started or done. */
	synchronized void start() {
		if (thread == null && !done) {
			thread = new Thread(this::send, "rtp-send-" + sender.getRtpAddress());
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Plays treatment in place of what plays now; listener (may be null) is told when it ends. */
	public void playTreatment(String treatment, int repeats, TreatmentDoneListener listener) throws IOException {
		TreatmentManager tm = new TreatmentManager(treatment, repeats);
		synchronized (this) {
			this.treatment = tm;
			this.listener = listener;
		}
	}

	/** Stops the current treatment without notification. */
	public synchronized void stopTreatment() {
		treatment = null;
		listener = null;
	}

	/** Stops sending for good; once this returns no more packets are sent. */
	public void done() {
		Thread t;
		synchronized (this) {
			done = true;
			t = thread;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public RtpSenderPacket getRtpSenderPacket() {
		return sender;
	}

	private synchronized boolean isDone() {
		return done;
	}

	/** The sending loop, paced on absolute 20 ms deadlines. */
	private void send() {
		long next = System.nanoTime();
		while (!isDone()) {
			TreatmentManager tm;
			byte[] frame = null;
			synchronized (this) {
				tm = treatment;
				if (tm != null) {
					frame = tm.nextFrame();
				}
			}
			try {
				socket.send(sender.nextPacket(payloadType, frame == null ? SILENCE : frame));
			} catch (IOException e) {
				// a lost packet; keep the pace
			}
			if (tm != null && tm.isDone()) {
				finished(tm);
			}
			next += PERIOD;
			long wait = next - System.nanoTime();
			if (wait < -5 * PERIOD) {
				next = System.nanoTime(); // after a stall, go on without a burst
			} else if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Clears tm if it still plays and tells its listener, holding no lock. */
	private void finished(TreatmentManager tm) {
		TreatmentDoneListener l;
		synchronized (this) {
			if (treatment != tm) {
				return;
			}
			l = listener;
			treatment = null;
			listener = null;
		}
		if (l != null) {
			try {
				l.treatmentDoneNotification(tm);
			} catch (RuntimeException e) {
				Thread t = Thread.currentThread();
				t.getUncaughtExceptionHandler().uncaughtException(t, e);
			}
		}
	}
}
