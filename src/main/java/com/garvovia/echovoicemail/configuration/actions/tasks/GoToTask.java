/*
 * Task that carries the target of a jump as a string.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

public class GoToTask extends Task {
	
	/**
	 * Marker text a goTo value may hold; nothing in this class compares or resolves it.
	 */
	public static final String SELF = "%self%";
	
	private String goTo;

	public String getGoTo() {
		return goTo;
	}

	public void setGoTo(String goTo) {
		this.goTo = goTo;
	}

	@Override
	public String toString() {
		return "GoToTask [goTo=" + goTo + "]";
	}	

}
