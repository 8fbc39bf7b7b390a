package com.garvovia.echovoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.sip.SipFactory;
import javax.sip.message.Request;

import org.junit.Before;
import org.junit.Test;

/**
 * The settings file as the start reads it (SettingsParser, then Configuration): names resolved
 * against the path, mp3 prompts decoded by lame, the profile chosen for an INVITE, and the
 * variables of prompt names and mails.
 */
public class ConfigurationTest {

	private Fixtures fixtures;

	@Before
	public void setUp() throws Exception {
		fixtures = new Fixtures();
		// The folder for the mp3 prompts that mp3() writes.
		new File(fixtures.dir, "prompts").mkdir();
	}

	/** Makes prompts/greeting.mp3 of a tone of the given length. */
	private void mp3(double seconds) throws Exception {
		String wav = fixtures.wav("tone.wav", 440, seconds).getPath();
		// Needs lame at /usr/bin/lame, the same path the settings file names. An exit code of 0
		// means the mp3 was written.
		assertEquals(0, new ProcessBuilder("/usr/bin/lame", "--quiet", wav, fixtures.file("prompts/greeting.mp3").getPath())
				.start().waitFor());
	}

	private Configuration configuration(String profiles) throws Exception {
		// default.wav is the settings-wide prompt, which profiles without one of their own take.
		return fixtures.configuration("<playaudiofile>default.wav</playaudiofile>", Fixtures.account("VOICEMAIL", profiles));
	}

	@Test
	public void namesAreResolvedAndMp3PromptsDecodedUntilUnchanged() throws Exception {
		mp3(0.3);
		String profiles = "<profile><playaudiofile>prompts/greeting.mp3</playaudiofile></profile>"
				+ "<profile><recorddirectory>rec/vip/</recorddirectory></profile>";
		List<ProfileTag> p = configuration(profiles).getAccountTag().getProfileTags();
		File wav = fixtures.file("prompts/greeting.wav");
		assertEquals(wav.getPath(), p.get(0).getPlayAudioFile());
		assertTrue("decoded", wav.length() > 1000);
		// rec comes from the settings and is resolved against the folder.
		assertEquals(fixtures.dir + "/rec", p.get(0).getRecordDirectory());
		assertEquals(fixtures.dir + "/default.wav", p.get(1).getPlayAudioFile());
		// The trailing slash of rec/vip/ is dropped, and the name is resolved against the folder
		// as well.
		assertEquals(fixtures.dir + "/rec/vip", p.get(1).getRecordDirectory());

		// the decoded wav is reused while the mp3 stays as it is, and made again once it changes
		wav.setLastModified(1000000);
		configuration(profiles);
		assertEquals(1000000, wav.lastModified());
		// A new mp3 of another length, newer than the wav.
		mp3(0.6);
		configuration(profiles);
		assertNotEquals(1000000, wav.lastModified());
	}

	private static Request invite(String to, String from) throws Exception {
		// Only the To and From headers matter to the profiles; the Call-ID and CSeq are
		// placeholders.
		return new MessageUtilities().createRequest(to, from, "INVITE",
				SipFactory.getInstance().createHeaderFactory().createCallIdHeader("x"), 1, "127.0.0.1", 5060, "UDP", "test");
	}

	@Test
	public void profileIsChosenByHeaderAndTimeWindow() throws Exception {
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
		String days = "<time>Mo,Tu,We,Th,Fr,Sa,Su ";
		// a window in this hour that ended a minute ago (at minute 0: one in the hour before)
		String ended = m > 0 ? h + ":00-" + h + ":" + (m - 1) : (h + 23) % 24 + ":00-" + (h + 23) % 24 + ":30";
		// from the next hour round midnight to the end of this one
		String wrapping = (h + 1) % 24 + ":00-" + h + ":59";
		// The second window runs from the next hour round to the end of this one, so it covers the
		// whole day.
		Configuration c = configuration("<profile><regex>To: vm@.*</regex>" + days + ended + "</time></profile>"
				+ "<profile><regex>From: boss@.*</regex>" + days + wrapping + "</time></profile>"
				+ "<profile><regex>To: vm@127\\.0\\.0\\.1</regex></profile>");
		List<ProfileTag> p = c.getAccountTag().getProfileTags();
		// alice fails the first profile by its window and the second by its From, so the third is
		// taken.
		assertSame(p.get(2), c.getProfile(invite("vm@127.0.0.1", "alice@127.0.0.1")));
		assertNull(c.getProfile(invite("other@127.0.0.1", "alice@127.0.0.1")));
		// Both of the last two match boss, and the earlier profile wins.
		assertSame(p.get(1), c.getProfile(invite("vm@127.0.0.1", "boss@127.0.0.1")));
	}

	@Test
	public void variablesAreFilledIn() {
		Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7).getTime();
		// 12.5 seconds shows as 13. The aliases are the user parts and the domains are the hosts.
		assertEquals("vm|example.org|vm@example.org|bob|bob@x.org|x.org|123#|13 s|2024.03.05 14:07",
				Configuration.replaceVariablesInText("%alias%|%domain%|%callee_email%|%caller_alias%|%caller_email%"
						+ "|%caller_domain%|%dtmf%|%length% s|%time yyyy.MM.dd HH:mm%", "vm@example.org", "bob@x.org", "123#",
						null, date, 12.5f, null));
		// with a condition, %dtmf $1% is its group of the keys, and empty when the keys do not match
		String condition = "^(.*)\\#$";
		assertEquals("box 123.", Configuration.replaceVariablesInText("box %dtmf $1%.", "vm@h", "b@h", "123#", condition, null, 0, null));
		assertEquals("box .", Configuration.replaceVariablesInText("box %dtmf $1%.", "vm@h", "b@h", "123", condition, null, 0, null));
		// values and time patterns are text, not regular expressions: '$' is allowed in a SIP user
		assertEquals("2024|03", Configuration.replaceVariablesInText("%time yyyy|MM%", "vm@h", "b@h", null, null, date, 0, null));
		assertEquals("a$1@x.org", Configuration.replaceVariablesInText("%caller_email%", "vm@h", "a$1@x.org", null, null, date, 0, null));
	}
}
