/*
 * Answers SIP calls of the echo kind on top of the shared processor. An INVITE whose key matches a
 * stored call is passed on as a re-INVITE. Any other INVITE becomes a new call, built by
 * createCall and handed to initCall, which stores it or declines it. The call then ends either by
 * a BYE from the far end or by endCall, and both paths run finishCall. finishCall stops the call,
 * deletes its recording unless the account keeps record data, and removes it from callList.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.call.EchoCall;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.utilities.FileUtilities;

import java.io.IOException;
import java.text.ParseException;
import java.util.TooManyListenersException;

import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class EchoService extends SipMessageProcessorImpl{
	
		
	public EchoService(Configuration configuration, String localIp)
			throws TooManyListenersException, SipException {
		super(configuration, localIp);
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st) {
		
		Request request = evt.getRequest();
		
		log.info("received an INVITE\r\n" + request);
		
		// When processing the re-INVITE fails, checkForReInvite returns false and the same request
		// is then handled as a new call.
		if(checkForReInvite(st, request)){
			return;
		}
		
		//check if we are allowed to accept this call
		ProfileTag profile = configuration.getProfile(request);
		Call call = null;
		String username = configuration.getValue("username");
		try {
			// If the constructor throws, nothing is added to callList; an SDP that cannot be read
			// is answered with 488 Not Acceptable Here.
			call = createCall(profile, st, request, username);
		} catch (SipException e) {
			log.error("Error while creating server transaction for INVITE request", e);
			return;
		} catch (SdpException e) {
			log.error("Error while parsing the SDP body", e);
			sendResponse(st, request, Response.NOT_ACCEPTABLE_HERE);
			return;
		}
		
		initCall(profile, call);
	}

	/**
	 * Creates the call that answers an INVITE; the other services that end their calls as this one
	 * does create their own kind of call.
	 */
	protected Call createCall(ProfileTag profile, ServerTransaction st, Request request, String username)
			throws SipException, SdpException {
		return new EchoCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this);
	}

	@Override
	public void processBye(RequestEvent evt, ServerTransaction st) {
		Request request = evt.getRequest();
		log.info("BYE received");
		String key = Call.computeKey(request);
		Call call = callList.get(key);
		// A BYE of a call that has ended already finds no call
		if(call == null) {
			sendResponse(st, request, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
			return;
		}
		call.setState(CallStatus.BYE_RECEIVED);
		try {
			call.endCall(st, request);
		} catch (SipException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Each exception above is only printed, so this also runs after a failed BYE answer and
		// still stops and removes the call.
		finishCall(call);
		
	}

	@Override
	public void endCall(String key) {
		// The finally block runs before each return, so finishCall removes the call even when
		// sending its end fails.
		Call call = callList.get(key);
		try {
			call.endCall();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
			return;
		} catch (SipException e) {
			e.printStackTrace();
			return;
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		} finally {
			finishCall(call);
		}
		
	}
	
	private void finishCall(Call call){
		// A failing finish returns from the catch, but the finally still deletes the recording and
		// removes the call, so cleanup never depends on the media manager stopping.
		try {
			call.finish();
		} catch (IOException e) {
			log.error("Error while stopping media manager", e);
			return;
		} finally {
			String file = call.getRecordedFile();	
			log.info("recorded file " + file);
			// The stored name is relative to the profile's record directory; e.g. directory /rec
			// and file a.wav delete /rec/a.wav.
			if(file != null && !configuration.getAccountTag().isKeepRecordData()) {
				FileUtilities.deleteFile(call.getProfile().getRecordDirectory() + "/" +
						file);				
			}
			removeCallFromList(call);
		}
	}

}
