/*
 * Tests the Registrator of an EchoService against an MD5 digest challenge, with the test as
 * registrar. answerRegister is cleared before start, so each REGISTER waits in peer.received until
 * the test answers it. Success is checked by the state and by the registration period read through
 * reflection. Failure is checked by the state after three 401 responses and by the absence of a
 * further REGISTER.
 */
package com.garvovia.echovoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Registration with a digest challenge, through a started EchoService; the test is the registrar.
 */
public class RegistratorTest {

	private static final String CHALLENGE = "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\", algorithm=MD5\r\n";

	private SipPeer peer;
	private EchoService service;

	@Before
	public void setUp() throws Exception {
		peer = new SipPeer();
		// This must be cleared before service.start(), or the peer's reader thread answers the
		// first REGISTER itself.
		peer.answerRegister = false;
		service = new EchoService(new Fixtures().configuration("", Fixtures.account("ECHO",
				"<profile><regex>To: .*</regex></profile>")), "127.0.0.1");
		service.start();
	}

	@After
	public void tearDown() throws Exception {
		service.stop();
		peer.close();
	}

	/** The value of a parameter of the Authorization header. */
	private static String param(String authorization, String name) {
		return authorization.split(name + "=\"")[1].split("\"")[0];
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// %032x pads the digest to 32 hex digits, keeping the leading zeros that BigInteger drops.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** Waits up to 5 s for the registration state. */
	private int awaitState(int state) throws InterruptedException {
		// Polls every 50 ms for up to 100 rounds (5 s) and returns the state it ends on, so a
		// failed assert shows the state actually reached.
		for (int i = 0; i < 100 && service.registrator.getState() != state; i++) {
			Thread.sleep(50);
		}
		return service.registrator.getState();
	}

	@Test
	public void challengeIsAnsweredWithDigestAndOkSetsThePeriod() throws Exception {
		SipPeer.Message first = peer.awaitRequest("REGISTER", 5);
		assertNull(first.header("Authorization"));
		peer.respond(first, "401 Unauthorized", CHALLENGE, "");

		SipPeer.Message second = peer.awaitRequest("REGISTER", 5);
		String authorization = second.header("Authorization");
		String uri = param(authorization, "uri");
		// The digest without qop is MD5(HA1:nonce:HA2). HA1 comes from user echo, realm r and
		// password secret; HA2 comes from REGISTER and the uri the service itself sent.
		String expected = md5(md5("echo:r:secret") + ":n:" + md5("REGISTER:" + uri));
		assertEquals(expected, param(authorization, "response"));
		assertEquals("echo", param(authorization, "username"));
		// The Expires of the 200 OK, 120, is expected to become the registration period.
		peer.respond(second, "200 OK", "Expires: 120\r\n", "");

		assertEquals(Registrator.REGISTRATION_OK, awaitState(Registrator.REGISTRATION_OK));
		// registrationPeriod is private, so reflection reads it.
		Field period = Registrator.class.getDeclaredField("registrationPeriod");
		period.setAccessible(true);
		assertEquals(120, period.getInt(service.registrator));
	}

	@Test
	public void thirdChallengeFailsTheRegistration() throws Exception {
		for (int i = 0; i < 3; i++) {
			peer.respond(peer.awaitRequest("REGISTER", 5), "401 Unauthorized", CHALLENGE, "");
		}
		// two challenges are answered; the third ends the round with no further REGISTER
		assertEquals(Registrator.REGISTRATION_FAILED, awaitState(Registrator.REGISTRATION_FAILED));
		// Each REGISTER so far was taken by awaitRequest, so a REGISTER still in received after
		// half a second would be a fourth attempt.
		Thread.sleep(500);
		assertNull(peer.received.stream().filter(m -> m.isRequest("REGISTER")).findAny().orElse(null));
	}
}
