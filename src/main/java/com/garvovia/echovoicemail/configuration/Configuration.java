package com.garvovia.echovoicemail.configuration;

import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.utilities.ApplicationLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import javax.sip.address.Address;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

import org.apache.log4j.Logger;

/**
 * Represents configuration of the application
 */
public class Configuration {

	public static final int DEFAULT_REGISTRATION_PERIOD = 60;

	/**
	 * Account type names
	 */
	public static final String NAME_VOICEMAIL = "VOICEMAIL";
	public static final String NAME_ECHOSERVICE = "ECHO";
	public static final String NAME_AUTOATTENDANT = "AUTOATTENDANT";
	public static final String NAME_CONFERENCE_SERVICE = "CONFERENCE";

	private static final String DEFAULT_VOICEMAIL_NAME = "GarvoVia Voice Mail";
	private static final String DEFAULT_ECHOSERVICE_NAME = "GarvoVia Echo Service";
	private static final String DEFAULT_AUTOATTENDANT_NAME = "GarvoVia Auto Attendant";
	private static final String DEFAULT_CONFERENCE_SERVICE_NAME = "GarvoVia Conference Service";

	private static final String DEFAULT_LAME_DESTINATION = "../lame";

	private static final String DEFAULT_PROFILE_TIME = "Mo,Tu,We,Th,Fr,Sa,Su 0:00-23:59";
	private static final String DEFAULT_PROFILE_REGEX = "To: .*";

	private Logger log = ApplicationLogger.getLogger();
	private static String fileSeparator = System.getProperty("file.separator");
	private static String osName = System.getProperty("os.name");

	/**
	 * Returns true when given path is absolute
	 * 
	 * @param path
	 *            path to check
	 * @return true when path is absolute
	 */
	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}

	/**
	 * Converts path and filename to absolute filename for current os
	 * 
	 * @param path
	 *            base path
	 * @param f
	 *            filename to convert
	 * @return absolute path name
	 */
	public static String getAbsolutePath(String path, String f) {
		// A single backslash is matched here, so Windows-style paths are joined with forward
		// slashes only. For example, path "C:/app/" and f "sounds\hello.mp3" give
		// "C:/app/sounds/hello.mp3".
		f = f.replaceAll("\\\\", "/");

		// An absolute f is returned unchanged and ignores path.
		if (isAbsolutePath(f))
			return f;

		String result;

		// The four branches put exactly one slash between path and f, whether or not either side
		// already has one.
		if (path.endsWith("/")) {
			if (f.startsWith("/")) {
				result = path.substring(0, path.length() - 1) + f;
			} else {
				result = path + f;
			}
		} else {
			if (f.startsWith("/")) {
				result = path + f;
			} else {
				result = path + "/" + f;
			}
		}

		// A trailing slash is dropped, so a directory value joins to the next name the same way
		// with or without one.
		if (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);

		return result;
	}

	/**
	 * Replaces variables in text with appropriate values
	 * 
	 * @param text
	 *            input text with variables
	 * @param callee
	 *            callee
	 * @param caller
	 *            caller
	 * @param dtmf
	 *            dtmf input
	 * @param condition
	 *            condition from dtmf filter
	 * @param date
	 *            current date and time
	 * @param length
	 *            length of last call in seconds
	 * @param tempName
	 *            temp name generated for recording
	 * @return text in which variables was replaced with appropriate values
	 */
	public static String replaceVariablesInText(String text, String callee, String caller, String dtmf, String condition, Date date,
			float length, String tempName) {
		// The generic %email%, %alias% and %domain% become the callee forms first, so they must be
		// rewritten before the callee values are substituted.
		text = text.replaceAll(EMAIL_VARIABLE, CALLEE_EMAIL_VARIABLE);
		text = text.replaceAll(ALIAS_VARIABLE, CALLEE_ALIAS_VARIABLE);
		text = text.replaceAll(DOMAIN_VARIABLE, CALLEE_DOMAIN_VARIABLE);

		String calleeAlias = callee.substring(0, callee.indexOf("@"));
		String calleeDomain = callee.substring(callee.indexOf("@") + 1, callee.length());

		// The values go in as plain text, so a "$" or "\" inside them stays as it is.
		text = text.replace(CALLEE_EMAIL_VARIABLE, callee);
		text = text.replace(CALLEE_ALIAS_VARIABLE, calleeAlias);
		text = text.replace(CALLEE_DOMAIN_VARIABLE, calleeDomain);

		String callerAlias = caller.substring(0, caller.indexOf("@"));
		String callerDomain = caller.substring(caller.indexOf("@") + 1, caller.length());

		text = text.replace(CALLER_EMAIL_VARIABLE, caller);
		text = text.replace(CALLER_ALIAS_VARIABLE, callerAlias);
		text = text.replace(CALLER_DOMAIN_VARIABLE, callerDomain);

		// %dtmf% is replaced only when there is no filter condition; with a condition, the %dtmf
		// group% form is handled instead.
		if (dtmf != null && condition == null)
			text = text.replaceAll(DTMF_VARIABLE, dtmf);
		else if (dtmf != null && condition != null)
			text = replaceDtmfGroupVariable(text, condition, dtmf);

		// Length is rounded to whole seconds, so 12.5f becomes "13".
		int len = Math.round(length);
		text = text.replaceAll(LENGTH_VARIABLE, Integer.toString(len));
		// the temp name holds the caller, so it goes in as plain text too
		if (tempName != null)
			text = text.replace(TEMP_NAME_VARIABLE, tempName);

		if (date != null) {
			// parsing date

			/*
			 * %time [pattern]% - formats time using given SimpleDataFormat
			 * [pattern] e.g.: %time yyyy.MM.dd HH:mm:ss%
			 */
			int index = text.indexOf(TIME_VARIABLE);
			// Each %time pattern% runs to the next "%", so a missing closing "%" makes substring
			// throw. For example, "%time yyyy.MM.dd%" is formatted with pattern "yyyy.MM.dd", and
			// every copy of that variable is replaced at once.
			while (index != -1) {
				// there is no error handling now!
				int indexOfPattern = index + TIME_VARIABLE.length();
				int indexOfEnd = text.indexOf("%", index + 1);

				String pattern = text.substring(indexOfPattern, indexOfEnd);
				String var = TIME_VARIABLE + pattern + "%";

				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				String time = sdf.format(date);

				text = text.replace(var, time);

				index = text.indexOf(TIME_VARIABLE);
			}
		}

		return text;
	}

	/**
	 * Replaces variables %dtmf group% with appropriate value
	 * 
	 * @param text
	 *            text to replace subtext in
	 * @param condition
	 *            condition from dtmf filter
	 * @param dtmf
	 *            dtmf input
	 * @return text with replaced variables
	 */
	private static String replaceDtmfGroupVariable(String text, String condition, String dtmf) {

		/*
		 * %dtmf group% = %dtmf $1%
		 * 
		 * if group is given - it is found using regular expression from
		 * dtfilter. This expression accepts group starting with $ (dollar)
		 * example: %dtmf $1%
		 */

		String tmpText = text;
		// Each pass substitutes one %dtmf group% occurrence and rescans, so the loop ends once
		// none are left.
		int index = text.indexOf(DTMF_GROUP_VARIABLE);
		while (index != -1) {
			// there is no error handling now!
			int indexOfGroup = index + DTMF_GROUP_VARIABLE.length();
			int indexOfEnd = tmpText.indexOf("%", index + 1);

			// trying to find group
			String pattern = tmpText.substring(indexOfGroup, indexOfEnd);

			String temp = "";

			// The group template is applied to the whole dtmf string through the filter regex. For
			// example, condition "^(.*)\#$", dtmf "123#" and "%dtmf $1%" give "123". When dtmf
			// does not match, the variable is replaced with an empty string.
			if (dtmf.matches(condition)) {
				temp = dtmf.replaceAll(condition, pattern);
			}

			// The variable includes its closing "%", so the whole "%dtmf $1%" token is removed.
			String var = tmpText.substring(index, indexOfEnd + 1);
			var = Matcher.quoteReplacement(var);

			tmpText = tmpText.replaceAll(var, temp);
			index = tmpText.indexOf(DTMF_GROUP_VARIABLE);
		}

		return tmpText;
	}

	/*
	 * - %callee_email% - callee email - %callee_alias% - callee email alias
	 * (before domain) - %callee_domain% - callee domain - %caller_email% -
	 * caller email - %caller_alias% - caller email alias (before domain) -
	 * %caller_domain% - caller domain - %dtmf%, - dtmf digits entered by caller -
	 * %time pattern%, - %length% length of last call in seconds
	 */

	/**
	 * Callee email
	 */
	public static final String CALLEE_EMAIL_VARIABLE = "%callee_email%";

	/**
	 * Callee alias
	 */
	public static final String CALLEE_ALIAS_VARIABLE = "%callee_alias%";

	/**
	 * Callee domain
	 */
	public static final String CALLEE_DOMAIN_VARIABLE = "%callee_domain%";

	/**
	 * Caller email
	 */
	public static final String CALLER_EMAIL_VARIABLE = "%caller_email%";

	/**
	 * Caller alias
	 */
	public static final String CALLER_ALIAS_VARIABLE = "%caller_alias%";

	/**
	 * Caller domain
	 */
	public static final String CALLER_DOMAIN_VARIABLE = "%caller_domain%";

	/**
	 * Time/date
	 */
	public static final String TIME_VARIABLE = "%time ";

	/**
	 * Length
	 */
	public static final String LENGTH_VARIABLE = "%length%";

	/**
	 * Dtmf group
	 */
	public static final String DTMF_GROUP_VARIABLE = "%dtmf ";

	/**
	 * Dtmf
	 */
	public static final String DTMF_VARIABLE = "%dtmf%";

	/**
	 * Temporary name for recorded file
	 */
	public static final String TEMP_NAME_VARIABLE = "%tempname%";

	/**
	 * Email variable
	 */
	public static final String EMAIL_VARIABLE = "%email%";

	/**
	 * Alias varible
	 */
	public static final String ALIAS_VARIABLE = "%alias%";

	/**
	 * Domain variable
	 */
	public static final String DOMAIN_VARIABLE = "%domain%";

	/**
	 * SettingsTag from configuration file
	 */
	private SettingsTag settingsTag;

	/**
	 * AccountTag from configuration file
	 */
	private AccountTag accountTag;

	/**
	 * Default profile from configuration file
	 */
	private ProfileTag defaultProfile;

	/**
	 * Application configuration
	 * 
	 * @param settingsTag
	 *            Settings tag from configuration file
	 * @param accountTag
	 *            Account tag from configuration file
	 * @throws IOException
	 *             Thrown when an error occurs - see detail msg for error
	 *             description
	 */
	public Configuration(SettingsTag settingsTag, AccountTag accountTag) throws IOException {
		// The constructor resolves every relative file and directory against one base path.
		// Settings are resolved first, then the account, then each profile, because each level
		// falls back to the already resolved value of the level above.
		this.settingsTag = settingsTag;
		this.accountTag = accountTag;
		// The first profile becomes the default, so the account needs at least one profile or
		// get(0) throws.
		this.defaultProfile = accountTag.getProfileTags().get(0);

		// check user email
		String username = accountTag.getUser();
		if (username.indexOf("@") == -1)
			username = username + "@" + accountTag.getServer();
		else
			username = username.substring(0, username.indexOf("@") + 1) + accountTag.getServer();
		this.accountTag.setUser(username);

		// check and set absolute FILENAMES for *audio files, record directory.
		// Decode audio files if necessary

		String path = settingsTag.getPath();

		// With no configured path, the working directory is used. For example, "/opt/app/." is cut
		// at the last "." to "/opt/app/".
		if (path == null || path.length() == 0) {
			String pathToJar = new File(".").getAbsolutePath();
			path = pathToJar.substring(0, pathToJar.lastIndexOf("."));
		}

		path = path.replaceAll("\\\\", "/");

		// Every later relative name is resolved against this path, so a relative base is rejected.
		if (!isAbsolutePath(path))
			throw new IOException("Invalid value in path element");
		else
			this.settingsTag.setPath(path);

		if (settingsTag.getLameDestination() == null || (settingsTag.getLameDestination()).length() == 0)
			this.settingsTag.setLameDestination(getAbsolutePath(path, DEFAULT_LAME_DESTINATION));
		else
			this.settingsTag.setLameDestination(getAbsolutePath(path, settingsTag.getLameDestination()));

		String inputFiles;
		String outputFiles;

		// parse global audio files
		inputFiles = settingsTag.getPlayAudioFile();
		outputFiles = checkAndSplitAudioFiles(inputFiles, path);
		this.settingsTag.setPlayAudioFile(outputFiles);

		inputFiles = settingsTag.getPlayByeAudioFile();
		outputFiles = checkAndSplitAudioFiles(inputFiles, path);
		this.settingsTag.setPlayByeAudioFile(outputFiles);

		// get record directory
		if (settingsTag.getRecordDirectory() != null) {
			inputFiles = getAbsolutePath(path, settingsTag.getRecordDirectory());
			this.settingsTag.setRecordDirectory(inputFiles);
		}

		// parse account audio settings - only if there is audio file settings on account
		// if not use global
		inputFiles = accountTag.getPlayAudioFile();
		outputFiles = checkAndSplitAudioFiles(inputFiles, path);
		// A null result means the account lists no files of its own, so it inherits the global
		// ones.
		if (outputFiles != null)
			this.accountTag.setPlayAudioFile(outputFiles);
		else
			this.accountTag.setPlayAudioFile(this.settingsTag.getPlayAudioFile());

		inputFiles = accountTag.getPlayByeAudioFile();
		outputFiles = checkAndSplitAudioFiles(inputFiles, path);
		if (outputFiles != null)
			this.accountTag.setPlayByeAudioFile(outputFiles);
		else
			this.accountTag.setPlayByeAudioFile(this.settingsTag.getPlayByeAudioFile());

		// account record directory
		if (accountTag.getRecordDirectory() != null && accountTag.getRecordDirectory().length() > 0) {
			inputFiles = getAbsolutePath(path, accountTag.getRecordDirectory());
			this.accountTag.setRecordDirectory(inputFiles);
		} else
			this.accountTag.setRecordDirectory(this.settingsTag.getRecordDirectory());

		// parse profile audio files
		for (ProfileTag profile : this.accountTag.getProfileTags()) {
			inputFiles = profile.getPlayAudioFile();
			outputFiles = checkAndSplitAudioFiles(inputFiles, path);
			if (outputFiles != null)
				profile.setPlayAudioFile(outputFiles);
			else
				profile.setPlayAudioFile(this.accountTag.getPlayAudioFile());

			inputFiles = profile.getPlayByeAudioFile();
			outputFiles = checkAndSplitAudioFiles(inputFiles, path);
			if (outputFiles != null)
				profile.setPlayByeAudioFile(outputFiles);
			else
				profile.setPlayByeAudioFile(this.accountTag.getPlayByeAudioFile());

			inputFiles = profile.getPlayMiddleAudioFile();
			// The middle audio file is resolved and decoded only for the echo service.
			if (inputFiles != null && inputFiles.length() > 0) {
				if (accountTag.getType().equalsIgnoreCase(NAME_ECHOSERVICE))
					profile.setPlayMiddleAudioFile(processFile(inputFiles, path));
			}

			// get profile record directory

			if (profile.getRecordDirectory() != null && profile.getRecordDirectory().length() > 0)
				profile.setRecordDirectory(getAbsolutePath(path, profile.getRecordDirectory()));
			else
				profile.setRecordDirectory(this.accountTag.getRecordDirectory());

			// for auto attendant
			if (this.accountTag.getType().equalsIgnoreCase(NAME_AUTOATTENDANT)
					&& profile.getAutoAttendantTag() != null) {
				AutoAttendantTag aa = profile.getAutoAttendantTag();
				for (ItemTag it : aa.getItemTags()) {
					for (Action a : it.getActions()) {
						for (Task t : a.getTasks()) {
							if (t instanceof PlayFileTask) {
								PlayFileTask pft = (PlayFileTask) t;
								inputFiles = pft.getPlayAudioFile();
								outputFiles = checkAndSplitAudioFiles(inputFiles, path);
								pft.setPlayAudioFile(outputFiles);
							} else if (t instanceof RecordFileTask) {
								RecordFileTask rft = (RecordFileTask) t;
								String file = rft.getAudioFile();
								// Recordings are stored as WAVE, so a ".mp3" name is renamed
								// before the parent directory is created.
								file = file.replace(".mp3", ".wav");
								rft.setAudioFile(file);

								// Only the directory part of the recording path is kept, so a name
								// with subfolders gets those folders created in advance.
								String recordingPath = profile.getRecordDirectory() + "/" + file;
								recordingPath = recordingPath.substring(0, recordingPath.lastIndexOf("/"));

								log.info("recording path = " + recordingPath);
								File dir = new File(recordingPath);
								if (!dir.exists()) {
									dir.mkdirs();
								}

							} else if (t instanceof TransferTask) {
								TransferTask tt = (TransferTask) t;
								String uri = tt.getUri();
								// A transfer target without a domain gets the account server
								// appended, as the username does.
								if (uri.indexOf("@") == -1) {
									uri = uri + "@" + this.accountTag.getServer();
									tt.setUri(uri);
								}
							} else if (t instanceof DeleteFileTask) {
								DeleteFileTask dft = (DeleteFileTask) t;
								String temp = getAbsolutePath(path, dft.getFileToDelete());
								dft.setFileToDelete(temp);
							} else if (t instanceof CopyFileTask) {
								CopyFileTask cft = (CopyFileTask) t;
								String src = getAbsolutePath(path, cft.getSourceFile());
								cft.setSourceFile(src);
								String dest = getAbsolutePath(path, cft.getDestinationFile());
								cft.setDestinationFile(dest);
							}
						}
					}
				}
			}

			// for conference
			if (this.accountTag.getType().equalsIgnoreCase(NAME_CONFERENCE_SERVICE)
					&& profile.getConferenceTag() != null) {
				// Conference prompt files are resolved and decoded like the other audio lists. An
				// empty entry stays null here, with no inheritance.
				ConferenceTag conf = profile.getConferenceTag();
				inputFiles = conf.getPlayAudioFile();
				outputFiles = checkAndSplitAudioFiles(inputFiles, path);
				conf.setPlayAudioFile(outputFiles);
				
				inputFiles = conf.getOkAudioFile();
				outputFiles = checkAndSplitAudioFiles(inputFiles, path);
				conf.setOkAudioFile(outputFiles);
				
				inputFiles = conf.getErrorAudioFile();
				outputFiles = checkAndSplitAudioFiles(inputFiles, path);
				conf.setErrorAudioFile(outputFiles);
			}

		}
	}

	/**
	 * Returns settings tag
	 * 
	 * @return SettingsTag
	 */
	public SettingsTag getSettingsTag() {
		return this.settingsTag;
	}

	/**
	 * Returns account tag
	 * 
	 * @return AccountTag
	 */
	public AccountTag getAccountTag() {
		return this.accountTag;
	}

	/**
	 * Returns value from key
	 * 
	 * @param key
	 *            key - path, lamedestination, registrar, proxy, username, password, name
	 * @return value from key or null if it does not exist
	 */
	public String getValue(String key) {
		String result = null;
		// Keys are matched case-insensitively. An unknown key or account type gives null.
		if (key.equalsIgnoreCase("path"))
			result = this.settingsTag.getPath();
		else if (key.equalsIgnoreCase("lamedestination"))
			result = this.settingsTag.getLameDestination();
		else if (key.equalsIgnoreCase("registrar"))
			result = this.accountTag.getServer();
		else if (key.equalsIgnoreCase("proxy"))
			result = this.accountTag.getProxy();
		else if (key.equalsIgnoreCase("username")) {
			result = this.accountTag.getUser();
		} else if (key.equalsIgnoreCase("password")) {
			result = this.accountTag.getPassword();
		} else if (key.equalsIgnoreCase("name")) {
			if (this.accountTag.getType().equalsIgnoreCase(NAME_VOICEMAIL))
				result = DEFAULT_VOICEMAIL_NAME;
			else if (this.accountTag.getType().equalsIgnoreCase(NAME_ECHOSERVICE))
				result = DEFAULT_ECHOSERVICE_NAME;
			else if (this.accountTag.getType().equalsIgnoreCase(NAME_AUTOATTENDANT))
				result = DEFAULT_AUTOATTENDANT_NAME;
			else if (this.accountTag.getType().equalsIgnoreCase(NAME_CONFERENCE_SERVICE))
				result = DEFAULT_CONFERENCE_SERVICE_NAME;
		}
		return result;
	}

	/**
	 * Returns profile for given INVITE request
	 * 
	 * @param request
	 *            invite request
	 * @return profile profile for request or null if no profile matches
	 */
	public ProfileTag getProfile(Request request) {
		// Profiles are tried in configured order among those active now, and the first whose regex
		// matches wins.
		List<ProfileTag> list = getProfilesForNow();
		log.info("there are " + list.size() + " applicable profiles");
			
		for (ProfileTag profile : list) {
			String regex = profile.getRegex();
			if (regex == null)
				regex = DEFAULT_PROFILE_REGEX;

			// A profile regex has the form "Header: pattern", for example "To: .*". Only To, From
			// and Contact supply an address, and every regex must contain ":".
			String headerName = regex.substring(0, regex.indexOf(":"));
			regex = regex.substring(regex.indexOf(":") + 1, regex.length());
			regex = regex.trim();

			Address addr = null;

			if (headerName.equalsIgnoreCase("to")) {
				ToHeader to = (ToHeader) request.getHeader(headerName);
				addr = to.getAddress();
			} else if (headerName.equalsIgnoreCase("from")) {
				FromHeader from = (FromHeader) request.getHeader(headerName);
				addr = from.getAddress();
			} else if (headerName.equalsIgnoreCase("contact")) {
				ContactHeader ch = (ContactHeader) request.getHeader(headerName);
				addr = ch.getAddress();
			}

			String address = MessageUtilities.extractAddress(addr);
			
			// The regex must match the whole extracted address, because String.matches is used.
			if (address.matches(regex)) {
				log.info("the address matches the regular expression");
				return profile;
			}
			
			log.info("the address does not match the regular expression");
		}

		return null;
	}

	/**
	 * Returns list of applicable profiles for now
	 * 
	 * @return List<ProfileTag> profiles applicable for now
	 */
	private List<ProfileTag> getProfilesForNow() {
		// The time format is "days HH:MM-HH:MM", for example "Mo,Fr 8:00-17:30", with days and
		// times separated by one space. A missing time means every day, all day.
		List<ProfileTag> list = this.accountTag.getProfileTags();
		List<ProfileTag> l = new LinkedList<ProfileTag>();

		for (ProfileTag profile : list) {
			String time = profile.getTime();
			if (time == null)
				time = DEFAULT_PROFILE_TIME; // "Mo,Tu,We,Th,Fr,Sa,Su 0:00-23:59";

			String[] tmp = time.split("\\ ");
			String times = tmp[1];

			Calendar c = Calendar.getInstance();
			int today = c.get(Calendar.DAY_OF_WEEK);

			String[] days = tmp[0].split(",");

			if (!isDayToday(days, today))
				continue;

			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			String from = times.split("-")[0];
			String to = times.split("-")[1];

			int fromHour = Integer.parseInt(from.split(":")[0]);
			int toHour = Integer.parseInt(to.split(":")[0]);
			int fromMinute = Integer.parseInt(from.split(":")[1]);
			int toMinute = Integer.parseInt(to.split(":")[1]);

			// A profile with an out-of-range hour or minute is skipped rather than failing.
			if (!(isValidTime(fromHour, fromMinute) && isValidTime(toHour, toMinute)))
				continue;

			// In this branch the window does not cross midnight. Boundary hours are checked to the
			// minute: with "8:00-17:30", 17:31 is outside.
			if (fromHour <= toHour) {
				if (hour > fromHour && hour < toHour) {
					l.add(profile);
				} else if (hour == fromHour) {
					// a window within one hour ends at its minute too
					if (minute >= fromMinute && (hour < toHour || minute <= toMinute))
						l.add(profile);
				} else if (hour == toHour) {
					if (minute <= toMinute)
						l.add(profile);
				}
			} else {
				// In this branch fromHour > toHour, so the window wraps past midnight. For
				// example, with "22:00-6:00", 23:15 and 3:00 are inside, while 12:00 falls between
				// the bounds and is not added.
				if (hour <= fromHour && hour >= toHour) {
					if (hour == fromHour) {
						if (minute >= fromMinute)
							l.add(profile);
					} else if (hour == toHour) {
						if (minute <= toMinute)
							l.add(profile);
					}
				} else {
					l.add(profile);
				}
			}
		}

		return l;
	}

	/**
	 * Returns true if string day is equal to today
	 * 
	 * @param days
	 *            array of days - Mo, Tu, We, Th, Fr, Sa, Su
	 * @param today
	 *            today index
	 * @return true if day is today
	 */
	private boolean isDayToday(String[] days, int today) {
		// An unrecognised day token leaves day at its previous value, so it never starts a match
		// of its own.
		int day = -1;
		boolean isDayToday = false;

		for (int i = 0; i < days.length; i++) {
			if (days[i].equalsIgnoreCase("mo"))
				day = Calendar.MONDAY;
			else if (days[i].equalsIgnoreCase("tu"))
				day = Calendar.TUESDAY;
			else if (days[i].equalsIgnoreCase("we"))
				day = Calendar.WEDNESDAY;
			else if (days[i].equalsIgnoreCase("th"))
				day = Calendar.THURSDAY;
			else if (days[i].equalsIgnoreCase("fr"))
				day = Calendar.FRIDAY;
			else if (days[i].equalsIgnoreCase("sa"))
				day = Calendar.SATURDAY;
			else if (days[i].equalsIgnoreCase("su"))
				day = Calendar.SUNDAY;

			if (day == today)
				isDayToday = true;
		}
		return isDayToday;
	}

	/**
	 * Returns true if given hour and minute are valid
	 * 
	 * @param hour
	 *            hour 0..23
	 * @param minute
	 *            minute 0..59
	 * @return true when time is valid
	 */
	private boolean isValidTime(int hour, int minute) {
		if (hour > 23)
			return false;

		if (hour < 0)
			return false;

		if (minute > 59)
			return false;

		if (minute < 0)
			return false;

		return true;
	}

	/**
	 * Returns mp3 file decoded into WAVE file
	 * 
	 * @param inputFile
	 *            input mp3 file
	 * @return decoded file
	 * @throws IOException
	 *             Thrown when an error occurs
	 */
	private String decodeMp3File(String inputFile) throws IOException {
		// Decoding runs in the mp3's own directory. A bare name with no "/" uses the base path
		// instead.
		int index = inputFile.lastIndexOf("/");

		String workingDir = getValue("path");
		if (index != -1)
			workingDir = inputFile.substring(0, index);

		String outputFile = Mp3Codec.decodeMp3File(inputFile, getValue("lamedestination"), workingDir);
		return outputFile;
	}

	/**
	 * Checks all audio files in string format and returns list of them - old files, if mp3 file is not modified 
	 * @param inputFile
	 *            input files - separated by semicolon
	 * @return list of input files - old files if they are not modified and WAVE files if old AUDIO files were modified
	 * @throws IOException
	 */
	private String checkAndSplitAudioFiles(String inputFile, String path) throws IOException {
		String allFiles = "";

		// A list separated by ";" keeps its order. For example, "a.mp3;b.mp3" becomes
		// "/base/a.wav;/base/b.wav". Null or empty input returns null, which callers read as
		// "inherit".
		if (inputFile != null && inputFile.length() > 0) {

			String[] audioFiles = inputFile.split(";");

			for (int i = 0; i < audioFiles.length; i++) {
				allFiles += processFile(audioFiles[i], path);
				if (i != (audioFiles.length - 1))
					allFiles += ";";
			}
		}

		if (allFiles.length() == 0)
			return null;

		return allFiles;
	}
	
	/**
	 * Processes one FILENAME
	 * @param inputFile
	 * @return outputFile
	 * @throws IOException
	 */
	private String processFile(String inputFile, String path) throws IOException {

		boolean wasModified;
		String outputFile;
		
		inputFile = getAbsolutePath(path, inputFile);

		File f = new File(inputFile);
		
		// A missing file is logged but its absolute name is still returned, so configuration
		// loading continues.
		if (!f.exists()) {
			outputFile = inputFile;
			log.error("File " + inputFile + " does not exist");
		}
		else {
			wasModified = FileUtilities.checkForModification(inputFile);
	
			outputFile = inputFile.replace(".mp3", ".wav");
			
			File wavFile = new File(outputFile);
			
			// The mp3 is decoded again only when no WAVE file sits next to it or the source has
			// changed since it was last checked.
			if (!wavFile.exists() || wasModified) { // decoded file does not exist or source was modified
				outputFile = decodeMp3File(inputFile);
			}
		}
		return outputFile;
	}
	
	/*
	 * testing replaceVariablesInText
	 */

	public static void main(String[] args) {
		String result = "";

		String text, cond;

		// case 1.
		text = "asds%dtmf $1%";
		cond = "^(.*)\\#$";
		String dialedKeys = "123#";

		result = replaceVariablesInText(text, "test1@test.cz", "test2@test.cz", dialedKeys, cond, null, 0.0f, null);
		System.out.println(result);
	}
}
