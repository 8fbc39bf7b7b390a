/*
 * Thread that, when run, stops each non-null processor it was given, in order, printing any error
 * and going on with the next.
 */
package com.garvovia.echovoicemail;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;

public class ShutdownHook extends Thread {

	private List<SipMessageProcessorImpl> processesToStop;
	
	public ShutdownHook(SipMessageProcessorImpl ...processesToStop){
		this.processesToStop = new LinkedList<SipMessageProcessorImpl>();
		for(SipMessageProcessorImpl proc : processesToStop){
			// Null arguments are dropped here, so run needs no null check.
			if(proc != null){
				this.processesToStop.add(proc);
			}
		}
	}
	
	@Override
	public void run() {
		System.out.println("shutdown thread is running");
		for(SipMessageProcessorImpl proc : processesToStop){
			try {
				proc.stop();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			} catch (SipException e) {
				e.printStackTrace();
			}
		}
	}

}
