/*
 * Keeps the service registered with a SIP registrar. start sends a first REGISTER and schedules a
 * timer task that re-registers at 90 percent of the current period, rescheduling itself after each
 * run. processOKResponse adopts the expiry the registrar grants. authenticate answers a 401
 * challenge with a REGISTER carrying an MD5 authorization response, until the attempts run out and
 * the state becomes failed. Every REGISTER shares one Call-ID and a rising CSeq, and stop cancels
 * the timer before sending a REGISTER with expiry 0.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.utilities.ApplicationLogger;

import gov.nist.javax.sip.header.WWWAuthenticate;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public class Registrator {

	private Logger log = ApplicationLogger.getLogger();
	
	/**
	 * Counted from the 1 that register sets, so a fresh REGISTER gets two authenticated retries
	 * before failing.
	 */
	private static final int MAX_REGISTER_ATTEMPTS = 3;
	
	/**
	 * Values of state: start and the timer task set IN_PROGRESS, a 200 OK sets OK, and running out
	 * of authentication attempts sets FAILED.
	 */
	public static final int REGISTRATION_IN_PROGRESS = 10;
	public static final int REGISTRATION_OK = 0;
	public static final int REGISTRATION_FAILED = 20;
	
	private String localIpAddress;

	private String registrar;

	private String username;

	private String password;

	/**
	 * Created once in the constructor and reused by every REGISTER, including retries and the
	 * deregistration.
	 */
	private CallIdHeader registerCallId;
	
	private AuthUtilities auth;
	
	private int registrationAttempts;
	
	private int registrationPeriod = Configuration.DEFAULT_REGISTRATION_PERIOD;
	
	/**
	 * Incremented before each REGISTER is built, so each request carries a higher CSeq than the
	 * one before.
	 */
	private long registerCseq;
	
	private Timer registrationTimer;
	
	private SipLayer sipLayer;
	
	private MessageUtilities messageUtils;
	
	private String name;
		
	private int state;
	
	public Registrator(Configuration configuration, String localIP, SipLayer sipLayer, MessageUtilities messageUtils){
		
		this.localIpAddress = localIP;
		this.sipLayer = sipLayer;
		this.messageUtils = messageUtils;
		this.registrar = configuration.getValue("registrar");
		this.username = configuration.getValue("username");
		this.password = configuration.getValue("password");
		this.name = configuration.getValue("name");
		this.registrationPeriod = Configuration.DEFAULT_REGISTRATION_PERIOD; //initial registration period, updated after 200 OK 
		SipProvider sipProvider = sipLayer.getSipProvider();
		registerCallId = sipProvider.getNewCallId();
		// Random start in 0..9999, with a zero draw moved to 1, so the first REGISTER carries
		// between 2 and 10000.
		int cs = (int) (Math.random() * 10000);
		if(cs == 0) cs = 1;
		this.registerCseq = cs;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		// A cancelled Timer cannot take new tasks, so a failed registration ends the periodic
		// re-registration for good.
		if(state == REGISTRATION_FAILED){
			// start() creates the timer before the first REGISTER is sent.
			registrationTimer.cancel();
		}
	}
	
	public void processOKResponse(Response response){
		
		// The period comes from the Expires header, or else from the Contact's expires parameter.
		// An unset parameter reads -1 and keeps the current period. The new value only takes
		// effect when the timer task next reschedules itself.
		ExpiresHeader expHeader = (ExpiresHeader)response.getHeader(ExpiresHeader.NAME);
		int newExpires;
		if(expHeader != null){
			newExpires = expHeader.getExpires();
		} else {
			ContactHeader contHeader = (ContactHeader)response.getHeader(ContactHeader.NAME);
			newExpires = contHeader.getExpires();
			if(newExpires == -1)
				newExpires = registrationPeriod;
		}		
		
		registrationPeriod = newExpires;
		state = REGISTRATION_OK;
	}
	
	public void start() throws ParseException, InvalidArgumentException, SipException {
		
		// set before the REGISTER is sent, as its answer may come at once
		state = REGISTRATION_IN_PROGRESS;
		registrationTimer = new Timer();
		register();
		// registrationPeriod is in seconds, and multiplying by 900 gives milliseconds at 90
		// percent of it; e.g. 3600 s schedules after 3,240,000 ms, 54 minutes.
		registrationTimer.schedule(new RegistrationTimerTask(), registrationPeriod * 900);
	}

	public void authenticate(Response response, URI requestURI) throws ParseException, InvalidArgumentException{
		
		log.info("register attempts: " + registrationAttempts);
		// Post-increment compares the old count; after register sets 1, the checks see 1 and 2 and
		// pass, and the third 401 sees 3 and fails.
		if(registrationAttempts++ < MAX_REGISTER_ATTEMPTS){
			
			CSeqHeader cseq = (CSeqHeader)response.getHeader(CSeqHeader.NAME);
			int newExpires = registrationPeriod; 
			ExpiresHeader expHeader = (ExpiresHeader)response.getHeader(ExpiresHeader.NAME);
			// An Expires of 0 in the challenge is carried into the retry; any other value keeps
			// the current period.
			if(expHeader != null){
				if(expHeader.getExpires() == 0){
					newExpires = 0;
				}
			}
			//re-send register
			Request register = messageUtils.createRegister(registrar, this.username, this.username, 
					++registerCseq, registerCallId, this.name, this.localIpAddress, 
					sipLayer.getListeningPort(), "UDP", newExpires);
			ContactHeader ch = messageUtils.createContactHeader(this.username, "UDP");
			register.setHeader(ch);
			WWWAuthenticate wwwAuth = (WWWAuthenticate) response.getHeader(WWWAuthenticate.NAME);
			String schema = wwwAuth.getScheme();
			String nonce = wwwAuth.getNonce();
			String realm = wwwAuth.getRealm();
			String qop = wwwAuth.getQop();
			String opaque = wwwAuth.getOpaque();
			String cnonce = wwwAuth.getCNonce();
			String username = this.username;
			username = username.substring(0, username.indexOf("@"));
		
			AuthorizationHeader authHeader = null;
			try {
				authHeader = messageUtils.createAuthorizationHeader(schema, nonce, 
						realm, qop, opaque, cnonce, username, requestURI);
				// The digest covers the URI of the challenged REGISTER and the method from the
				// response's CSeq, which processUnauthorized has checked is REGISTER.
				auth.initialize(realm, username, this.password, requestURI.toString(), nonce, cseq.getMethod(), "MD5");
				String resp = auth.generateResponse();
				authHeader.setResponse(resp);
				register.addHeader(authHeader);
				sipLayer.sendRequest(register);
			} catch (ParseException e) {
				log.error("Error while creating REGISTER message", e);
			} catch (SipException e) {
				log.error("Error while sending REGISTER message", e);
			}
			
			
		} else {
			log.error("registration failed");
			setState(Registrator.REGISTRATION_FAILED);
		}
	}
	
	public void stop() throws ParseException, InvalidArgumentException, SipException{
		// Cancelling first means no scheduled re-registration follows the deregistration; stop
		// needs start to have created the timer.
		registrationTimer.cancel();
		registrationTimer = null;
		deregister();
	}
	
	private void register() throws ParseException, InvalidArgumentException, SipException{
		// Each new REGISTER resets the count, so a later 401 to it gets the full set of retries.
		registrationAttempts = 1;
		auth = AuthUtilities.getInstance();
		Request register = messageUtils.createRegister(registrar, this.username, this.username, 
				++registerCseq, registerCallId, this.name, this.localIpAddress, 
				sipLayer.getListeningPort(), "UDP", this.registrationPeriod);
		log.info(register);
		sipLayer.sendRequest(register);
	}
	
	private void deregister() throws ParseException, InvalidArgumentException, SipException{
		registrationAttempts = 1;
		auth = AuthUtilities.getInstance();
		Request register = messageUtils.createRegister(registrar, this.username, this.username, 
				++registerCseq, registerCallId, this.name, this.localIpAddress, 
				sipLayer.getListeningPort(), "UDP", 0);
		log.info(register);
		sipLayer.sendRequest(register);
	}
	
	class RegistrationTimerTask extends TimerTask{
		
		@Override
		public void run(){
			// The task reschedules itself on the same Timer even when register throws, so one task
			// is pending at a time. Each delay uses registrationPeriod as it stands, which a 200
			// OK may have changed.
			state = REGISTRATION_IN_PROGRESS;
			try {
				register();
			} catch (ParseException e) {
				log.error("Error while creating REGISTER request", e);
			} catch (InvalidArgumentException e) {
				log.error("Error while creating REGISTER request", e);
			} catch (SipException e) {
				log.error("Error while sending REGISTER request", e);
			}
			registrationTimer.schedule(new RegistrationTimerTask(), new Date(System.currentTimeMillis() + 
					registrationPeriod * 900));
		}
	}

}
