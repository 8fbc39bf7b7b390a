/* Stand-in for the media library (not served by any registry): treatment end callback. */
package com.sun.voip;

/** Told once when a treatment has played to its end. */
public interface TreatmentDoneListener {
	void treatmentDoneNotification(TreatmentManager treatmentManager);
}
