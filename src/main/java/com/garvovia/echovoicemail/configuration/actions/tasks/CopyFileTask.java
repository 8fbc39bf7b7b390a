package com.garvovia.echovoicemail.configuration.actions.tasks;

/**
 * Holds the source and destination of a file to copy; this class only stores and prints them.
 */
public class CopyFileTask extends Task {

	/**
	 * Both paths are stored as given and stay null until set.
	 */
	private String sourceFile;
	private String destinationFile;

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getDestinationFile() {
		return destinationFile;
	}

	public void setDestinationFile(String destinationFile) {
		this.destinationFile = destinationFile;
	}

	@Override
	public String toString() {
		return "CopyFileTask [source=" + sourceFile + ", destination=" + destinationFile + "]";
	}
}
