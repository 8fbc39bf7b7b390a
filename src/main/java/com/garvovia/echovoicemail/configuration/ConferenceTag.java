/*
 * Adds conference values to the inherited audio and recording settings: a store, an endDtmf
 * string, ok and error audio files, and a user limit.
 */
package com.garvovia.echovoicemail.configuration;

public class ConferenceTag extends BaseSettings {
	private String store;
	private String endDtmf;
	private String okAudioFile;
	private String errorAudioFile;
	/**
	 * Defaults to 0 when never set, and the setter accepts any int, including negatives.
	 */
	private int maximumUsers;
	
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public String getEndDtmf() {
		return endDtmf;
	}
	public void setEndDtmf(String endDtmf) {
		this.endDtmf = endDtmf;
	}
	public String getOkAudioFile() {
		return okAudioFile;
	}
	public void setOkAudioFile(String okAudioFile) {
		this.okAudioFile = okAudioFile;
	}
	public String getErrorAudioFile() {
		return errorAudioFile;
	}
	public void setErrorAudioFile(String errorAudioFile) {
		this.errorAudioFile = errorAudioFile;
	}
	public int getMaximumUsers() {
		return maximumUsers;
	}
	public void setMaximumUsers(int maximumUsers) {
		this.maximumUsers = maximumUsers;
	}
	
}
