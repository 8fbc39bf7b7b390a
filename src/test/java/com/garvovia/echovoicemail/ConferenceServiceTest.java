/*
 * Starts a ConferenceService whose profile prompt is a 1 s 600 Hz tone, calls it from a SipPeer
 * phone, and checks the answer's header and the order of what the caller hears.
 */
package com.garvovia.echovoicemail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The conference call, through a ConferenceService: its answer and what the caller hears.
 */
public class ConferenceServiceTest {

	private SipPeer peer;
	private ConferenceService service;

	@Before
	public void setUp() throws Exception {
		Fixtures fixtures = new Fixtures();
		fixtures.wav("conf.wav", 600, 1);
		peer = new SipPeer();
		service = Fixtures.start(new ConferenceService(fixtures.configuration("", Fixtures.account("CONFERENCE",
				"<profile><regex>To: conference@.*</regex><playaudiofile>conf.wav</playaudiofile></profile>")),
				"127.0.0.1"), peer);
	}

	@After
	public void tearDown() throws Exception {
		service.stop();
		peer.close();
	}

	@Test
	public void answerCarriesConferenceIdAndTonePlaysAfterComfortNoise() throws Exception {
		SipPeer.Call call = peer.new Call(service.sipLayer.getListeningPort(), "conference@127.0.0.1");
		call.answer();
		// The 200 OK of the INVITE must carry a conference id header.
		assertNotNull(call.ok.header("X-GarvoVia-Conference-ID"));
		// 2.6 s leaves room for the leading comfort noise and the full 1 s tone.
		Thread.sleep(2600);
		assertTrue("the tone arrives", call.rtp.secondsOfTone(600) > 0.8);
		// The first 40 frames, 0.8 s at 20 ms a frame, must hold no 600 Hz tone.
		for (int i = 0; i < 40; i++) {
			assertFalse("comfort noise first, frame " + i, SipPeer.Rtp.hasTone(call.rtp.frames.get(i), 600));
		}
		call.request("BYE", "", "");
		peer.awaitResponse("BYE", 200, 5);
		call.close();
	}
}
