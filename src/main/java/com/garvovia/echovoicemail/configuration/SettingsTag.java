/*
 * Configuration holder that adds a path, a lameDestination and an ordered list of AccountTag
 * entries to the fields inherited from BaseSettings; the list starts empty and grows only through
 * addAccountTag.
 */
package com.garvovia.echovoicemail.configuration;

import java.util.LinkedList;
import java.util.List;

public class SettingsTag extends BaseSettings{
	
	private String path;
	private String lameDestination;
	private List<AccountTag> accountTags = new LinkedList<AccountTag>();
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getLameDestination() {
		return lameDestination;
	}
	public void setLameDestination(String lameDestination) {
		this.lameDestination = lameDestination;
	}
	public void addAccountTag(AccountTag accountTag){
		accountTags.add(accountTag);
	}
	/**
	 * Returns the internal list itself, so changes a caller makes to it show up in these settings.
	 */
	public List<AccountTag> getAccountTags(){
		return accountTags;
	}
	@Override
	public String toString() {
		// The account tags are left out of this text; playAudioFile and the fields after it come
		// from BaseSettings.
		return "Settings [path=" + path
				+ ", lameDestination=" + lameDestination + ", playAudioFile="
				+ playAudioFile + ", playByeAudioFile=" + playByeAudioFile
				+ ", recordDirectory=" + recordDirectory + ", keepRecordData="
				+ keepRecordData + "]";
	}	
}
