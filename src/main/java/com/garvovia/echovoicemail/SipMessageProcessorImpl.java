/*
 * Shared base of the SIP services. It owns a SipLayer built with this processor, a Registrator,
 * and two maps keyed by Call.computeKey: callList for live calls and dtmfListeners for calls that
 * want key presses. Subclasses build the call for an INVITE and pass it to initCall, which stores
 * it only once it is initialized. An ACK then starts the call's media, while CANCEL, BYE and
 * start-up failures remove it from the map. start must run before stop and before any REGISTER
 * response, since all of them use the registrator that start creates.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.call.Call;
import com.garvovia.echovoicemail.call.CallStatus;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.utilities.ApplicationLogger;
import com.sun.voip.DtmfListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.TooManyListenersException;

import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionUnavailableException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public abstract class SipMessageProcessorImpl implements ISipMessageProcessor, ICallEndListener{
	
	protected Logger log = ApplicationLogger.getLogger();
	
	protected Configuration configuration;
	
	protected String name;
	
	protected String localIpAddress;
	
	/**
	 * Incremented by initCall for each call it stores.
	 */
	protected int numberOfCalls = 0;
	
	protected SipLayer sipLayer;
	
	protected MessageUtilities messageUtils;
	
	protected Registrator registrator;
	
	/**
	 * Live calls by key. initCall puts them in, and the ACK, BYE, CANCEL and re-INVITE paths look
	 * them up by the key of each incoming request.
	 */
	protected HashMap<String, Call> callList;
	
	/**
	 * Uses the same call key, so an INFO request reaches the listener of its own call.
	 */
	protected HashMap<String, DtmfListener> dtmfListeners;
	
	public SipMessageProcessorImpl(Configuration configuration, String localIp) throws TooManyListenersException, SipException {
		
		this.configuration = configuration;
		this.name = configuration.getValue("name");
		this.localIpAddress = localIp;
		callList = new HashMap<String, Call>();
		dtmfListeners = new HashMap<String, DtmfListener>();
		
		sipLayer = new SipLayer(this.name, configuration.getValue("proxy"), this);
		messageUtils = new MessageUtilities();
	}
	
	public abstract void processInvite(RequestEvent evt, ServerTransaction st);

	public abstract void endCall(String key);

	public abstract void processBye(RequestEvent evt, ServerTransaction st);

	public void start() throws ParseException, InvalidArgumentException, SipException{
		// Created here rather than in the constructor, so processRegisterOK, processUnauthorized
		// and stop depend on start having run.
		registrator = new Registrator(configuration, localIpAddress, sipLayer, messageUtils);
		registrator.start();
	}
	
	public void stop() throws ParseException, InvalidArgumentException, SipException{
		registrator.stop();
		sipLayer.stop();
	}
		
	public void processCancel(RequestEvent evt, ServerTransaction st) {
		
		log.info("Received cancel");
		Request request = evt.getRequest();
		String key = Call.computeKey(request);
		Call call = callList.get(key);
		try {
			call.cancelCall(st, request);
		} catch (SipException e) {
			log.error("Error while processing a CANCEL request", e);
			return;
		} catch (InvalidArgumentException e) {
			log.error("Error while processing a CANCEL request", e);
			return;
		} catch (ParseException e) {
			log.error("Error while processing a CANCEL request", e);
			return;
		} finally {
			// The finally block removes the key even when cancelCall fails, so a cancelled INVITE
			// leaves no entry behind.
			callList.remove(key);
		}
	}
	
	public void processNotify(RequestEvent evt, ServerTransaction st){
	}
	
	public void processInfo(RequestEvent evt, ServerTransaction st) {
		Request request = evt.getRequest();
		log.info(request);		
		ContentTypeHeader cth = (ContentTypeHeader)request.getHeader(ContentTypeHeader.NAME);
			
		if(cth.getContentSubType().equalsIgnoreCase("dtmf-relay")){			
			String body = new String(request.getRawContent());
			int i = body.indexOf("Signal");
			int end = body.indexOf("\r\n", i);
			// The value starts one character after "Signal" (past the '=') and ends at the next
			// CRLF or the end of the body; e.g. "Signal=5\r\n" gives "5". A body without it has none.
			String key = i < 0 ? null : body.substring(i + "Signal".length() + 1, end < 0 ? body.length() : end);
			
			try{
			// Relayed DTMF sends * and # as 10 and 11; e.g. Signal=10 becomes "*". A null key also
			// lands in the catch, since Integer.valueOf(null) throws NumberFormatException.
			if(Integer.valueOf(key) == 10) key = "*";			
			else if(Integer.valueOf(key) == 11) key = "#";
			} catch (NumberFormatException e){
				//the signal is not numeric, pass it on as it is
			}
			if(key != null) notifyDtmfListener(Call.computeKey(request), key);
			Response response = null;
			try {
				response = messageUtils.createResponse(Response.OK, request);				
			} catch (ParseException e) {
				log.error("Error while creating 200 OK response", e);
			}
			log.info(response.toString());
			// An INFO that arrived without a server transaction gets a new one here before the 200
			// OK is sent.
			if(st == null) {
				try {
					st = sipLayer.getSipProvider().getNewServerTransaction(request);
				} catch (TransactionAlreadyExistsException e) {
					log.error("Error while creating new server transaction", e);
				} catch (TransactionUnavailableException e) {
					log.error("Error while creating new server transaction", e);
				}
			}			
			try{			
				st.sendResponse(response);
			} catch(Exception e){
				log.error("Error while sending 200 OK response", e);
			}
			log.info("Response 200 OK was sent.");
		}
	}
	
	public void processAck(RequestEvent evt, ServerTransaction st) {
		
		log.info("received ack\r\n" + evt.getRequest());
		Request request = evt.getRequest();
		String key = Call.computeKey(request);
		Call call = callList.get(key);
		
		// A repeated ACK for a call that is already started is ignored, so its media is started
		// only once.
		if(call.getStatus() == CallStatus.ACK_RECEIVED) {
			return;
		}
		
		call.setState(CallStatus.ACK_RECEIVED);
		try {
			call.start();
		} catch (IOException e) {
			log.error("Error when starting the call", e);
			try {
				call.endCall();
				call.finish();
			} catch (Exception e1) {
				log.error("Error while ending the call", e1);
			} finally {
				// The call is removed whether or not ending it succeeded.
				callList.remove(key);
			} 
		}
	
	}
	
	public void processRegisterOK(ResponseEvent evt){
		registrator.processOKResponse(evt.getResponse());
	}

	public void processUnauthorized(ResponseEvent evt){
		//401 unauthorized
		CSeqHeader cseq = (CSeqHeader)evt.getResponse().getHeader(CSeqHeader.NAME);
		// Only a 401 to a REGISTER is answered; the retry is signed against the request URI of the
		// REGISTER that was challenged.
		if(cseq.getMethod().equals(Request.REGISTER)){
			try {
				registrator.authenticate(evt.getResponse(), 
						evt.getClientTransaction().getRequest().getRequestURI());
				
			} catch (ParseException e) {
				log.error("Error while creating authorized REGISTER request", e);
			} catch (InvalidArgumentException e) {
				log.error("Error while creating authorized REGISTER request", e);
			}
		}
		

	}
	
	public void addDtmfListener(String key, DtmfListener listener){
		dtmfListeners.put(key, listener);
	}
	
	public void removeDtmfListener(String key){
		dtmfListeners.remove(key);
	}
	
	protected void notifyDtmfListener(String key, String dtmf){
		DtmfListener l = dtmfListeners.get(key);
		// DTMF over INFO carries no usable duration, so a fixed 20 is passed on. Only calls that
		// listen for keys get them.
		if(l != null) l.dtmfDetected(dtmf, 20);//fixed duration
	}
	
	protected void initCall(ProfileTag profile, Call call){
		// With a profile the call is accepted, but it is stored only after initialize succeeds;
		// every failure returns without storing. An IOException declines the call, while a
		// ParseException, SipException or InvalidArgumentException finishes it. Without a profile
		// the call is declined and never stored.
		if(profile != null){
			
			try {
				call.initialize();
			} catch (IOException e) {
				log.error("Error while initializing the media manager", e);
				try {
					call.declineCall();
				} catch (Exception e1) {
					log.error("An error while declining the call occurred", e1);
				}
				return;
			} catch (ParseException e) {
				log.error("Error while creating 200 OK after INVITE", e);
				try{
					call.finish();
				} catch (IOException e1) {
					log.error("Error when stopping media manager", e1);
				}
				return;
			} catch (SipException e) {
				log.error("Error while sending 200 OK after INVITE", e);
				try{
					call.finish();
				} catch (IOException e1) {
					log.error("Error when stopping media manager", e1);
				}
				return;
			} catch (InvalidArgumentException e) {
				log.error("Error while creating 200 OK after INVITE", e);
				try{
					call.finish();
				} catch (IOException e1) {
					log.error("Error while stopping media manager", e1);
				}
				return;
			}
			String key = call.getKey();
			log.info("Call will be stored with key " + key);
			// Stored under the call's own key. ACK, BYE and CANCEL find the call only if this key
			// equals Call.computeKey of their requests.
			callList.put(key, call);
			numberOfCalls++;
			
		} else {//decline the call
			try {
				call.declineCall();				
			} catch (ParseException e) {
				log.error("Error while creating 486 Busy Here after INVITE", e);
				return;
			} catch (SipException e) {
				log.error("Error while sending 486 Busy Here after INVITE", e);
				return;
			} catch (InvalidArgumentException e) {
				log.error("Error while creating 486 Busy Here after INVITE", e);
				return;
			}
		}
	}
	
	protected boolean checkForReInvite(ServerTransaction st, Request request) {
		// Returns true only when a stored call with the request's key accepted the re-INVITE;
		// every failure returns false.
		if(callList.containsKey(Call.computeKey(request))){
			Call c = callList.get(Call.computeKey(request));
			try {
				c.processReInvite(st, request);
				return true;
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			} catch (SipException e) {
				e.printStackTrace();
				return false;
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Answers the request with the status code, in its server transaction or a new one.
	 */
	protected void sendResponse(ServerTransaction st, Request request, int code) {
		try {
			// A request without a server transaction gets a new one here so that it can be
			// answered.
			if(st == null) {
				st = sipLayer.getSipProvider().getNewServerTransaction(request);
			}
			st.sendResponse(messageUtils.createResponse(code, request));
		} catch (Exception e) {
			log.error("Error while sending the response " + code, e);
		}
	}

	protected void removeCallFromList(Call call) {
		callList.remove(call.getKey());
		log.info("in the list are " + callList.size() + " calls");
	}
}
