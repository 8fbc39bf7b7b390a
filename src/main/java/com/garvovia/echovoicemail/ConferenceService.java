/*
 * Reuses EchoService for all SIP handling and overrides only createCall, so the one difference is
 * the object built for each accepted call: a ConferenceCall given the same profile, SIP layer,
 * transaction and request.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.ConferenceCall;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;

import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

/**
 * SIP call handler that answers accepted INVITEs with a ConferenceCall; calls end as in the
 * EchoService.
 */
public class ConferenceService extends EchoService {

	public ConferenceService(Configuration configuration, String localIp)
			throws TooManyListenersException, SipException {
		super(configuration, localIp);
	}

	@Override
	protected Call createCall(ProfileTag profile, ServerTransaction st, Request request, String username)
			throws SipException, SdpException {
		// This service is handed in as the call's ICallEndListener.
		return new ConferenceCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this);
	}
}
