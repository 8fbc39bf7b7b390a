package com.garvovia.echovoicemail.configuration.actions.conditions;

/**
 * Met when the caller dials the given keys, or keys that match the value when it is a regular
 * expression such as ^(.*)\#$. Two conditions with the same value are equal.
 */
public class DtmfCondition extends Condition {

	private String dtmf;

	public String getDtmf() {
		return dtmf;
	}

	public void setDtmf(String dtmf) {
		this.dtmf = dtmf;
	}

	/**
	 * True when the value is more than plain DTMF keys (0-9, *, #, A-D).
	 */
	public boolean isRegex() {
		// "12#" is plain keys; "^(.*)\#$" is a regex. A null value throws here.
		return !dtmf.matches("[0-9*#A-Da-d]*");
	}

	@Override
	public boolean equals(Object obj) {
		// String.valueOf makes two unset values equal. hashCode agrees with this.
		return obj instanceof DtmfCondition && String.valueOf(dtmf).equals(String.valueOf(((DtmfCondition) obj).dtmf));
	}

	@Override
	public int hashCode() {
		return String.valueOf(dtmf).hashCode();
	}

	@Override
	public String toString() {
		return "DtmfCondition [dtmf=" + dtmf + "]";
	}
}
