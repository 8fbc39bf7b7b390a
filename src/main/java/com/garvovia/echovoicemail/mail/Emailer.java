/*
 * Builds and sends one notification mail per sendEmail call. The sender, recipient, subject, body
 * and attachment name come from a SendMailTag, with placeholders filled in by
 * Configuration.replaceVariablesInText, and the recorded file is attached. The constructor sets up
 * a JavaMail session for the tag's server once, and every send reuses it. Display names in From
 * and To pass through encodeAddress so that non-ASCII names survive in the headers.
 */
package com.garvovia.echovoicemail.mail;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.SendMailTag;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class Emailer {
	private SendMailTag settings;
	/**
	 * Created once in initialize and kept for the object's life; sendEmail depends on it being
	 * set.
	 */
	private  Session mailSession;

	public Emailer(SendMailTag settings) {
		this.settings = settings;		
		initialize();		
	}

	/**
	 * Each Emailer has a session of its own, with the host of its settings.
	 */
	private void initialize() {
		Properties props = new Properties();

		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.host", settings.getServer());
		// No Authenticator is given, so the session carries no credentials of its own.
		mailSession = Session.getInstance(props, null);
	}

	public void sendEmail(String recipient, String caller, Date sent, String file, float recordLength) 
			throws MessagingException, UnsupportedEncodingException {
		// A new transport is opened and closed on every call, also when sending throws.
		Transport transport = mailSession.getTransport();
		MimeMessage message = new MimeMessage(mailSession);
		
		String from = settings.getFrom();
		// Addresses get only recipient and caller substituted; the date and record length go in as
		// null and 0, unlike for the subject, body and attachment name.
		from = Configuration.replaceVariablesInText(from, recipient, caller, null, null, null, 0, null);
		message.setHeader("From", encodeAddress(from));
		
		String toString = settings.getTo();
		toString = Configuration.replaceVariablesInText(toString, recipient, caller, null, null, null, 0, null);
		message.setHeader("To", encodeAddress(toString));

		
		message.setSentDate(sent); 
		
		String subject = settings.getSubject();
		subject = Configuration.replaceVariablesInText(subject, recipient, caller, null, null, sent, recordLength, null);
		message.setSubject(subject, "UTF-8");

		MimeBodyPart textPart = new MimeBodyPart();
		
		String body = settings.getBody();
		body = Configuration.replaceVariablesInText(body, recipient, caller, null, null, sent, recordLength, null);
		// isHtml picks the MIME type of the body part; both variants declare UTF-8 so that
		// accented text is kept.
		if(settings.isHtml()) {	       
			textPart.setContent(body, "text/html; charset=UTF-8"); 
		} else {	     
			textPart.setContent(body, "text/plain; charset=UTF-8");
		}
		
		MimeBodyPart attachFilePart = new MimeBodyPart();
		
		FileDataSource fds = new FileDataSource(file);
		attachFilePart.setDataHandler(new DataHandler(fds));
		attachFilePart.setFileName(Configuration.replaceVariablesInText(settings.getAttachmentName(), 
				recipient, caller, null, null, sent, recordLength, null));
		//attach files part		
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(textPart);//add text part
		mp.addBodyPart(attachFilePart);//add attachments part
		message.setContent(mp);

		// setRecipient rewrites the To header set above, and sendMessage then delivers to the
		// addresses read back from that header.
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(encodeAddress(toString)));

		transport.connect();
		try {
			transport.sendMessage(message,message.getRecipients(Message.RecipientType.TO));
		} finally {
			transport.close();
		}
	}
	
	private static String encodeAddress(String address) 
			throws UnsupportedEncodingException {
		String result;
		int index = address.indexOf("<");
		
		if(index == -1) {
			result = address;
		} else if(index == 0) {
			result = address.substring(address.indexOf("<"), address.length());
		} else {
			// The display name is what stands before '<', without the space between them.
			String displayName = address.substring(0, address.indexOf("<")).trim();
			String mimeEncoded = MimeUtility.encodeText(displayName, "UTF-8", null);
			result = mimeEncoded + " " + address.substring(address.indexOf("<"), address.length());
		}
		
		return result;
	}	
	
	/**
	 * Standalone check that prints one accented sample text after substitution with the current
	 * date.
	 */
	public static void main(String[] args) {
		String from = "user@mail.example";
		String text = "Příliš žluťoučký kůň úpěl ďábelské ódy %time EEE, d MMM yyyy HH:mm:ss %"; 
		Date date = new Date();
		System.out.println(Configuration.replaceVariablesInText(text, from, from, null, null, date, 0, null));
	}
}
