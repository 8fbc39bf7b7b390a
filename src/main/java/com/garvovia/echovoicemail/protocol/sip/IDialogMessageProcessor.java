package com.garvovia.echovoicemail.protocol.sip;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;

/**
 * Receives the responses and the BYE of dialogs that the application opened itself, such as the
 * INVITE of a call transfer. SipLayer passes each event to every registered processor, so each
 * one checks that the event belongs to its own dialog.
 */
public interface IDialogMessageProcessor {

	/**
	 * Each method must first check that the event belongs to its own dialog.
	 */
	void processRinging(ResponseEvent evt);
	void processSessionProgress(ResponseEvent evt);
	void processInviteOK(ResponseEvent evt);
	void processRedirection(ResponseEvent evt);
	void processClientError(ResponseEvent evt);
	/**
	 * A BYE of such a dialog comes here rather than to the service's processBye.
	 */
	void processBye(RequestEvent evt, ServerTransaction st);
	void processByeOK(ResponseEvent evt);
	void processError(ResponseEvent evt);
}
