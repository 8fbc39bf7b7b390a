/*
 * Holds the audio file names and recording options shared by tag classes that extend it, such as
 * ConferenceTag, each exposed through a plain getter and setter pair.
 */
package com.garvovia.echovoicemail.configuration;

public class BaseSettings extends BaseTag {

	/**
	 * Fields are protected so subclasses can read them directly; the strings stay null and
	 * keepRecordData stays false until a setter runs.
	 */
	protected String playAudioFile;
	protected String playByeAudioFile;
	protected String playMiddleAudioFile;
	protected boolean keepRecordData;
	protected String recordDirectory;

	public String getPlayAudioFile() {
		return playAudioFile;
	}

	public void setPlayAudioFile(String playAudioFile) {
		this.playAudioFile = playAudioFile;
	}

	public String getPlayByeAudioFile() {
		return playByeAudioFile;
	}

	public void setPlayByeAudioFile(String playByeAudioFile) {
		this.playByeAudioFile = playByeAudioFile;
	}

	public String getPlayMiddleAudioFile() {
		return playMiddleAudioFile;
	}

	public void setPlayMiddleAudioFile(String playMiddleAudioFile) {
		this.playMiddleAudioFile = playMiddleAudioFile;
	}

	public boolean isKeepRecordData() {
		return keepRecordData;
	}

	public void setKeepRecordData(boolean keepRecordData) {
		this.keepRecordData = keepRecordData;
	}

	public String getRecordDirectory() {
		return recordDirectory;
	}

	public void setRecordDirectory(String recordDirectory) {
		this.recordDirectory = recordDirectory;
	}

}
