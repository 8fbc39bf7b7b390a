package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.ICallEndListener;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.utilities.ApplicationLogger;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.TreatmentDoneListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.sdp.SdpException;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.AllowHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * One incoming call: the INVITE with its transaction and dialog, and the media session that plays
 * to and records the caller. The subclasses decide what the call does once the ACK starts it.
 */
public abstract class Call implements TreatmentDoneListener
{
  protected Logger log = ApplicationLogger.getLogger();
  /** The profile that took the call; null for a call that is only declined */
  protected ProfileTag profile;
  protected SipLayer sipLayer;
  protected MessageUtilities messageUtils;
  protected String username;
  protected String localIpAddress;
  protected Request invite;
  protected ServerTransaction inviteServerTransaction;
  protected Dialog dialog;
  protected String key;
  /** user@host of the To and From addresses */
  protected String to;
  protected String from;
  protected Date startTime;
  protected String audioFile;
  protected String byeAudioFile;
  protected String recordDirectory;
  /** The recording, relative to recordDirectory */
  protected String fileName;
  protected String sentSdp;
  protected Timer callTimer;
  protected MediaManager mediaManager;
  protected ICallEndListener callEndListener;

  private String remoteIpAddress;
  private int remotePort;
  private CallStatus status;

  /**
   * Throws SdpException when the INVITE has no body.
   */
  public Call(ProfileTag profile, SipLayer sipLayer, MessageUtilities messageUtils,
      ServerTransaction st, Request invite, String localIP, String username,
      ICallEndListener listener) throws SipException, SdpException
  {
    this.profile = profile;
    this.sipLayer = sipLayer;
    this.messageUtils = messageUtils;
    this.invite = invite;
    this.localIpAddress = localIP;
    this.username = username;
    this.callEndListener = listener;
    // The same key is used for the service's call list.
    key = computeKey(invite);
    to = MessageUtilities.extractAddress(((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress());
    from = MessageUtilities.extractAddress(((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress());
    startTime = new Date();

    if (invite.getRawContent() == null)
    {
      throw new SdpException("The INVITE has no SDP body");
    }
    String sdp = new String(invite.getRawContent());
    remoteIpAddress = messageUtils.getIpAddress(sdp);
    remotePort = messageUtils.getPort(sdp, "audio");
    // after the SDP is read, so that an INVITE whose SDP cannot be read can still be answered
    if (st == null)
    {
      st = sipLayer.getSipProvider().getNewServerTransaction(invite);
    }
    this.inviteServerTransaction = st;

    // For a declined call the prompts and the record directory stay null.
    if (profile != null)
    {
      audioFile = profile.getPlayAudioFile();
      byeAudioFile = profile.getPlayByeAudioFile();
      recordDirectory = profile.getRecordDirectory();
    }
  }

  /**
   * The same key for every request of one call: its Call-ID.
   */
  public static String computeKey(Request request)
  {
    // Every request and response of one call shares its Call-ID, so any of them finds the call.
    return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
  }

  public abstract void start() throws IOException;

  public abstract void timerFired() throws IOException;

  /**
   * Opens the media session towards the caller and answers the INVITE with its SDP.
   */
  public void initialize() throws IOException, ParseException, SipException, InvalidArgumentException
  {
    // sentSdp must be set before send200OK, which copies it into the 200 OK.
    mediaManager = new MediaManager(localIpAddress, remoteIpAddress, remotePort);
    sentSdp = MessageUtilities.createSdp(username, localIpAddress, mediaManager.getLocalPort(),
        mediaManager.getAudioReceiver().getMediaInfo());
    send200OK();
  }

  protected void send200OK() throws ParseException, SipException, InvalidArgumentException
  {
    Response response = createOKWithSdp(invite);
    ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
    // The To tag created here is the local tag of the dialog the 200 OK opens.
    toHeader.setTag(messageUtils.createTag());
    log.info(response.toString());
    inviteServerTransaction.sendResponse(response);
    log.info("Response 200 OK was sent.");
    // Read only after the 200 OK is sent. Until then dialog is null and endCall() cannot be used.
    dialog = inviteServerTransaction.getDialog();
  }

  private Response createOKWithSdp(Request request) throws ParseException
  {
    Response response = messageUtils.createResponse(Response.OK, request);
    ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
    response.addHeader(contactHeader);
    ContentTypeHeader contentTypeHeader = messageUtils.getHeaderFactory().createContentTypeHeader(
        "application", "sdp");
    response.setContent(sentSdp.getBytes(), contentTypeHeader);
    AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(
        MessageUtilities.getAllowedMethods());
    response.addHeader(allowHeader);
    return response;
  }

  public void declineCall() throws ParseException, SipException, InvalidArgumentException
  {
    // Needs no media session, so it can run before or without initialize().
    inviteServerTransaction.sendResponse(messageUtils.createResponse(Response.BUSY_HERE, invite));
    log.info("Response 486 Busy Here was sent.");
  }

  /**
   * Hangs up: BYE in the dialog.
   */
  public void endCall() throws InvalidArgumentException, SipException, ParseException
  {
    // Requires the dialog set by send200OK().
    Request bye = dialog.createRequest(Request.BYE);
    // the stack listens on every address, so the Via names the local one
    ((ViaHeader) bye.getHeader(ViaHeader.NAME)).setHost(localIpAddress);
    ClientTransaction ct = sipLayer.getSipProvider().getNewClientTransaction(bye);
    dialog.sendRequest(ct);
    log.info("BYE request sent");
  }

  /**
   * Answers the caller's BYE.
   */
  public void endCall(ServerTransaction st, Request bye) throws SipException,
      InvalidArgumentException, ParseException
  {
    sendResponse(st, bye, Response.OK);
    log.info("200 OK after BYE sent");
  }

  /**
   * Answers the CANCEL with 200 OK and the INVITE with 487 Request Terminated.
   */
  public void cancelCall(ServerTransaction st, Request cancel) throws SipException,
      InvalidArgumentException, ParseException
  {
    // Requires the media session, so initialize() must have run.
    mediaManager.stop();
    sendResponse(st, cancel, Response.OK);
    // The CANCEL gets 200 OK on its own transaction. The INVITE then gets 487 on the INVITE
    // transaction.
    inviteServerTransaction.sendResponse(messageUtils.createResponse(Response.REQUEST_TERMINATED, invite));
    log.info("Call cancelled");
  }

  /**
   * Answers a re-INVITE with the SDP of the call.
   */
  public void processReInvite(ServerTransaction st, Request reInvite) throws ParseException,
      SipException, InvalidArgumentException
  {
    // The same SDP is sent again, so the media address and port stay as they were.
    serverTransaction(st, reInvite).sendResponse(createOKWithSdp(reInvite));
    log.info("Response 200 OK to the re-INVITE was sent.");
  }

  private void sendResponse(ServerTransaction st, Request request, int code) throws ParseException,
      SipException, InvalidArgumentException
  {
    serverTransaction(st, request).sendResponse(messageUtils.createResponse(code, request));
  }

  private ServerTransaction serverTransaction(ServerTransaction st, Request request) throws SipException
  {
    // A null transaction means the stack gave none for the request, so one is made for it.
    return st != null ? st : sipLayer.getSipProvider().getNewServerTransaction(request);
  }

  /**
   * Releases the call: cancels its timer and stops the media session.
   */
  public void finish() throws IOException
  {
    // Only calls that set up a timer have one to cancel.
    if (callTimer != null)
    {
      callTimer.cancel();
    }
    // Like cancelCall, this requires the media session from initialize().
    mediaManager.stop();
  }

  public String getKey()
  {
    return key;
  }

  public CallStatus getStatus()
  {
    return status;
  }

  public void setState(CallStatus status)
  {
    this.status = status;
  }

  public String getRecordedFile()
  {
    return fileName;
  }

  public ProfileTag getProfile()
  {
    return profile;
  }

  public String getTo()
  {
    return to;
  }

  public String getFrom()
  {
    return from;
  }

  public Date getStartTime()
  {
    return startTime;
  }

  /**
   * Calls timerFired() when the call's timer runs out.
   */
  protected class CallTimeTimerTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        // Runs on the timer's thread, not on the thread that handles SIP requests.
        timerFired();
      }
      catch (IOException e)
      {
        log.error("Error when the call timer fired", e);
      }
    }
  }
}
