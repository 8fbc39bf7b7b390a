package com.garvovia.echovoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Voicemail through a VoiceMailService: the greeting, the recording up to the profile's maximum
 * call time, the goodbye, and the recording mailed as mp3 to the SMTP server on 127.0.0.1:25.
 */
public class VoiceMailServiceTest {

	private static final String MAIL = "<sendmail><server>127.0.0.1</server><from>vm@mail.test</from>"
			+ "<to>%callee_alias%@mail.test</to><subject>From %caller_email% for %callee_alias%, %length% s</subject>"
			+ "<body>%caller_alias% left %length% s</body><html>0</html><attachmentname>%caller_alias%-%length%.mp3</attachmentname></sendmail>";

	private Fixtures fixtures;
	private SipPeer peer;
	private GreenMail mail;
	private VoiceMailService service;

	@Before
	public void setUp() throws Exception {
		fixtures = new Fixtures();
		fixtures.wav("greeting.wav", 500, 0.5);
		fixtures.wav("voicemail-bye.wav", 900, 0.5);
		peer = new SipPeer();
		// The mail template names only a host, so GreenMail must listen on port 25 of that host.
		mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		mail.start();
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.stop();
		}
		peer.close();
		mail.stop();
	}

	/** A profile of the calls to user, with its greeting, goodbye, maximum call time and mail server. */
	private static String profile(String user, String greeting, String bye, int maxCallTime, String mailServer) {
		return "<profile><regex>To: " + user + "@.*</regex><playaudiofile>" + greeting + "</playaudiofile><playbyeaudiofile>"
				+ bye + "</playbyeaudiofile><maxcalltime>" + maxCallTime + "</maxcalltime>" + MAIL.replace("127.0.0.1", mailServer)
				+ "</profile>";
	}

	/** Starts the service with the account elements and profiles, once, and calls user. */
	private SipPeer.Call call(String settings, String account, String profiles, String user) throws Exception {
		// The service starts once per test, so later calls ignore their settings, account and
		// profiles. The third test passes the same profiles both times for this reason.
		if (service == null) {
			service = Fixtures.start(new VoiceMailService(fixtures.configuration(settings,
					Fixtures.account("VOICEMAIL", profiles).replace("<profiles>", account + "<profiles>")), "127.0.0.1"), peer);
		}
		SipPeer.Call call = peer.new Call(service.sipLayer.getListeningPort(), user + "@127.0.0.1");
		call.answer();
		return call;
	}

	/** Waits for the mail, then for the service to be done with the call. */
	private MimeMessage awaitMail() throws Exception {
		// The mail arrives before the call is cleaned up, so the wait for the call's removal comes
		// second.
		assertTrue("a mail", mail.waitForIncomingEmail(15000, 1));
		Fixtures.awaitCallsRemoved(service);
		return mail.getReceivedMessages()[0];
	}

	@Test
	public void messageIsRecordedUpToTheMaximumTimeAndMailedAsMp3() throws Exception {
		// the goodbye's name is filled in
		SipPeer.Call call = call("", "<keeprecorddata>0</keeprecorddata>",
				profile("voicemail", "greeting.wav", "%callee_alias%-bye.wav", 2, "127.0.0.1"), "voicemail");
		// 1 s comfort noise and the greeting, 2 s recorded, then the goodbye and the BYE
		call.rtp.sendTone(700, 4);
		call.awaitBye(5);
		assertTrue("greeting", call.rtp.secondsOfTone(500) > 0.3);
		assertTrue("goodbye", call.rtp.secondsOfTone(900) > 0.3);

		MimeMessage m = awaitMail();
		// The length is 2 s, the maximum call time, even though 4 s of tone was sent.
		assertEquals("From caller@127.0.0.1 for voicemail, 2 s", m.getSubject());
		assertEquals("voicemail@mail.test", m.getAllRecipients()[0].toString());
		// parsed from the source: javax.mail of the service registers its handlers for jakarta.mail too
		MimeMultipart parts = new MimeMultipart(m.getDataHandler().getDataSource());
		assertEquals("caller left 2 s", new String(parts.getBodyPart(0).getInputStream().readAllBytes(), "UTF-8"));
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("caller-2.mp3", attachment.getFileName());
		byte[] head = attachment.getInputStream().readNBytes(3);
		// A file counts as mp3 if it starts with an ID3 tag or with a frame sync byte 0xFF
		// followed by a Layer III header byte for MPEG-1, 2 or 2.5.
		assertTrue("mp3", new String(head, "ISO-8859-1").equals("ID3")
				|| (head[0] & 0xff) == 0xff && Arrays.asList(0xfb, 0xf3, 0xe3).contains(head[1] & 0xff));
		// With keeprecorddata 0, no recording is left once the mail is sent.
		assertEquals(0, new File(fixtures.dir, "rec").list().length);
		call.close();
	}

	@Test
	public void callerHangsUpFirstAfterTheDefaultGreetingAndTheMp3IsKept() throws Exception {
		fixtures.wav("default.wav", 300, 0.5);
		SipPeer.Call call = call("<playaudiofile>default.wav</playaudiofile>", "<keeprecorddata>1</keeprecorddata>",
				profile("voicemail", "missing.wav", "voicemail-bye.wav", 10, "127.0.0.1"), "voicemail");
		// the profile's greeting is missing, so the default plays; the caller hangs up 1 s into the recording
		call.rtp.sendTone(700, 2.5);
		call.request("BYE", "", "");
		peer.awaitResponse("BYE", 200, 5);
		assertTrue("default greeting", call.rtp.secondsOfTone(300) > 0.3);

		assertTrue(awaitMail().getSubject().startsWith("From caller@127.0.0.1 for voicemail"));
		String[] kept = new File(fixtures.dir, "rec").list();
		assertEquals(1, kept.length);
		assertTrue(kept[0], kept[0].matches("tmp_voicemail_\\d+\\.mp3"));
		call.close();

		// a call that no profile takes is declined
		SipPeer.Call refused = peer.new Call(service.sipLayer.getListeningPort(), "nobody@127.0.0.1");
		// 486 is Busy Here.
		assertEquals(486, refused.invite().status("INVITE"));
		refused.close();
	}

	@Test
	public void aGoodbyeThatCannotPlayEndsTheCallAndEachProfileMailsThroughItsServer() throws Exception {
		// The .invalid domain never resolves, so this profile's mail fails. Its missing goodbye
		// must still end the call.
		String profiles = profile("other", "greeting.wav", "missing.wav", 1, "nomail.invalid")
				+ profile("voicemail", "greeting.wav", "voicemail-bye.wav", 1, "127.0.0.1");
		SipPeer.Call other = call("", "", profiles, "other");
		other.awaitBye(5);
		other.close();
		SipPeer.Call call = call("", "", profiles, "voicemail");
		call.awaitBye(5);
		call.close();
		// the mail of the other profile cannot be sent
		assertEquals("voicemail@mail.test", awaitMail().getAllRecipients()[0].toString());
		// Exactly one mail arrived, so the failed one was not retried here.
		assertEquals(1, mail.getReceivedMessages().length);
	}
}
