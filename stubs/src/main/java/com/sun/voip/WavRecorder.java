/* Stand-in for the media library (not served by any registry): recording of received audio. */
package com.sun.voip;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Records 8 kHz mono mu-law audio to a file: "wav" = 16-bit signed little-endian PCM with the
 * plain 44-byte RIFF header, "au" = Sun .au of mu-law. Header sizes are fixed on close.
 */
public class WavRecorder {
	private final RandomAccessFile file;
	private final boolean wav;
	private long samples;
	private boolean closed;

	public WavRecorder(String path, String type) throws IOException {
		wav = "wav".equalsIgnoreCase(type);
		if (!wav && !"au".equalsIgnoreCase(type)) {
			throw new IOException("Unknown recording type: " + type);
		}
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.write(header());
	}

	/** Writes value as 4 little-endian bytes. */
	public static void write4Bytes(byte[] buf, int offset, long value) {
		for (int i = 0; i < 4; i++, value >>= 8) {
			buf[offset + i] = (byte) value;
		}
	}

	/** Appends mu-law samples (decoded to PCM for wav); does nothing once closed. */
	public synchronized void write(byte[] ulaw, int offset, int length) throws IOException {
		if (closed) {
			return;
		}
		if (wav) {
			byte[] pcm = new byte[length * 2];
			for (int i = 0; i < length; i++) {
				int v = ulawToLinear(ulaw[offset + i]);
				pcm[2 * i] = (byte) v;
				pcm[2 * i + 1] = (byte) (v >> 8);
			}
			file.write(pcm);
		} else {
			file.write(ulaw, offset, length);
		}
		samples += length;
	}

	/** Fixes the header and closes the file; does nothing when already closed. */
	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			file.seek(0);
			file.write(header());
		} finally {
			file.close();
		}
	}

	/** Seconds recorded so far. */
	public synchronized float getRecordedSeconds() {
		return samples / 8000f;
	}

	private byte[] header() {
		if (!wav) {
			// magic ".snd", header size, data size (unknown until closed), mu-law, rate, channels
			return ByteBuffer.allocate(24).putInt(0x2e736e64).putInt(24).putInt(closed ? (int) samples : -1)
					.putInt(1).putInt(8000).putInt(1).array();
		}
		byte[] h = new byte[44];
		System.arraycopy("RIFF    WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, h, 0, 16);
		System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, h, 36, 4);
		write4Bytes(h, 4, 36 + samples * 2);
		h[16] = 16; // fmt chunk size
		h[20] = 1; // PCM
		h[22] = 1; // mono
		write4Bytes(h, 24, 8000);
		write4Bytes(h, 28, 16000); // byte rate
		h[32] = 2; // block align
		h[34] = 16; // bits per sample
		write4Bytes(h, 40, samples * 2);
		return h;
	}

	/** G.711 mu-law to 16-bit linear. */
	private static int ulawToLinear(byte ulaw) {
		int u = ~ulaw & 0xFF;
		int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}
}
