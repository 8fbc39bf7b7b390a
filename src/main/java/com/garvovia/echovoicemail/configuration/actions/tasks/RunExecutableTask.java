package com.garvovia.echovoicemail.configuration.actions.tasks;

/**
 * Holds an executable and its space separated parameters; the executable prints the action to
 * run next.
 */
public class RunExecutableTask extends Task {

	private String executable;
	/**
	 * Kept as one string. Splitting it at spaces is left to the code that runs the task.
	 */
	private String parameters;

	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	@Override
	public String toString() {
		return "RunExecutableTask [executable=" + executable + ", parameters=" + parameters + "]";
	}
}
