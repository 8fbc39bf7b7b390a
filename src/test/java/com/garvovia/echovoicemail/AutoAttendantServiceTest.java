/*
 * Drives an AutoAttendantService end to end from a SipPeer phone. Each test writes wav prompts of
 * distinct frequencies, starts the service with menu items through call(), then presses keys by
 * RTP telephone events or SIP INFO. It checks which prompt answers by waiting for that prompt's
 * tone. Recordings are measured by their frame count, and file actions by what is left in the
 * fixture folder. tearDown closes the call and stops the service that call() sets up, so every
 * test goes through call() first.
 */
package com.garvovia.echovoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The auto attendant, through an AutoAttendantService and a caller whose prompts are told apart by
 * their tones.
 */
public class AutoAttendantServiceTest {

	private Fixtures fixtures;
	private SipPeer peer;
	private AutoAttendantService service;
	private SipPeer.Call call;

	@Before
	public void setUp() throws Exception {
		fixtures = new Fixtures();
		peer = new SipPeer();
	}

	@After
	public void tearDown() throws Exception {
		call.close();
		service.stop();
		peer.close();
	}

	/** Starts the service with the items, behind a profile of another auto attendant, and calls it. */
	private void call(String items) throws Exception {
		// The sales profile's regex does not match the To of the call placed below, so the items
		// passed in sit in the profile that takes the call.
		service = Fixtures.start(new AutoAttendantService(fixtures.configuration("", Fixtures.account("AUTOATTENDANT",
				"<profile><regex>To: sales@.*</regex><autoattendant><item id=\"sales\"><action><goto>sales</goto></action></item>"
						+ "</autoattendant></profile><profile><regex>To: autoattendant@.*</regex><autoattendant>" + items
						+ "</autoattendant></profile>")), "127.0.0.1"), peer);
		// The call goes to the port the service's SIP layer listens on. answer() fails the test
		// unless the INVITE gets 200 OK, and then it sends the ACK.
		call = peer.new Call(service.sipLayer.getListeningPort(), "autoattendant@127.0.0.1");
		call.answer();
	}

	@Test
	public void menuRunsTheChosenActions() throws Exception {
		// Each prompt has its own frequency, so awaitTone can tell which one plays: menu 400 Hz,
		// one 500 Hz, 42 900 Hz and second 700 Hz.
		fixtures.wav("menu.wav", 400, 0.4);
		fixtures.wav("one.wav", 500, 0.4);
		fixtures.wav("42.wav", 900, 0.4);
		fixtures.wav("second.wav", 700, 0.4);
		// The regex action captures the keys before #, so pressing 4, 2, # turns %dtmf $1%.wav
		// into 42.wav. The timeout action going to %self% enters the second item again.
		call("<item id=\"main\"><action><playaudiofile>menu.wav</playaudiofile></action>"
				+ "<action><dtmf>1</dtmf><playaudiofile>one.wav</playaudiofile></action>"
				+ "<action><dtmf>^(.*)\\#$</dtmf><playaudiofile>%dtmf $1%.wav</playaudiofile></action>"
				+ "<action><dtmf>3</dtmf><goto>second</goto></action></item>"
				+ "<item id=\"second\"><action><playaudiofile>second.wav</playaudiofile></action>"
				+ "<action><timeout>1</timeout><goto>%self%</goto></action></item>");
		call.rtp.awaitTone(400, 5);
		call.rtp.sendDtmf('1');
		call.rtp.awaitTone(500, 3);
		call.rtp.sendDtmf('4');
		call.rtp.sendDtmf('2');
		call.rtp.sendDtmf('#');
		call.rtp.awaitTone(900, 3);
		// Key 3 comes as a SIP INFO dtmf-relay instead of an RTP event. It must get 200 OK before
		// the 700 Hz prompt of the second item is awaited.
		call.request("INFO", "Content-Type: application/dtmf-relay\r\n", "Signal=3\r\nDuration=160\r\n");
		peer.awaitResponse("INFO", 200, 3);
		call.rtp.awaitTone(700, 3);
		// with no key the timeout enters the item again
		Thread.sleep(500);
		// The sleep lets the 0.4 s second.wav finish. Clearing the frames drops that first
		// playing, so the next awaitTone passes only when the prompt plays again after the 1 s
		// timeout.
		call.rtp.frames.clear();
		call.rtp.awaitTone(700, 3);
	}

	@Test
	public void aKeyThatMatchesNothingDuringThePromptLeavesOneTimeout() throws Exception {
		// The 2.5 s prompt is still playing when key 9 arrives.
		fixtures.wav("menu.wav", 400, 2.5);
		fixtures.wav("later.wav", 600, 0.4);
		call("<item id=\"main\"><action><playaudiofile>menu.wav</playaudiofile></action>"
				+ "<action><timeout>3</timeout><playaudiofile>later.wav</playaudiofile></action></item>");
		call.rtp.awaitTone(400, 5);
		call.rtp.sendDtmf('9');
		// the timer the key set up gives way to the one set up when the prompt ends
		Thread.sleep(4000);
		// Key 9 comes about 0.2 s into the prompt. The 4 s sleep ends near 4.2 s, after a 3 s
		// timer started by the key would have fired (near 3.2 s). The timer started when the
		// prompt ends fires near 2.5 + 3 = 5.5 s, inside the next 3 s wait.
		assertEquals(0, call.rtp.secondsOfTone(600), 0);
		call.rtp.awaitTone(600, 3);
	}

	@Test
	public void recordingsEndByKeyWithCropAndByTimeout() throws Exception {
		fixtures.wav("done.wav", 600, 0.4);
		// The first recording stops at # and has 500 ms cropped off its end. The second stops at
		// its 1 s timeout. done.wav comes after both.
		call("<item id=\"main\"><action><recordaudiofile><path>msg.wav</path><dtmf>#</dtmf><crop>500</crop></recordaudiofile>"
				+ "<recordaudiofile><path>short.wav</path><timeout>1</timeout></recordaudiofile>"
				+ "<playaudiofile>done.wav</playaudiofile></action></item>");
		call.rtp.sendTone(500, 2);
		call.rtp.sendDtmf('#');
		call.rtp.sendTone(0, 1.5);
		call.rtp.awaitTone(600, 3);
		// 2 s of tone before # less the 500 ms crop gives about 1.5 s. The second recording's 1 s
		// timeout runs out within the 1.5 s of silence sent after the key.
		assertEquals(1.5, seconds("rec/msg.wav"), 0.3);
		assertEquals(1, seconds("rec/short.wav"), 0.2);
	}

	/**
	 * Frame length over 8000 gives seconds at 8000 frames a second; for example, 12000 frames give
	 * 1.5 s.
	 */
	private double seconds(String name) throws Exception {
		return AudioSystem.getAudioInputStream(fixtures.file(name)).getFrameLength() / 8000.0;
	}

	@Test
	public void filesAreCopiedAndDeletedAndTheExecutablesActionRuns() throws Exception {
		fixtures.wav("source.wav", 0, 0.1);
		fixtures.wav("old.wav", 0, 0.1);
		fixtures.wav("after.wav", 800, 0.4);
		fixtures.wav("done.wav", 600, 0.4);
		// next.sh prints a goto to the item named by its argument. record.sh prints a 1 s
		// recording into the path given as its argument.
		Files.write(fixtures.file("next.sh").toPath(), "echo \"<action><goto>$1</goto></action>\"\n".getBytes());
		Files.write(fixtures.file("record.sh").toPath(),
				"echo \"<action><recordaudiofile><path>$1</path><timeout>1</timeout></recordaudiofile></action>\"\n".getBytes());
		// Main copies a file, deletes one and runs next.sh with after. Hearing the 800 Hz prompt
		// of the after item shows that the executable's printed action ran.
		call("<item id=\"main\"><action><copyfile><source>source.wav</source><destination>copy.wav</destination></copyfile>"
				+ "<deletefile>old.wav</deletefile><executable><app>next.sh</app><param>after</param></executable></action></item>"
				+ "<item id=\"after\"><action><playaudiofile>after.wav</playaudiofile></action>"
				+ "<action><dtmf>2</dtmf><executable><app>record.sh</app><param>key2.wav</param></executable><playaudiofile>done.wav</playaudiofile></action></item>");
		call.rtp.awaitTone(800, 5);
		assertTrue(fixtures.file("copy.wav").exists());
		assertFalse(fixtures.file("old.wav").exists());
		// the action that an executable prints records
		call.rtp.sendDtmf('2');
		call.rtp.sendTone(0, 1.5);
		call.rtp.awaitTone(600, 3);
		assertEquals(1, seconds("rec/key2.wav"), 0.2);

		// a call that no profile takes is declined
		SipPeer.Call refused = peer.new Call(service.sipLayer.getListeningPort(), "nobody@127.0.0.1");
		// The INVITE to nobody@ matches neither profile's To regex and gets 486.
		assertEquals(486, refused.invite().status("INVITE"));
		refused.close();
	}

	@Test
	public void transferBridgesAudioRunsTheBusyActionAndEndsWithTheTarget() throws Exception {
		fixtures.wav("busy.wav", 600, 0.4);
		// The service sends its INVITE for the transfer target to the peer, which here plays the
		// target phone.
		call("<item id=\"main\"><action><transfer>target@127.0.0.1</transfer></action>"
				+ "<action><busy/><playaudiofile>busy.wav</playaudiofile></action></item>");
		// A 486 from the target makes the busy action play busy.wav to the caller.
		peer.respond(peer.awaitRequest("INVITE", 5), "486 Busy Here", "", "");
		call.rtp.awaitTone(600, 5);
		call.request("BYE", "", "");
		peer.awaitResponse("BYE", 200, 5);
		// The first call ends with BYE before a new call tests an answered transfer.
		call.close();

		call = peer.new Call(service.sipLayer.getListeningPort(), "autoattendant@127.0.0.1");
		call.answer();
		SipPeer.Message invite = peer.awaitRequest("INVITE", 5);
		// The peer answers the service's INVITE with 180 and then 200. The 200 carries the SDP of
		// a separate Rtp, whose remotePort is the audio port the service offered in that INVITE.
		peer.respond(invite, "180 Ringing", "", "");
		SipPeer.Rtp target = new SipPeer.Rtp();
		target.remotePort = invite.sdpPort();
		peer.respond(invite, "200 OK", "", SipPeer.sdp(target));
		peer.awaitRequest("ACK", 5);
		// Each side sends 1 s of its own tone and must hear more than 0.5 s of the other's, so
		// audio crosses the bridge both ways.
		call.rtp.sendTone(500, 1);
		target.sendTone(900, 1);
		assertTrue(target.secondsOfTone(500) > 0.5);
		assertTrue(call.rtp.secondsOfTone(900) > 0.5);

		// the target hangs up
		peer.send("BYE sip:autoattendant@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKtarget\r\n"
				+ "From: " + invite.header("To") + ";tag=peer\r\nTo: " + invite.header("From") + "\r\nCall-ID: "
				+ invite.header("Call-ID") + "\r\nCSeq: 1 BYE\r\nMax-Forwards: 70\r\n", "", SipPeer.viaPort(invite));
		peer.awaitResponse("BYE", 200, 5);
		// The service ends the caller's leg with a BYE of its own.
		call.awaitBye(5);
		target.close();
	}

	@Test
	public void aTransferThatIsNotAnsweredIsCancelledAtTheTimeout() throws Exception {
		fixtures.wav("later.wav", 600, 0.4);
		call("<item id=\"main\"><action><transfer>target@127.0.0.1</transfer></action>"
				+ "<action><timeout>1</timeout><playaudiofile>later.wav</playaudiofile></action></item>");
		// The target never answers. After the 1 s timeout the service sends CANCEL, and the
		// timeout action plays later.wav.
		peer.awaitRequest("INVITE", 5);
		peer.awaitRequest("CANCEL", 5);
		call.rtp.awaitTone(600, 3);
	}
}
