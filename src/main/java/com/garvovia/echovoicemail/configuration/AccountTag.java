package com.garvovia.echovoicemail.configuration;

import java.util.LinkedList;
import java.util.List;

/**
 * Account tag - one SIP account registered with its registrar and answered as the service its
 * type names
 */
public class AccountTag extends BaseSettings {

	/**
	 * Service type - VOICEMAIL, ECHO, AUTOATTENDANT or CONFERENCE
	 */
	private String type;

	/**
	 * Only active accounts are started
	 */
	private boolean active;

	/**
	 * Registrar (and domain of the user)
	 */
	private String server;

	/**
	 * Outbound proxy
	 */
	private String proxy;

	/**
	 * User name, completed to user@server by the configuration
	 */
	private String user;

	/**
	 * Password for digest authentication
	 */
	private String password;

	/**
	 * Description of the account
	 */
	private String description;

	/**
	 * Profiles in the order of the configuration file
	 */
	private List<ProfileTag> profileTags = new LinkedList<ProfileTag>();

	public String getType() {
		// Main compares this with the service names ignoring case.
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isActive() {
		// False unless set, and Main skips inactive accounts.
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Adds profile tag to list of profiles
	 * 
	 * @param profileTag
	 *            profile to add
	 */
	public void addProfileTag(ProfileTag profileTag) {
		// Profiles keep the order in which they are added.
		profileTags.add(profileTag);
	}

	/**
	 * Returns list of profiles
	 * 
	 * @return List<ProfileTag>
	 */
	public List<ProfileTag> getProfileTags() {
		// This is the account's own list, so changes to it change the account.
		return profileTags;
	}

	@Override
	public String toString() {
		// The password is not part of this text.
		return "Account [id=" + this.id + ", type=" + type + ", active=" + active + ", server=" + server
				+ ", proxy=" + proxy + ", user=" + user + ", description=" + description + ", playAudioFile="
				+ playAudioFile + ", playByeAudioFile=" + playByeAudioFile + ", recordDirectory="
				+ recordDirectory + ", keepRecordData=" + keepRecordData + ", profiles=" + profileTags.size() + "]";
	}
}
