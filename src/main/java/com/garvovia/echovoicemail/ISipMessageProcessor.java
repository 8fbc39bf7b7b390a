/*
 * Handlers a SIP processor supplies: one per request method received in a server transaction, plus
 * two for responses to its own REGISTER, a 200 OK and a 401.
 */
package com.garvovia.echovoicemail;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;

public interface ISipMessageProcessor {

	void processInvite(RequestEvent evt, ServerTransaction st);
	void processAck(RequestEvent evt, ServerTransaction st);
	void processBye(RequestEvent evt, ServerTransaction st);
	void processCancel(RequestEvent evt, ServerTransaction st);
	void processNotify(RequestEvent evt, ServerTransaction st);
	void processInfo(RequestEvent evt, ServerTransaction st);
	void processRegisterOK(ResponseEvent evt);
	void processUnauthorized(ResponseEvent evt);
}
