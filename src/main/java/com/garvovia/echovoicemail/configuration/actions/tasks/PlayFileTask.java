/*
 * Task that holds the name of one audio file to play; toString prints it under the key file.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

public class PlayFileTask extends Task {
	
	private String playAudioFile;

	public String getPlayAudioFile() {
		return playAudioFile;
	}

	public void setPlayAudioFile(String playAudioFile) {
		this.playAudioFile = playAudioFile;
	}
	
	@Override
	public String toString() {
		return "PlayFileTask [file=" + playAudioFile + "]";
	}

}
