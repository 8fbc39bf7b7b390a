package com.garvovia.echovoicemail.configuration;

/**
 * Profile tag
 */
public class ProfileTag extends BaseSettings {

	/**
	 * Regex to match a header address of the request
	 */
	private String regex;

	/**
	 * Time to match current time
	 */
	private String time;

	/**
	 * Max call time - specifies how long the call from caller can last
	 * for this profile
	 */
	private int maxCallTime;

	/**
	 * Send mail tag from profile
	 */
	private SendMailTag sendMailTag;

	/**
	 * Auto attendant tag to specify auto attendant root tag and to specify what to
	 * do with dtmf
	 */
	private AutoAttendantTag autoAttendantTag;

	/**
	 * Conference tag
	 */
	private ConferenceTag conferenceTag;
	/**
	 * Constructor
	 */
	public ProfileTag() {
		super();
	}

	/**
	 * Returns regex to match a header address of the request
	 * 
	 * @return String regex
	 */
	public String getRegex() {
		// The regex is expected in "Header: pattern" form. Null means the To header matched with
		// ".*".
		return regex;
	}

	/**
	 * Set regex to match a header address of the request
	 * 
	 * @param regex
	 *            regex
	 */
	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * Returns time specification
	 * 
	 * @return String time
	 */
	public String getTime() {
		// The time is expected as "days HH:MM-HH:MM". Null means every day, from 0:00 to 23:59.
		return time;
	}

	/**
	 * Sets time specificaton
	 * 
	 * @param time
	 *            time
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Returns max call time - the amount of time a call can last for certain profile
	 * @return int maxCallTime
	 */
	public int getMaxCallTime() {
		return maxCallTime;
	}

	/**
	 * Sets max call time for call type from certain profile
	 * @param maxCallTime
	 *          set the maxCallTime
	 */
	public void setMaxCallTime(int maxCallTime) {
		this.maxCallTime = maxCallTime;
	}

	/**
	 * Returns SendMailTag for detailed sending email(s)
	 * @return SendMailTag
	 */
	public SendMailTag getSendMailTag() {
		return sendMailTag;
	}

	/**
	 * Sets SendMailTag for detailed sending email(s)
	 * @param sendMailTag
	 *          sendMailTag
	 */
	public void setSendMailTag(SendMailTag sendMailTag) {
		this.sendMailTag = sendMailTag;
	}

	/**
	 * Returns auto attendant tag from profile
	 * 
	 * @return AutoAttendantTag
	 */
	public AutoAttendantTag getAutoAttendantTag() {
		return autoAttendantTag;
	}

	/**
	 * Sets auto attendant tag from profile
	 * 
	 * @param autoAttendantTag
	 *            auto attendant tag
	 */
	public void setAutoAttendantTag(AutoAttendantTag autoAttendantTag) {
		this.autoAttendantTag = autoAttendantTag;
	}

	/**
	 * Returns conference tag from profile
	 * @return ConferenceTag
	 */
	public ConferenceTag getConferenceTag() {
		return conferenceTag;
	}

	/**
	 * Sets conference tag for a profile
	 * @param conferenceTag
	 * 		  conferencetag
	 */
	public void setConferenceTag(ConferenceTag conferenceTag) {
		this.conferenceTag = conferenceTag;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The conference tag and the middle audio file are not included in this text.
		return "Profile [maxCallTime=" + this.maxCallTime + ", playAudioFile=" + this.playAudioFile
				+ ", playByeAudioFile=" + this.playByeAudioFile + ", regex=" + this.regex + ", time=" + this.time
				+ ", recorddirectory=" + this.recordDirectory + ", keepRecordData=" + this.keepRecordData + (this.sendMailTag == null? "":" mailSettings=" + this.sendMailTag.toString()) + (this.autoAttendantTag == null ? "" : " autoAttendant=" + this.autoAttendantTag.toString()) + "]";
	}
}
