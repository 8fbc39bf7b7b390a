/*
 * Answers SIP calls as a voicemail box. Each new INVITE becomes a VoiceMailCall, which receives
 * the lamedestination setting and an audio file to play, and initCall stores or declines it. When
 * the call ends by BYE or by endCall, finishCall stops it. If a file was recorded, finishCall
 * passes it with the call's parties, start time and recorded length to WavFileProcessor; file and
 * mail errors are only logged. Either way, the call is then removed from callList.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.call.VoiceMailCall;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.utilities.WavFileProcessor;

import java.io.IOException;
import java.text.ParseException;
import java.util.TooManyListenersException;

import javax.mail.MessagingException;
import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class VoiceMailService extends SipMessageProcessorImpl{
	
	public VoiceMailService(Configuration configuration, String localIp)
			throws TooManyListenersException, SipException {
		super(configuration, localIp);
	}

	@Override
	public void processInvite(RequestEvent evt, ServerTransaction st) {
		
		Request request = evt.getRequest();
		
		log.info("received an INVITE\r\n" + request);
		
		// A failed re-INVITE falls through and is handled as a new call.
		if(checkForReInvite(st, request)){
			return;
		}
		
		//check if we are allowed to accept this call
		ProfileTag profile = configuration.getProfile(request);
		Call call = null;
		String username = configuration.getValue("username");
		try {
			call = new VoiceMailCall(profile, sipLayer, messageUtils, st, request, localIpAddress, username, this, configuration.getValue("lamedestination"));
		} catch (SipException e) {
			log.error("Error while creating server transaction for INVITE request", e);
			return;
		} catch (SdpException e) {
			log.error("Error while parsing the SDP body", e);
			// An SDP that cannot be read is answered with 488 and no call is stored.
			sendResponse(st, request, Response.NOT_ACCEPTABLE_HERE);
			return;
		}
		
		// The account's audio file is used first, and the general settings' file only when the
		// account sets none.
		String defaultAudio = configuration.getAccountTag().getPlayAudioFile();
		if(defaultAudio == null){
			defaultAudio = configuration.getSettingsTag().getPlayAudioFile();
		}
		
		((VoiceMailCall)call).setDefaultAudioFile(defaultAudio); 
		
		initCall(profile, call);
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
		// The state is set before endCall runs, and the finally below still processes the
		// recording and removes the call after any failed BYE answer.
		call.setState(CallStatus.BYE_RECEIVED);
		try {
			call.endCall(st, request);
		} catch (SipException e) {
			log.error("Error while processing BYE request", e);
			return;
		} catch (InvalidArgumentException e) {
			log.error("Error while processing BYE request", e);
			return;
		} catch (ParseException e) {
			log.error("Error while processing BYE request", e);
			return;
		} finally {
			finishCall(call);
		}
		
	}

	@Override
	public void endCall(String key) {
		Call call = callList.get(key);
		// The finally block runs before each return, so the recording is processed and the call
		// removed even when sending BYE fails.
		try {
			call.endCall();
		} catch (InvalidArgumentException e) {
			log.error("Error while sending BYE request", e);
			return;
		} catch (SipException e) {
			log.error("Error while sending BYE request", e);
			return;
		} catch (ParseException e) {
			log.error("Error while sending BYE request", e);
			return;
		} finally {
			finishCall(call);
		}
		
	}
	
	private void finishCall(Call call){
		// The recording is processed only when finish succeeds. An IOException from finish or from
		// processing skips the rest, but the finally block still removes the call.
		try {
			call.finish();
			String inputFile = call.getRecordedFile();	
			if(inputFile != null) {
				log.info("input file name " + inputFile);
				ProfileTag profile = call.getProfile();			
				// The total record time comes from the VoiceMailCall, so this cast needs every
				// call stored by this service to be one, which processInvite ensures for the calls
				// it creates.
				WavFileProcessor fileProc = new WavFileProcessor(configuration, profile, call.getTo(), call.getFrom(),
						inputFile, 
						call.getStartTime(), 
						((VoiceMailCall)call).getTotalRecordTime());
				fileProc.processFile();			
				log.info("file successfuly processed");
			}
		} catch (IOException e) {
			log.error("Error while processing recorded file", e);
			return;
		} catch (MessagingException e) {
			log.error("Error while sending the email", e);
			return;
		} finally {
			removeCallFromList(call);
		}
	}

}
