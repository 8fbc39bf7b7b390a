package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.AutoAttendantCall;
import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;

import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

/**
 * SIP call handler that runs the auto attendant of the profile in an AutoAttendantCall; DTMF sent
 * as SIP INFO reaches the call through its DTMF listener. Calls end as in the EchoService.
 */
public class AutoAttendantService extends EchoService {

	public AutoAttendantService(Configuration configuration, String localIp)
			throws TooManyListenersException, SipException {
		super(configuration, localIp);
	}

	@Override
	protected Call createCall(ProfileTag profile, ServerTransaction st, Request request, String username)
			throws SipException, SdpException {
		// Besides the arguments every call gets, this call also gets the account's
		// "lamedestination" and "path" settings.
		return new AutoAttendantCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this,
				configuration.getValue("lamedestination"), configuration.getValue("path"));
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st) {
		// The parent answers the INVITE first. The DTMF listener can only be added once the call
		// is in the list.
		super.processInvite(evt, st);
		// only an accepted call is in the list
		Call call = callList.get(Call.computeKey(evt.getRequest()));
		if (call != null) {
			addDtmfListener(call.getKey(), (AutoAttendantCall) call);
		}
	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction st) {
		// a BYE of no call in the list is the transfer target hanging up, which the SipLayer gave
		// to the call's CallTransferer
		if (callList.containsKey(Call.computeKey(evt.getRequest()))) {
			super.processBye(evt, st);
		}
	}

	@Override
	public void processNotify(RequestEvent evt, ServerTransaction st) {
		// The cast holds because createCall only ever makes AutoAttendantCall instances.
		AutoAttendantCall call = (AutoAttendantCall) callList.get(Call.computeKey(evt.getRequest()));
		try {
			call.processNotify(evt.getRequest(), st);
		} catch (Exception e) {
			log.error("Error while processing a NOTIFY request", e);
		}
	}

	@Override
	protected void removeCallFromList(Call call) {
		// The listener is dropped before the call leaves the list, so no DTMF is routed to a call
		// that is gone.
		removeDtmfListener(call.getKey());
		super.removeCallFromList(call);
	}
}
