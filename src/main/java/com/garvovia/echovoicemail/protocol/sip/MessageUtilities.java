/*
 * Builds JAIN SIP requests, headers and responses from plain strings, and writes and reads SDP
 * bodies. Each instance gets its address, header and message factories from the SipFactory once,
 * in the constructor. createRequest and createRegister both go through createSipUri,
 * createFromHeader, createToHeader and createViaHeaders, then add User-Agent and Allow headers.
 * extractAddress, createSdp and getAllowedMethods are static and need no instance, while
 * getIpAddress and getPort parse SDP text with the SdpFactory.
 */
package com.garvovia.echovoicemail.protocol.sip;

import com.sun.voip.MediaInfo;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AllowHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class MessageUtilities {

	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	/**
	 * Sent as the Allow header of every request and REGISTER built here; being static, it is the
	 * same for all instances.
	 */
	private static String allowedMethods = "ACK, BYE, CANCEL, INVITE";

	/**
	 * @return the allowedMethods
	 */
	public static String getAllowedMethods() {
		return allowedMethods;
	}

	public static String extractAddress(Address address){
		String result = null;		
		if(address.getURI().isSipURI()){
			SipURI sipURI = (SipURI) address.getURI();			
			String host = sipURI.getHost();			
			String user = sipURI.getUser();		
			result = ""+user+"@"+host;
		}else{
			result = null;
		}		
		return result;
	 }
	
	
	public MessageUtilities() throws PeerUnavailableException{		
		// Each factory call can throw PeerUnavailableException when no implementation is found,
		// and the constructor passes that on.
		SipFactory sipFactory = SipFactory.getInstance();
		headerFactory = sipFactory.createHeaderFactory();
		addressFactory = sipFactory.createAddressFactory();
		messageFactory = sipFactory.createMessageFactory();	
	}
	
	public HeaderFactory getHeaderFactory() {
		return headerFactory;
	}
																																																			
	public AddressFactory getAddressFactory(){
	 return addressFactory;
	}
								
	public SipURI createSipUri(String to) throws ParseException{
		SipURI requestURI;
		// zadali sme komu ma call uzivatelovi ?
		
		if (to.indexOf("@") == -1){
				requestURI = addressFactory.createSipURI(null, to);
		}else{
			String toUsername = to.substring(0, to.indexOf("@"));
			// usernames which contain # cant work, so # is escaped as %23
			toUsername = toUsername.replace("#", "%23");
			String toHost = to.substring(to.indexOf("@") + 1);
			requestURI = addressFactory.createSipURI(toUsername, toHost);
		}
		return requestURI;
	}
	
	
	public ToHeader createToHeader(String to, String tag) throws ParseException{
		SipURI requestURI = createSipUri(to);
		Address toAddress = addressFactory.createAddress(requestURI);
		// A null tag leaves the To header untagged, as both request builders in this class pass
		// it.
		ToHeader toHeader = headerFactory.createToHeader(toAddress, tag);
		return toHeader;
	}
	
	public ContactHeader createContactHeader(String from, String transport) throws ParseException{
		SipURI contactURI = createSipUri(from);
		Address address = addressFactory.createAddress(contactURI);
		return headerFactory.createContactHeader(address);
	}
	
	public FromHeader createFromHeader(String from) throws ParseException{
		SipURI fromURI = createSipUri(from);
		Address fromAddress = addressFactory.createAddress(fromURI);
		// Each call draws a new random tag from createTag, so two From headers built for the same
		// address differ.
		FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, createTag());
		return fromHeader;
	}
	
	public List<ViaHeader> createViaHeaders(String ip, int port, String transport) throws ParseException, InvalidArgumentException{
		List <ViaHeader> viaHeaders = new LinkedList<ViaHeader>();		
		// The branch is passed as null, and the list holds exactly this one Via header.
		ViaHeader viaHeader = headerFactory.createViaHeader(ip, port, transport, null);
		viaHeaders.add(viaHeader);
		return viaHeaders;
	}
	
	public Request createRequest(String to, String from, String method, CallIdHeader callID, long cseq, String ip,  int port, String transport, String userAgentName) throws ParseException, InvalidArgumentException
	{
		// The Request-URI and the To header both derive from the to string, so they name the same
		// target.
		SipURI requestURI = createSipUri(to);		
		
		CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, method);
		FromHeader fromHeader = createFromHeader(from);
		ToHeader toHeader = createToHeader(to, null);
		List<ViaHeader> viaHeaders = createViaHeaders(ip, port, transport);	
		// 70 is the usual initial Max-Forwards value for SIP requests.
		MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
		Request request = messageFactory.createRequest(requestURI, method, callID, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
				
		UserAgentHeader uaHeader = createUserAgentHeader(userAgentName);
		request.addHeader(uaHeader);		
		AllowHeader allowHeader = headerFactory.createAllowHeader(allowedMethods);
		request.addHeader(allowHeader);
		return request;
	}
	
	public Request createRegister(String registrar, String to, String from, long cseq, CallIdHeader callId, String userAgentName,
			String ip, int port, String transport, int expires) throws ParseException, InvalidArgumentException{
		// Unlike in createRequest, the Request-URI is the registrar, while To and From carry the
		// addresses being registered.
		SipURI requestURI = createSipUri(registrar);
		
		CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, "REGISTER");
		FromHeader fromHeader = createFromHeader(from);
		ToHeader toHeader = createToHeader(to, null);
		List<ViaHeader> viaHeaders = createViaHeaders(ip, port, transport);	
		MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
		Request register = messageFactory.createRequest(requestURI, "REGISTER", callId, cSeq, fromHeader, toHeader, viaHeaders, maxForwards);
		
		// A REGISTER also gets a Contact built from the from address and an Expires header whose
		// value is in seconds.
		ContactHeader contact = createContactHeader(from, transport);
		register.addHeader(contact);
		ExpiresHeader expiresHeader = headerFactory.createExpiresHeader(expires);
		register.addHeader(expiresHeader);
		UserAgentHeader uaHeader = createUserAgentHeader(userAgentName);
		register.addHeader(uaHeader);
		AllowHeader allowHeader = headerFactory.createAllowHeader(allowedMethods);
		register.addHeader(allowHeader);
		return register;
	}
	
	/**
	 * SDP offer or answer for one audio stream at ip:port, with the media's payload and
	 * telephone-events (101) for DTMF.
	 */
	public static String createSdp(String username, String ip, int port, MediaInfo mediaInfo){
		// The current time in milliseconds fills both the session id and the version of the o=
		// line, so each SDP built gets a fresh value.
		long version = System.currentTimeMillis();
		int payload = mediaInfo.getPayload();
		// Only the part of username before '@' goes into o=. With port 4000 and payload 0, the
		// media line reads m=audio 4000 RTP/AVP 0 101. The t=0 0 line leaves the session
		// unbounded, and fmtp 0-15 offers the sixteen DTMF events.
		return "v=0\r\n"
				+ "o=" + username.split("@")[0] + " " + version + " " + version + " IN IP4 " + ip + "\r\n"
				+ "s=-\r\n"
				+ "c=IN IP4 " + ip + "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio " + port + " RTP/AVP " + payload + " 101\r\n"
				+ "a=rtpmap:" + payload + " " + mediaInfo.getEncoding() + "/" + mediaInfo.getSampleRate() + "\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\n"
				+ "a=fmtp:101 0-15\r\n";
	}
	
	public Response createResponse(int code, Request request) throws ParseException{
		return messageFactory.createResponse(code, request);
	}
	
	
	public String createTag(){		
		String tag = new String();
		// Ten characters, each a lowercase letter or a digit; comparing two independent random
		// draws makes either choice about equally likely.
		for (int i = 0; i < 10; i++){
			if (Math.random() * 10 < Math.random() * 10)
				tag += (char) (Math.random() * 25 + 'a');
			else
				tag += (char) (Math.random() * 10 + '0');
		}		
		return tag;
	}
	
	public UserAgentHeader createUserAgentHeader(String uaName) throws ParseException{
		LinkedList<String> ua = new LinkedList<String>();
		ua.add(uaName);
		// The product list holds only uaName, so the header carries it as a single entry.
		UserAgentHeader uaHeader = headerFactory.createUserAgentHeader(ua);
		return uaHeader;
	}
	
	public AuthorizationHeader createAuthorizationHeader(String schema, String nonce, String realm, String qop, String opaque, String cnonce, String username, URI requestURI) throws ParseException {
		// Fills in the username, realm, nonce and request URI, and the opaque value only when it
		// is non-null.
		AuthorizationHeader authHeader = headerFactory.createAuthorizationHeader(schema);
        authHeader.setUsername(username);
        authHeader.setRealm(realm);
        authHeader.setNonce(nonce);
        authHeader.setURI(requestURI);
        if (opaque != null)
        	authHeader.setOpaque(opaque);
        return authHeader;
	}
	
	/**
	 * Uses the session-level c= line, or without one the c= line of the first media description.
	 */
	public String getIpAddress(String sdp) throws SdpException{
		// Parses the whole SDP text on each call; malformed text raises SdpParseException, a
		// subclass of SdpException.
		SessionDescription sd = SdpFactory.getInstance().createSessionDescription(sdp);		
		Connection conn = sd.getConnection();
		// Without a session-level c= line, the SDP must hold at least one media description for
		// get(0) to succeed.
		if (conn == null)
			conn = ((MediaDescription) sd.getMediaDescriptions(false).get(0)).getConnection();
		return conn.getAddress();
	}
	
	public int getPort(String sdp, String media) throws SdpException{
		SessionDescription sd = SdpFactory.getInstance().createSessionDescription(sdp);
        Vector<MediaDescription> m = sd.getMediaDescriptions(false);      
        // Returns the port of the first m= line whose media type matches, ignoring case. For
        // example, "audio" finds m=audio 4000 and yields 4000; 0 means there was no match.
        for (Iterator<MediaDescription> iterator = m.iterator(); iterator.hasNext();) {
			MediaDescription md = iterator.next();
			if (md.getMedia().getMediaType().equalsIgnoreCase(media)){
				return md.getMedia().getMediaPort();
			}
		}
		return 0;
	}
}
