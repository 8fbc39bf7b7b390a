package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.SettingsTag;
import com.garvovia.echovoicemail.utilities.SettingsParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Settings files, prompts and started services of the tests, in a folder of their own.
 */
class Fixtures {

	final File dir;

	Fixtures() throws Exception {
		// A new folder for each Fixtures, so tests share no settings or recordings.
		dir = Files.createTempDirectory("echovoicemail").toFile();
		new File(dir, "rec").mkdir();
	}

	File file(String name) {
		return new File(dir, name);
	}

	/** A 16-bit 8 kHz mono wav of a tone (0 Hz: silence). */
	File wav(String name, double frequency, double seconds) throws Exception {
		// Two bytes a sample: 0.4 s gives 3200 samples, 6400 bytes.
		byte[] data = new byte[(int) (seconds * 8000) * 2];
		for (int i = 0; i < data.length / 2; i++) {
			// An amplitude of 8000 gives a mean magnitude near 5100, well above the 1000 that
			// Rtp.hasTone asks for.
			short s = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / 8000));
			// Low byte first, as the little-endian format below declares.
			data[2 * i] = (byte) s;
			data[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File f = file(name);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 2),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** An account of the type on 127.0.0.1 with the given profiles. */
	static String account(String type, String profiles) {
		// The user is the lower-cased type, so ECHO registers as echo with the pass secret, which
		// the REGISTER and digest tests look for.
		return "<account><id>1</id><type>" + type + "</type><active>1</active><server>127.0.0.1</server>"
				+ "<proxy>127.0.0.1</proxy><user>" + type.toLowerCase() + "</user><pass>secret</pass>"
				+ "<profiles>" + profiles + "</profiles></account>";
	}

	/** Writes the settings file, with the folder as path and rec/ as record directory. */
	File settings(String settingsElements, String accounts) throws Exception {
		File f = file("settings.xml");
		Files.write(f.toPath(), ("<settings><path>" + dir + "</path><lamedestination>/usr/bin/lame</lamedestination>"
				+ "<recorddirectory>rec</recorddirectory>" + settingsElements + "<accounts>" + accounts
				+ "</accounts></settings>").getBytes("UTF-8"));
		return f;
	}

	/** The configuration of the first account, as the start builds it. */
	Configuration configuration(String settingsElements, String account) throws Exception {
		SettingsParser parser = new SettingsParser();
		parser.parseFile(settings(settingsElements, account).getPath());
		SettingsTag settingsTag = parser.getSettingsTag();
		return new Configuration(settingsTag, settingsTag.getAccountTags().get(0));
	}

	/** Starts the service; it registers with the peer. */
	static <T extends SipMessageProcessorImpl> T start(T service, SipPeer peer) throws Exception {
		service.start();
		// Returns only once the service has sent its first REGISTER, so it is running when the
		// test calls.
		peer.awaitRequest("REGISTER", 5);
		return service;
	}

	/** Waits up to 5 s for the service to have removed its calls. */
	static void awaitCallsRemoved(SipMessageProcessorImpl service) throws InterruptedException {
		// 100 polls of 50 ms make the 5 s. It returns without failing, so callers assert
		// afterwards.
		for (int i = 0; i < 100 && !service.callList.isEmpty(); i++) {
			Thread.sleep(50);
		}
	}
}
