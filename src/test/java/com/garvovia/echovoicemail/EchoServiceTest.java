package com.garvovia.echovoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The echo test call, and the call control every service shares, through an EchoService.
 */
public class EchoServiceTest {

	private Fixtures fixtures;
	private SipPeer peer;
	private EchoService service;

	@Before
	public void setUp() throws Exception {
		fixtures = new Fixtures();
		fixtures.wav("echo.wav", 0, 0.3);
		fixtures.wav("middle.wav", 0, 0.3);
		fixtures.wav("bye-caller.wav", 0, 0.3);
		peer = new SipPeer();
		// The prompt names take variables, so the profile plays echo.wav and, for caller,
		// bye-caller.wav.
		service = Fixtures.start(new EchoService(fixtures.configuration("", Fixtures.account("ECHO",
				"<profile><regex>To: echo@.*</regex><playaudiofile>%callee_alias%.wav</playaudiofile>"
						+ "<playmiddleaudiofile>middle.wav</playmiddleaudiofile><playbyeaudiofile>bye-%caller_alias%.wav</playbyeaudiofile></profile>")),
				"127.0.0.1"), peer);
	}

	@After
	public void tearDown() throws Exception {
		service.stop();
		peer.close();
	}

	@Test
	public void callerHearsTheRecordingBackAndTheRecordingIsDeleted() throws Exception {
		SipPeer.Call call = peer.new Call(service.sipLayer.getListeningPort(), "echo@127.0.0.1") {
			@Override
			String sdp() { // the address only in the media description
				// Moves the c= line from the session level to the media description, so the
				// service has to read the address there.
				return super.sdp().replace("c=IN IP4 127.0.0.1\r\n", "").replace("\r\na=rtpmap:0", "\r\nc=IN IP4 127.0.0.1\r\na=rtpmap:0");
			}
		};
		call.answer();
		// the intro (1 s comfort noise and the greeting) plays, then 10 s are recorded
		call.rtp.sendTone(0, 1.5);
		call.rtp.sendTone(700, 10.5);
		// Clearing drops the intro, so the tone counted next can only be the recording played
		// back.
		call.rtp.frames.clear();
		call.awaitBye(15);
		// More than 8 of the 10 s must come back.
		assertTrue("the tone comes back", call.rtp.secondsOfTone(700) > 8);
		// the BYE is sent before the recording is deleted and the call removed
		Fixtures.awaitCallsRemoved(service);
		assertFalse(new File(fixtures.dir, "rec/tmp_echo_001.au").exists());
		// rec must be left empty, with no file of the call remaining.
		assertEquals(0, new File(fixtures.dir, "rec").list().length);
		call.close();
	}

	@Test
	public void cancelReInviteByeAndUnmatchedInvite() throws Exception {
		int port = service.sipLayer.getListeningPort();
		SipPeer.Call call = peer.new Call(port, "echo@127.0.0.1");
		assertEquals(200, call.invite().status("INVITE"));
		// the INVITE is answered at once, so a CANCEL comes too late: it gets 200 OK and the call stands
		call.cancel();
		peer.awaitResponse("CANCEL", 200, 5);
		call.ack();
		// The call is still listed, so the CANCEL did not end it.
		assertEquals(1, service.callList.size());

		// A re-INVITE on the CSeq the ACK moved on to; its 200 OK has to carry SDP again.
		assertEquals(200, call.invite().status("INVITE"));
		call.ack();
		assertTrue(call.ok.body.contains("m=audio"));
		call.request("BYE", "", "");
		peer.awaitResponse("BYE", 200, 5);
		// the 200 OK is sent before the call is removed
		Fixtures.awaitCallsRemoved(service);
		assertTrue(service.callList.isEmpty());

		SipPeer.Call refused = peer.new Call(port, "nobody@127.0.0.1");
		assertEquals(486, refused.invite().status("INVITE"));
		call.close();
		refused.close();
	}
}
