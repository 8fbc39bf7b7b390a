package com.garvovia.echovoicemail.configuration;

/**
 * Send mail tag - how the recording of a call is mailed; the texts may hold variables
 */
public class SendMailTag {

	/**
	 * SMTP server
	 */
	private String server;

	/**
	 * From address
	 */
	private String from;

	/**
	 * To address
	 */
	private String to;

	/**
	 * Subject of the mail
	 */
	private String subject;

	/**
	 * Body of the mail
	 */
	private String body;

	/**
	 * True when the body is html
	 */
	private boolean html;

	/**
	 * File name of the attached recording
	 */
	private String attachmentName;

	/**
	 * Every text field stays null until its setter is called. Nothing here checks the server or
	 * the addresses.
	 */
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isHtml() {
		// False unless set.
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	@Override
	public String toString() {
		// The body is printed in full, so long bodies make long log lines.
		return "SendMail [server=" + server + ", from=" + from + ", to=" + to + ", subject=" + subject
				+ ", body=" + body + ", html=" + html + ", attachmentName=" + attachmentName + "]";
	}
}
