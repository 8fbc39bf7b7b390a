/* Stand-in for the media library (not served by any registry): DTMF callback. */
package com.sun.voip;

/** Told of each key the caller sends as an RFC 2833 telephone-event. */
public interface DtmfListener {
	/** keys is one key ("0".."9", "*", "#", "A".."D"), duration in ms. */
	void dtmfDetected(String keys, int duration);
}
