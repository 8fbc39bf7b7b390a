/*
 * Task that carries, as a plain string, the name of a file to delete; it holds the name only and
 * deletes nothing itself.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

public class DeleteFileTask extends Task {
	
	private String fileToDelete;

	public String getFileToDelete() {
		return fileToDelete;
	}

	public void setFileToDelete(String fileToDelete) {
		this.fileToDelete = fileToDelete;
	}

	@Override
	public String toString() {
		return "DeleteFileTask [fileToDelete="
				+ fileToDelete + "]";
	}

}
