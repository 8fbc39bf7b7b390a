package com.garvovia.echovoicemail.configuration;

/**
 * Base of the configuration tags that carry an id
 */
public class BaseTag {

	/**
	 * Id of the tag
	 */
	protected String id;

	/**
	 * Returns id of the tag
	 * 
	 * @return String id
	 */
	public String getId() {
		// Null until setId is called.
		return id;
	}

	/**
	 * Sets id of the tag
	 * 
	 * @param id
	 *            id
	 */
	public void setId(String id) {
		this.id = id;
	}
}
