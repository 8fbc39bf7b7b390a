/*
 * Reads the settings file named by the first argument, builds one service per active account
 * according to the account's type, starts each in the order the accounts are listed, then
 * registers a shutdown hook holding every started service. Any failure on the way is logged and
 * the process exits with status 1.
 */
package com.garvovia.echovoicemail;

import com.garvovia.echovoicemail.configuration.AccountTag;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.SettingsTag;
import com.garvovia.echovoicemail.utilities.NetworkUtilities;
import com.garvovia.echovoicemail.utilities.SettingsParser;
import com.garvovia.utilities.ApplicationLogger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Starts a service for each active account of the settings file named on the command line; a
 * ShutdownHook stops them when the program ends.
 */
public class Main {

	public static void main(String[] args) {
		try {
			// With no argument, args[0] throws ArrayIndexOutOfBoundsException, which the catch
			// below turns into a logged error and exit status 1.
			Runtime.getRuntime().addShutdownHook(new ShutdownHook(startServices(args[0])));
		} catch (Exception e) {
			ApplicationLogger.getLogger().error("The service could not be started", e);
			System.exit(1);
		}
	}

	/**
	 * Creates and starts (registers) the service of each active account.
	 */
	static SipMessageProcessorImpl[] startServices(String settingsFile) throws Exception {
		SettingsParser parser = new SettingsParser();
		parser.parseFile(settingsFile);
		SettingsTag settingsTag = parser.getSettingsTag();
		List<SipMessageProcessorImpl> services = new LinkedList<SipMessageProcessorImpl>();
		for (AccountTag accountTag : settingsTag.getAccountTags()) {
			// Inactive accounts are skipped before any configuration or local address is worked
			// out for them.
			if (!accountTag.isActive()) {
				continue;
			}
			Configuration configuration = new Configuration(settingsTag, accountTag);
			// The proxy value of the merged settings and account configuration decides the local
			// address each service is given.
			String localIp = NetworkUtilities.getLocalIPAddress(configuration.getValue("proxy"));
			SipMessageProcessorImpl service;
			String type = accountTag.getType();
			// Matching ignores case, so a type written in any mix of upper and lower case picks
			// the same service.
			if (Configuration.NAME_VOICEMAIL.equalsIgnoreCase(type)) {
				service = new VoiceMailService(configuration, localIp);
			} else if (Configuration.NAME_ECHOSERVICE.equalsIgnoreCase(type)) {
				service = new EchoService(configuration, localIp);
			} else if (Configuration.NAME_AUTOATTENDANT.equalsIgnoreCase(type)) {
				service = new AutoAttendantService(configuration, localIp);
			} else if (Configuration.NAME_CONFERENCE_SERVICE.equalsIgnoreCase(type)) {
				service = new ConferenceService(configuration, localIp);
			} else {
				// An unknown type aborts the whole startup, so accounts listed after it are never
				// started.
				throw new IOException("Unknown type " + type + " of account " + accountTag.getId());
			}
			// The service is added only after start returns, so one whose start throws never
			// reaches the returned array.
			service.start();
			services.add(service);
		}
		return services.toArray(new SipMessageProcessorImpl[0]);
	}
}
