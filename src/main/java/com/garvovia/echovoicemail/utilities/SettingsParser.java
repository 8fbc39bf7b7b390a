/*
 * Reads a settings XML file with SAX and builds a SettingsTag tree of accounts, profiles, mail
 * settings and auto-attendant items whose actions hold conditions and tasks. startElement creates
 * a fresh holder for each opening container and sets context flags, characters collects text, and
 * endElement routes that text to the holder the flags select, then attaches each finished child to
 * its parent when the child's tag closes. Holders are single fields rather than a stack, so a
 * child is always attached to the most recently opened parent of its kind, and the XML must nest
 * elements the way endElement expects. Call parseFile before getSettingsTag.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.AccountTag;
import com.garvovia.echovoicemail.configuration.AutoAttendantTag;
import com.garvovia.echovoicemail.configuration.ItemTag;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.configuration.SendMailTag;
import com.garvovia.echovoicemail.configuration.SettingsTag;
import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RunExecutableTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a SettingsTag tree from the settings XML. The first item of each
 * autoattendant is its root item.
 */
public class SettingsParser extends DefaultHandler {
	// Used when parsing;
	private SAXParser saxParser;

	// Contains parsed data after parsing is executed
	private SettingsTag settingsTag;
	/**
	 * Current holders, one per kind; each is replaced when its opening tag is seen and handed to
	 * its parent when its closing tag is seen, so only one object of each kind is being filled at
	 * a time.
	 */
	private AccountTag accountTag;
	private ProfileTag profileTag;
	private SendMailTag sendMailTag;
	private AutoAttendantTag autoAttendantTag;
	private ItemTag itemTag;
	private Action action;
	private RecordFileTask recordTask;
	private CopyFileTask copyTask;
	private RunExecutableTask runExecutableTask;

	/**
	 * Text of the element that just closed, taken from stringBuffer at the start of endElement.
	 */
	private String content;
	/**
	 * Collects character data since the last startElement and is reset on every opening tag, so a
	 * parent's text that comes before a child element is lost.
	 */
	private StringBuffer stringBuffer;
	/**
	 * Context flags that pick which holder receives shared element names such as playaudiofile,
	 * path, server or description; each is set when its container opens and cleared when it
	 * closes.
	 */
	private boolean insideAccount;
	private boolean insideProfiles;
	private boolean insideAutoAttendant;
	private boolean insideRecordAudio;
	/**
	 * True until the first item of the current autoattendant is opened, which marks that item as
	 * root.
	 */
	private boolean isFirstItem;

	/**
	 * Builds the SAX parser once; parseFile reuses it with this object as the handler.
	 */
	public SettingsParser() throws ParserConfigurationException, SAXException {
		// Create XML parser
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		saxParser = saxParserFactory.newSAXParser();

		// The flags start cleared, so shared elements seen before any account land on the
		// top-level SettingsTag.
		insideAccount = false;
		insideProfiles = false;
		insideAutoAttendant = false;
		isFirstItem = true;
	}

	/**
	 * Parses the file at the given path and fills settingsTag through the SAX callbacks below;
	 * IOException or SAXException from opening, reading or parsing reaches the caller.
	 */
	public void parseFile(String fileLocation) throws IOException, SAXException {
		File file = new File(fileLocation);

		InputStream inputStream = new FileInputStream(file);
		// Bytes are decoded as UTF-8 here, and because the InputSource wraps a character stream,
		// the parser reads these characters directly and disregards any encoding declaration in
		// the file.
		Reader reader = new InputStreamReader(inputStream, "UTF-8");

		try {
			InputSource is = new InputSource(reader);
			is.setEncoding("UTF-8");

			saxParser.parse(is, this);
		} finally {
			// Closing the reader also closes the FileInputStream beneath it, and the finally block
			// does this even when parsing throws.
			reader.close();
		}
	}

	// Getters
	public SettingsTag getSettingsTag() {
		// Returns the tree from the last parse; null until a document has been started.
		return settingsTag;
	}

	/*
	 * SAX methods
	 */
	// startDocument
	@Override
	public void startDocument() throws SAXException {
		// Each document starts a new tree, so parsing again with the same object does not add to
		// the previous result.
		settingsTag = new SettingsTag();
	}

	// endDocument
	@Override
	public void endDocument() throws SAXException {
	}

	// startElement
	@Override
	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
		// Names are matched on the qualified name without regard to case, so a prefixed name such
		// as x:account would match none of the branches.
		String element = qName;

		// Get buffer to write characters
		stringBuffer = new StringBuffer();

		// Cotrol reaction to understand where tags belongs
		if (element.equalsIgnoreCase("account")) {
			// Later shared elements go to this account until its closing tag clears insideAccount.
			accountTag = new AccountTag();
			insideAccount = true;
		}
		else if (element.equalsIgnoreCase("profiles")) {
			// Only the flag is set here; each profile element inside gets its own ProfileTag.
			insideProfiles = true;
		}
		else if (element.equalsIgnoreCase("profile")) {
			profileTag = new ProfileTag();
		}
		else if (element.equalsIgnoreCase("sendmail")) {
			sendMailTag = new SendMailTag();
		}
		else if (element.equalsIgnoreCase("autoattendant")) {
			autoAttendantTag = new AutoAttendantTag();
			insideAutoAttendant = true;
			// Reset for each autoattendant so every one gets its own root item.
			isFirstItem = true;
		}
		else if (element.equalsIgnoreCase("item")) {
			itemTag = new ItemTag();

			// ROOT element
			if (isFirstItem) {
				// Example: items a, b and c in one autoattendant give root a only, because
				// isFirstItem is cleared below.
				itemTag.setRoot(true);
			}

			// ID
			String id = attrs.getValue(0);
			itemTag.setId(id);

			isFirstItem = false;
		}
		else if (element.equalsIgnoreCase("action")) {
			action = new Action();
		}
		else if (element.equalsIgnoreCase("busy")) {
			// busy carries no text, so its condition is set when the tag opens; an action must
			// already be open.
			action.setCondition(new BusyCondition());
		}
		else if (element.equalsIgnoreCase("recordaudiofile")) {
			// While this flag is set, path, dtmf and timeout configure the record task instead of
			// the settings or the action.
			insideRecordAudio = true;
			recordTask = new RecordFileTask();
		}
		else if (element.equalsIgnoreCase("copyfile")) {
			// copyfile and executable create tasks that their child elements fill; each is added
			// to the action only when its own tag closes.
			copyTask = new CopyFileTask();
		}
		else if (element.equalsIgnoreCase("executable")) {
			runExecutableTask = new RunExecutableTask();
		}
	}
	
	// endElement
	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		// Get content
		content = stringBuffer.toString();

		// For a container with children, content holds only the text after its last child, so
		// containers are handled for their side effects, not for their text.
		String element = qName;

		/*
		 * General elements
		 */
		if (element.equalsIgnoreCase("path")) {
			// Inside recordaudiofile, path names the file to record; anywhere else it is the
			// top-level settings path.
			if (insideRecordAudio) {
				recordTask.setAudioFile(content);
			}
			else {
				settingsTag.setPath(content);
			}
		}
		else if (element.equalsIgnoreCase("lamedestination")) {
			settingsTag.setLameDestination(content);
		}
		else if (element.equalsIgnoreCase("playaudiofile")) {
			// Check order matters because an autoattendant sits in a profile, so several flags can
			// be true at once; the innermost context is tested first, and inside an autoattendant
			// the file becomes a PlayFileTask on the current action.
			if (insideAutoAttendant) {
				PlayFileTask task = new PlayFileTask();
				task.setPlayAudioFile(content);
				action.addTask(task);
			}
			else if (insideProfiles) {
				profileTag.setPlayAudioFile(content);
			}
			else if (insideAccount) {
				accountTag.setPlayAudioFile(content);
			}
			else {
				settingsTag.setPlayAudioFile(content);
			}
		}
		else if (element.equalsIgnoreCase("playmiddleaudiofile")) {
			// Unlike playaudiofile, a playmiddleaudiofile outside profiles and accounts is
			// ignored.
			if (insideProfiles) {
				profileTag.setPlayMiddleAudioFile(content);
			}
			else if (insideAccount) {
				accountTag.setPlayMiddleAudioFile(content);
			}
		}
		else if (element.equalsIgnoreCase("playbyeaudiofile")) {
			if (insideProfiles) {
				profileTag.setPlayByeAudioFile(content);
			}
			else if (insideAccount) {
				accountTag.setPlayByeAudioFile(content);
			}
			else {
				settingsTag.setPlayByeAudioFile(content);
			}
		}
		else if (element.equalsIgnoreCase("recorddirectory")) {
			if (insideProfiles) {
				profileTag.setRecordDirectory(content);
			}
			else if (insideAccount) {
				accountTag.setRecordDirectory(content);
			}
			else {
				settingsTag.setRecordDirectory(content);
			}
		}
		else if (element.equalsIgnoreCase("keeprecorddata")) {
			// Any text other than 0 counts as true, so an empty element or the word false both
			// give true.
			boolean res = !content.equalsIgnoreCase("0");

			if (insideProfiles) {
				profileTag.setKeepRecordData(res);
			}
			else if (insideAccount) {
				accountTag.setKeepRecordData(res);
			}
			else {
				settingsTag.setKeepRecordData(res);
			}
		}

		/*
		 * Account and account-specific elements
		 */
		else if (element.equalsIgnoreCase("id")) {
			// These branches assume an account has been opened; accountTag holds the last one
			// started.
			accountTag.setId(content);
		}
		else if (element.equalsIgnoreCase("type")) {
			accountTag.setType(content);
		}
		else if (element.equalsIgnoreCase("active")) {
			boolean res = !content.equalsIgnoreCase("0");
			accountTag.setActive(res);
		}
		else if (element.equalsIgnoreCase("server")) {
			// Inside profiles, server belongs to the open sendmail block; anywhere else it is the
			// account's server.
			if (!insideProfiles) {
				accountTag.setServer(content);
			}
			else {
				sendMailTag.setServer(content);
			}
		}
		else if (element.equalsIgnoreCase("proxy")) {
			accountTag.setProxy(content);
		}
		else if (element.equalsIgnoreCase("user")) {
			accountTag.setUser(content);
		}
		else if (element.equalsIgnoreCase("pass")) {
			accountTag.setPassword(content);
		}
		else if (element.equalsIgnoreCase("description")) {
			// Inside an autoattendant the description belongs to the current action; otherwise it
			// belongs to the account.
			if (insideAutoAttendant) {
				action.setDescription(content);
			}
			else {
				accountTag.setDescription(content);
			}
		}
	
		/*
		 * Profile-specific elements
		 */
		else if (element.equalsIgnoreCase("regex")) {
			// Profile fields go to the profile opened most recently.
			profileTag.setRegex(content);
		}
		else if (element.equalsIgnoreCase("time")) {
			profileTag.setTime(content);
		}
	
		/*
		 * SendMail-specific elements
		 */
		else if (element.equalsIgnoreCase("from")) {
			sendMailTag.setFrom(content);
		}
		else if (element.equalsIgnoreCase("to")) {
			sendMailTag.setTo(content);
		}
		else if (element.equalsIgnoreCase("subject")) {
			sendMailTag.setSubject(content);
		}
		else if (element.equalsIgnoreCase("body")) {
			sendMailTag.setBody(content);
		}
		else if (element.equalsIgnoreCase("html")) {
			boolean res = !content.equalsIgnoreCase("0");
			sendMailTag.setHtml(res);
		}
		else if (element.equalsIgnoreCase("attachmentname")) {
			sendMailTag.setAttachmentName(content);
		}
	
		/*
		 * Auto attendant elements
		 */
		else if (element.equalsIgnoreCase("sendmail")) {
			// The finished mail settings are attached to the current profile, so sendmail must sit
			// inside a profile.
			profileTag.setSendMailTag(sendMailTag);
		}
		else if (element.equalsIgnoreCase("maxcalltime")) {
			// parseInt throws NumberFormatException on empty or non-numeric text, and that
			// exception ends the parse.
			profileTag.setMaxCallTime(Integer.parseInt(content));
		}
		else if (element.equalsIgnoreCase("profile")) {
			// The profile is added to whichever account is open when the profile closes.
			accountTag.addProfileTag(profileTag);
		}
		else if (element.equalsIgnoreCase("account")) {
			settingsTag.addAccountTag(accountTag);
			// Clearing the flag sends later shared elements back to the top-level settings.
			insideAccount = false;
		}
		else if (element.equalsIgnoreCase("profiles")) {
			insideProfiles = false;
		}

		/*
		 * Auto attendant containing tasks
		 */
		else if (element.equalsIgnoreCase("autoattendant")) {
			// The auto attendant is attached to the profile that is open when the autoattendant
			// closes.
			insideAutoAttendant = false;
			profileTag.setAutoAttendantTag(autoAttendantTag);
		}
		else if (element.equalsIgnoreCase("item")) {
			// Items are added in document order, with the root first.
			autoAttendantTag.addItemTag(itemTag);
		}
		else if (element.equalsIgnoreCase("action")) {
			itemTag.addAction(action);
		}
		/*
		 * Action containing tasks
		 */
		else if (element.equalsIgnoreCase("dtmf")) {
			// Inside recordaudiofile a dtmf value becomes the recording's end condition; elsewhere
			// it sets the current action's condition, replacing any earlier one.
			DtmfCondition cond = new DtmfCondition();
			cond.setDtmf(content);
			
			if (insideRecordAudio) {
				recordTask.setEndCondition(cond);
			}
			else {
				action.setCondition(cond);
			}
		}
		else if (element.equalsIgnoreCase("goto")) {
			// goto and transfer become tasks on the current action, in the order they appear.
			GoToTask task = new GoToTask();
			task.setGoTo(content);
			action.addTask(task);
		}
		else if (element.equalsIgnoreCase("timeout")) {
			TimeoutCondition cond = new TimeoutCondition();
			// Same rule as dtmf: a recording's end condition inside recordaudiofile, otherwise the
			// action's condition; non-numeric text makes parseInt throw.
			cond.setTimeout(Integer.parseInt(content));
			
			if (insideRecordAudio) {
				recordTask.setEndCondition(cond);
			}
			else {
				action.setCondition(cond);
			}
		}
		else if (element.equalsIgnoreCase("transfer")) {
			TransferTask task = new TransferTask();
			task.setUri(content);
			action.addTask(task);
		}
		/*
		 * Record tasks
		 */
		else if (element.equalsIgnoreCase("recordaudiofile")) {
			// The record task is added only when its tag closes, after its path, crop and end
			// condition have been set.
			action.addTask(recordTask);
			insideRecordAudio = false;
		}
		else if (element.equalsIgnoreCase("crop")) {
			// crop must appear inside recordaudiofile, because recordTask holds the last one
			// started.
			recordTask.setCropTime(Integer.parseInt(content));
		}
		/*
		 * Other tasks
		 */
		else if (element.equalsIgnoreCase("deletefile")) {
			// deletefile is a leaf, so its task is built and added when the tag closes.
			DeleteFileTask deleteTask = new DeleteFileTask();
			deleteTask.setFileToDelete(content);
			action.addTask(deleteTask);
		}
		else if (element.equalsIgnoreCase("source")) {
			// source and destination fill the copy task that is currently open.
			copyTask.setSourceFile(content);
		}
		else if (element.equalsIgnoreCase("destination")) {
			copyTask.setDestinationFile(content);
		}
		else if (element.equalsIgnoreCase("copyfile")) {
			action.addTask(copyTask);
		}
		else if (element.equalsIgnoreCase("app")) {
			// app and param fill the executable task that is currently open.
			runExecutableTask.setExecutable(content);
		}
		else if (element.equalsIgnoreCase("param")) {
			runExecutableTask.setParameters(content);
		}
		else if (element.equalsIgnoreCase("executable")) {
			action.addTask(runExecutableTask);
		}
	}

	// characters
	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException {
		// SAX may deliver an element's text in several chunks, so each chunk is appended rather
		// than assigned.
		stringBuffer.append(buf, offset, len);
	}
	
	/**
	 * Parses a fixed settings file and prints the top-level settings, the first account and that
	 * account's first profile; get(0) needs at least one account holding at least one profile.
	 */
	public static void main(String[] args) {
		SettingsParser parser = null;
		
		try {
			parser = new SettingsParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} 

		try {
			parser.parseFile("U:/devuser/java/echo-voicemail-service/settings.xml");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		SettingsTag s = parser.getSettingsTag();
		System.out.println(s.toString());	
		System.out.println(s.getAccountTags().get(0).toString());	
		System.out.println(s.getAccountTags().get(0).getProfileTags().get(0).toString());	
	}
}
