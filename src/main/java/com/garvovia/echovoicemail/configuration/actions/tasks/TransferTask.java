package com.garvovia.echovoicemail.configuration.actions.tasks;

/**
 * Holds the SIP address the call is transferred to.
 */
public class TransferTask extends Task {

	/**
	 * Stored as given, null until set.
	 */
	private String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return "TransferTask [uri=" + uri + "]";
	}
}
