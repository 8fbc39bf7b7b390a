/*
 * Callback through which a call reports its end by the call's key.
 */
package com.garvovia.echovoicemail;

public interface ICallEndListener {
	
	void endCall(String key);

}
