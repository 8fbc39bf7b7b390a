package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.utilities.FileUtilities;

/**
 * Computes the RFC 2617 digest response of an Authorization header:
 * MD5(MD5(user:realm:password):nonce:MD5(method:uri)) in lowercase hex.
 */
public class AuthUtilities {

	private String realm;
	private String username;
	private String password;
	private String uri;
	private String nonce;
	private String method;

	/**
	 * Each caller gets its own instance, so registrations of several accounts don't mix.
	 */
	public static AuthUtilities getInstance() {
		return new AuthUtilities();
	}

	/**
	 * Only the MD5 algorithm is supported.
	 */
	public void initialize(String realm, String username, String password, String uri, String nonce,
			String method, String algorithm) {
		this.realm = realm;
		this.username = username;
		this.password = password;
		this.uri = uri;
		this.nonce = nonce;
		this.method = method;
	}

	/**
	 * initialize must run first. A field still null is hashed as the text "null".
	 */
	public String generateResponse() {
		String ha1 = FileUtilities.getMD5Hash(username + ":" + realm + ":" + password);
		// No qop, cnonce or nonce count is mixed in, so the response has only the plain user,
		// nonce and request parts.
		String ha2 = FileUtilities.getMD5Hash(method + ":" + uri);
		return FileUtilities.getMD5Hash(ha1 + ":" + nonce + ":" + ha2);
	}
}
