/*
 * Stand-in for the SIP registrar the accounts register with (not part of the program): it listens
 * on 127.0.0.1:5060 (the proxy of the example settings), challenges each REGISTER with a digest
 * 401, answers a correct Authorization (the account's user and password from the settings file)
 * with 200 OK and the Expires asked for, and refuses a wrong one with 403. Other requests are
 * ignored: it routes no calls.
 *
 * java -cp target/echo-voicemail-service.jar stubs.Registrar settings.xml
 */
package stubs;

import com.garvovia.echovoicemail.configuration.AccountTag;
import com.garvovia.echovoicemail.utilities.SettingsParser;
import com.garvovia.utilities.ApplicationLogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Answers each REGISTER with a digest challenge, then with 200 OK or 403, checking the reply
 * against a user-to-password map read from the settings file. Unlike a full SIP registrar, it
 * stores no binding of contact to user, so nothing later learns where a user registered.
 */
public class Registrar implements SipListener {

	private static final String REALM = "echo-voicemail";

	private Map<String, String> passwords = new HashMap<String, String>();
	private Set<String> nonces = new HashSet<String>();
	private SipProvider provider;
	private MessageFactory messageFactory;
	private HeaderFactory headerFactory;

	public static void main(String[] args) throws Exception {
		new Registrar(args[0]);
		System.out.println("registrar listening on 127.0.0.1:5060");
	}

	public Registrar(String settingsFile) throws Exception {
		// the SIP stack logs its errors through the program's console logger
		ApplicationLogger.getLogger();
		SettingsParser parser = new SettingsParser();
		parser.parseFile(settingsFile);
		for (AccountTag account : parser.getSettingsTag().getAccountTags()) {
			passwords.put(account.getUser().split("@")[0], account.getPassword());
		}
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "registrar");
		SipStack stack = factory.createSipStack(properties);
		messageFactory = factory.createMessageFactory();
		headerFactory = factory.createHeaderFactory();
		provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", 5060, "udp"));
		provider.addSipListener(this);
		stack.start();
	}

	@Override
	public void processRequest(RequestEvent evt) {
		Request request = evt.getRequest();
		if (!Request.REGISTER.equals(request.getMethod())) {
			return;
		}
		try {
			Response response;
			AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
			if (auth == null) {
				response = messageFactory.createResponse(Response.UNAUTHORIZED, request);
				WWWAuthenticateHeader challenge = headerFactory.createWWWAuthenticateHeader("Digest");
				challenge.setRealm(REALM);
				String nonce = UUID.randomUUID().toString();
				nonces.add(nonce);
				challenge.setNonce(nonce);
				challenge.setAlgorithm("MD5");
				response.addHeader(challenge);
			} else if (isCorrect(auth, request.getMethod())) {
				response = messageFactory.createResponse(Response.OK, request);
				// Only the first Contact header of this request is echoed back. RFC 3261 has a
				// real registrar list every binding it currently holds for the user.
				response.addHeader(request.getHeader(ContactHeader.NAME));
				ExpiresHeader expires = request.getExpires();
				// The Expires asked for is granted unchanged, or 3600 s when the request has none.
				// RFC 3261 lets a real registrar shorten it or refuse a too-short one with 423,
				// which this stub never does.
				response.addHeader(headerFactory.createExpiresHeader(expires == null ? 3600 : expires.getExpires()));
				System.out.println("registered " + auth.getUsername() + " for " + response.getExpires().getExpires() + " s");
			} else {
				response = messageFactory.createResponse(Response.FORBIDDEN, request);
				System.out.println("wrong credentials of " + auth.getUsername());
			}
			provider.sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * RFC 2617 digest without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)).
	 */
	private boolean isCorrect(AuthorizationHeader auth, String method) throws Exception {
		String password = passwords.get(auth.getUsername());
		if (password == null || !REALM.equals(auth.getRealm()) || !nonces.contains(auth.getNonce())) {
			return false;
		}
		String ha1 = md5(auth.getUsername() + ":" + REALM + ":" + password);
		String ha2 = md5(method + ":" + auth.getURI());
		return md5(ha1 + ":" + auth.getNonce() + ":" + ha2).equalsIgnoreCase(auth.getResponse());
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Override
	public void processResponse(ResponseEvent evt) {
	}

	@Override
	public void processTimeout(TimeoutEvent evt) {
	}

	@Override
	public void processIOException(IOExceptionEvent evt) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent evt) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent evt) {
	}
}
