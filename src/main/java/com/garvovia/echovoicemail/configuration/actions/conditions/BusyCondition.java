package com.garvovia.echovoicemail.configuration.actions.conditions;

/**
 * Met when the target of a transfer is busy.
 */
public class BusyCondition extends Condition {

	@Override
	public String toString() {
		// Has no fields. AutoAttendantState matches it by class alone.
		return "BusyCondition";
	}
}
