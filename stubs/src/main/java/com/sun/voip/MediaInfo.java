/* Stand-in for the media library (not served by any registry): an RTP payload format. */
package com.sun.voip;

/** RTP payload type, encoding name and sample rate, e.g. 0, "PCMU", 8000. */
public class MediaInfo {
	private final int payload;
	private final String encoding;
	private final int sampleRate;

	public MediaInfo(int payload, String encoding, int sampleRate) {
		this.payload = payload;
		this.encoding = encoding;
		this.sampleRate = sampleRate;
	}

	public int getPayload() {
		return payload;
	}

	public String getEncoding() {
		return encoding;
	}

	public int getSampleRate() {
		return sampleRate;
	}
}
