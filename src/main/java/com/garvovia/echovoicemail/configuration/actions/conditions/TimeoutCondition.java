package com.garvovia.echovoicemail.configuration.actions.conditions;

/**
 * Met when the caller gives no input for the given number of seconds.
 */
public class TimeoutCondition extends Condition {

	/**
	 * Seconds; 0 unless set.
	 */
	private int timeout;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return "TimeoutCondition [timeout=" + timeout + "]";
	}
}
