/*
 * Checks start and stop of the program. Main.startServices reads a settings file with echo and
 * conference accounts active and a voicemail account inactive, while the SipPeer acts as registrar
 * and watches the REGISTERs. A second test runs Main in a child JVM on a missing file and expects
 * a non-zero exit code.
 */
package com.garvovia.echovoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Start and stop of the program: a service for each active account, registered, then de-registered
 * by the shutdown hook.
 */
public class MainTest {

	/** Waits for a REGISTER from the user: a registration, or with Expires 0 a de-registration. */
	private static void awaitRegister(SipPeer peer, String user, boolean deregister) throws InterruptedException {
		// await removes the message it matches, so a later call for the same user finds a newer
		// REGISTER. Comparing the Expires-0 test with deregister picks a registration when false
		// and a de-registration when true.
		peer.await(m -> m.isRequest("REGISTER") && m.header("From").contains("sip:" + user + "@")
				&& "0".equals(m.header("Expires")) == deregister, 5);
	}

	@Test
	public void activeAccountsRegisterAndShutdownDeregisters() throws Exception {
		Fixtures fixtures = new Fixtures();
		String profile = "<profile><regex>To: .*</regex></profile>";
		File settings = fixtures.settings("", Fixtures.account("ECHO", profile) + Fixtures.account("CONFERENCE", profile)
				+ Fixtures.account("VOICEMAIL", profile).replace("<active>1</active>", "<active>0</active>"));
		try (SipPeer peer = new SipPeer()) {
			SipMessageProcessorImpl[] services = Main.startServices(settings.getPath());
			// Two services in account order, since the inactive voicemail account gets none.
			assertEquals(2, services.length);
			assertEquals(EchoService.class, services[0].getClass());
			assertEquals(ConferenceService.class, services[1].getClass());
			awaitRegister(peer, "echo", false);
			awaitRegister(peer, "conference", false);

			// Running the hook directly, instead of at JVM exit, sends the de-registrations while
			// the peer still listens.
			new ShutdownHook(services).run();
			awaitRegister(peer, "echo", true);
			awaitRegister(peer, "conference", true);
			// Messages not taken by await stay in received, so this checks that nothing at all was
			// sent for voicemail@.
			assertTrue("the inactive account stays silent", peer.received.stream().noneMatch(m -> m.text.contains("voicemail@")));
		}
	}

	@Test
	public void unreadableSettingsFileExitsNonZero() throws Exception {
		// The child uses the same java and class path. Its output is discarded, the wait is capped
		// at 30 s, and destroyForcibly in finally ends it if it still runs.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "/nonexistent.xml").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
			assertNotEquals(0, process.exitValue());
		} finally {
			process.destroyForcibly();
		}
	}
}
