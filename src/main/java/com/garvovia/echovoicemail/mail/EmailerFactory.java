/*
 * Caches one Emailer per SendMailTag in a static HashMap, so repeated calls with an equal tag
 * reuse the same Emailer and its mail session; equality follows SendMailTag's equals and hashCode.
 */
package com.garvovia.echovoicemail.mail;

import com.garvovia.echovoicemail.configuration.SendMailTag;

import java.util.HashMap;
import java.util.Map;

public class EmailerFactory {
	
	private static Map <SendMailTag, Emailer> emailers = new HashMap<SendMailTag, Emailer>(); 
	
	public static Emailer getEmailer(SendMailTag settings) {
		if(emailers.containsKey(settings)) {
			return emailers.get(settings);
		} else {
			Emailer em = new Emailer(settings);
			emailers.put(settings, em);
			return em;
		}
		
	}
}
