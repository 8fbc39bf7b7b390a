/*
 * Task describing a recording: the audio file to write, a Condition that ends it, and a cropTime
 * integer whose unit this class does not fix.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

import com.garvovia.echovoicemail.configuration.actions.conditions.Condition;

public class RecordFileTask extends Task {
	
	private String audioFile;
	private Condition endCondition;
	/**
	 * Stays 0 until setCropTime is called.
	 */
	private int cropTime;

	public String getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}

	public Condition getEndCondition() {
		return endCondition;
	}

	public void setEndCondition(Condition endCondition) {
		this.endCondition = endCondition;
	}
	
	public int getCropTime() {
		return cropTime;
	}

	public void setCropTime(int cropTime) {
		this.cropTime = cropTime;
	}

	/**
	 * cropTime is not printed.
	 */
	@Override
	public String toString() {
		return "RecordFileTask [audioFile=" + audioFile + 
				", endCondition=" + endCondition + "]";
	}

}
