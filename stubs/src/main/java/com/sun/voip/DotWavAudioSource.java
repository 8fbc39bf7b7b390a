/* Stand-in for the media library (not served by any registry): wav header field reading. */
package com.sun.voip;

/** Reads little-endian unsigned fields of a wav header. */
public class DotWavAudioSource {
	public static int read2Bytes(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8;
	}

	public static long read4Bytes(byte[] buf, int offset) {
		return read2Bytes(buf, offset) | (long) read2Bytes(buf, offset + 2) << 16;
	}
}
