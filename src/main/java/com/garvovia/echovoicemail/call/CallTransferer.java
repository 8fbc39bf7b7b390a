/*
 * Places an outgoing SIP call that carries a locally built SDP offer and, once answered, bridges
 * audio between the media manager's receiver and transmitter and a new RTP transceiver. The
 * constructor prepares the transceiver and SDP, and `createAndSendInvite` sends the INVITE and
 * keeps its client transaction and dialog. The SIP callbacks then react to the answer, using
 * `checkCallID` to ignore other calls: ring tone on ringing, ACK and media start on 200 OK,
 * teardown on errors or a remote BYE. `stop` tears down locally, sending a BYE or a CANCEL
 * depending on the dialog state. Outcomes go to the `ITransferStateListener`, and
 * `createAndSendInvite` must run before any callback or `stop`, since it sets `callId` and
 * `dialog`.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.protocol.sip.IDialogMessageProcessor;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.media.AudioTransciever;
import com.garvovia.utilities.ApplicationLogger;
import com.sun.mc.softphone.media.AudioReceiver;
import com.sun.mc.softphone.media.AudioTransmitter;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.voip.TreatmentDoneListener;
import com.sun.voip.TreatmentManager;

import gov.nist.javax.sip.message.SIPMessage;

import java.io.IOException;
import java.text.ParseException;
import java.util.Random;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public class CallTransferer implements IDialogMessageProcessor, TreatmentDoneListener
{
  /**
   * Played through the transmitter as a treatment while the far end is ringing, and stopped once
   * the call is answered.
   */
  private final String RING_TONE = "ring_tone.au";
  private Logger log = ApplicationLogger.getLogger();
  private String username;
  private SipLayer sipLayer;
  private MessageUtilities messageUtils;
  private AudioTransciever audioTransciever;
  private Dialog dialog;
  private ClientTransaction sentInviteTransaction;

  private CallIdHeader callId;
  /**
   * Numbers only the INVITE; the BYE is created by the dialog, and the ACK takes the CSeq number
   * of the 200 OK.
   */
  private long cseq;
  private String to;
  private String localIpAddress;
  /**
   * Generated once in the constructor and sent as the INVITE body; left null if generation throws.
   */
  private String sentSdp;

  private AudioReceiver audioReceiver;
  private AudioTransmitter audioTransmitter;

  /**
   * Told of success on 200 OK, of failure on 4xx and other error responses, and of the end on a
   * remote BYE.
   */
  private ITransferStateListener transferStateListener;

  public CallTransferer(String username, SipLayer sipLayer, MessageUtilities messageUtils,
      String localIpAddress, MediaManager mediaManager,
      ITransferStateListener stateListener) throws IOException
  {
    this.username = username;
    this.sipLayer = sipLayer;
    this.messageUtils = messageUtils;
    this.localIpAddress = localIpAddress;
    this.audioReceiver = mediaManager.getAudioReceiver();
    this.audioTransmitter = mediaManager.getAudioTransmitter();
    this.transferStateListener = stateListener;

    Random rand = new Random();
    // `nextInt(16382)` yields 0..16381, so the port lies in 49152..65533, inside the dynamic port
    // range.
    int port = 49152 + rand.nextInt(16382);

    try
    {
      // The transceiver reuses the media manager's RTP socket and sender packet rather than
      // opening its own.
      audioTransciever = new AudioTransciever(localIpAddress, port,
          audioReceiver.getMediaInfo(), mediaManager.getRtpSocket(),
          audioTransmitter.getRtpSenderPacket());
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
      // Rethrown so the caller never gets a transferer without a transceiver.
      throw e1;
    }

    try
    {
      sentSdp = audioTransciever.generateSdp(username);
    }
    catch (IOException e)
    {
      // An SDP failure is only printed; construction still succeeds.
      e.printStackTrace();
    }
  }

  public void createAndSendInvite(String to) throws SipException, ParseException,
      InvalidArgumentException
  {
    this.to = to;
    SipProvider sipProvider = sipLayer.getSipProvider();
    // This Call-ID is what `checkCallID` matches every later response and BYE against.
    this.callId = sipProvider.getNewCallId();
    // random initial CSeq, never 0
    int cs = (int) (Math.random() * 10000);
    if (cs == 0)
    {
      cs = 1;
    }
    // `Math.random() * 10000` truncates to 0..9999, and 0 is raised to 1, so the CSeq is 1..9999.
    cseq = cs;
    Request invite = messageUtils.createRequest(to, username, "INVITE", callId, cseq, localIpAddress,
        sipLayer.getListeningPort(), "UDP", null);
    ContactHeader contactHeader = messageUtils.createContactHeader(username, "UDP");
    invite.addHeader(contactHeader);

    // Advertises support for the Replaces extension, as used in call transfer.
    SupportedHeader supported = messageUtils.getHeaderFactory().createSupportedHeader("replaces");
    invite.addHeader(supported);

    ContentTypeHeader contentTypeHeader = messageUtils.getHeaderFactory().createContentTypeHeader(
        "application", "sdp");
    invite.setContent(sentSdp.getBytes(), contentTypeHeader);

    log.info(invite.toString());

    // The transaction is kept because `createAndSendCancel` builds its CANCEL from it.
    sentInviteTransaction = sipLayer.getSipProvider().getNewClientTransaction(invite);
    sentInviteTransaction.sendRequest();

    log.info("Message sent");

    // The dialog taken here has no state until a response arrives, which `closeSession` relies on.
    dialog = sentInviteTransaction.getDialog();
    log.info("Dialog state:" + dialog.getState());

  }

  /**
   * A ringing response from this call starts the ring tone; a failure to play it is only printed.
   */
  public void processRinging(ResponseEvent evt)
  {
    if (checkCallID((SIPMessage) evt.getResponse()))
    {
      try
      {
        audioTransmitter.playTreatment(RING_TONE, 0, null);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  public void processSessionProgress(ResponseEvent evt)
  {
  }

  /**
   * On 200 OK it acknowledges the answer, feeds the answer SDP to the transceiver, and starts
   * media before reporting success. A failed ACK is only logged, and media still starts.
   */
  public void processInviteOK(ResponseEvent evt)
  {

    if (checkCallID((SIPMessage) evt.getResponse()))
    {
      Response response = evt.getResponse();
      // Replaces the dialog with the answered one, whose CONFIRMED state makes `closeSession`
      // choose BYE.
      dialog = evt.getDialog();

      log.info("dialog state " + dialog.getState());

      CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

      try
      {
        // The ACK must carry the CSeq number of the INVITE being answered, taken here from the 200
        // OK.
        Request ackRequest = dialog.createAck(cseq.getSeqNumber());
        log.info("ACK created");
        ViaHeader via = (ViaHeader) ackRequest.getHeader(ViaHeader.NAME);
        // The Via host is forced to the configured local address, as in the BYE.
        via.setHost(localIpAddress);
        log.info(ackRequest.toString());
        dialog.sendAck(ackRequest);
        log.info("ACK sent");
      }
      catch (SipException e1)
      {
        log.error("Error while sending ACK", e1);
      }
      catch (InvalidArgumentException e1)
      {
        log.error("Error while sending ACK", e1);
      }
      catch (ParseException e)
      {
        log.error("Error while creating ACK", e);
      }

      // The response body is read as the remote SDP, converted with the platform charset.
      audioTransciever.initialize(new String(response.getRawContent()));
      audioTransciever.start();
      log.info("audio transciever started");

      // Registered as a packet listener so audio received by the media manager reaches the
      // transceiver.
      audioReceiver.addPacketListener(audioTransciever);

      // The ring tone is stopped before the transmitter is marked done.
      audioTransmitter.stopTreatment();
      audioTransmitter.done();
      transferStateListener.transferSuccessful();
    }

  }

  public void processRedirection(ResponseEvent evt)
  {
  }

  /**
   * Any client error for this call stops the ring tone and the transceiver and reports failure.
   */
  public void processClientError(ResponseEvent evt)
  {
    if (checkCallID((SIPMessage) evt.getResponse()))
    {
      // the call cannot be set up: stop the ring tone and the media
      audioTransmitter.stopTreatment();
      audioTransciever.stop();

      transferStateListener.transferUnsuccessful();
    }
  }

  /**
   * A BYE for another call is ignored and gets no response here.
   */
  public void processBye(RequestEvent evt, ServerTransaction st)
  {
    Request bye = evt.getRequest();
    // Acknowledge BYE with an OK

    if (checkCallID((SIPMessage) bye))
    {
      log.info("stopping audio transciever");
      audioReceiver.removePacketListener(audioTransciever);
      audioTransciever.stop();

      // Unregistering stops the SIP layer from routing further dialog messages here.
      sipLayer.removeDialogCallback(this);
      // The listener is told before the 200 OK is sent, and teardown happens even if the response
      // fails.
      transferStateListener.transferFinished();

      try
      {
        Response response = messageUtils.createResponse(Response.OK, bye);
        st.sendResponse(response);
      }
      catch (ParseException e)
      {
        e.printStackTrace();
      }
      catch (SipException e)
      {
        e.printStackTrace();
      }
      catch (InvalidArgumentException e)
      {
        e.printStackTrace();
      }

      log.info("200 OK after BYE sent");

    }
  }

  public void processByeOK(ResponseEvent evt)
  {
  }

  public void processError(ResponseEvent evt)
  {
    // a server or global failure ends the transfer as a client error does
    processClientError(evt);
  }

  /**
   * Before `createAndSendInvite` runs, `callId` is null, so `equals` returns false and every
   * message is ignored.
   */
  private boolean checkCallID(SIPMessage message)
  {
    CallIdHeader receivedCallID = message.getCallId();

    if (receivedCallID.equals(callId))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public void treatmentDoneNotification(TreatmentManager treatmentManager)
  {
  }

  /**
   * Local teardown: media is detached and stopped, and the callback is removed before the closing
   * request goes out. No listener is notified.
   */
  public void stop() throws InvalidArgumentException, SipException, ParseException
  {
    audioReceiver.removePacketListener(audioTransciever);
    audioTransciever.stop();
    sipLayer.removeDialogCallback(this);
    closeSession();
  }

  /**
   * A TERMINATED dialog matches neither branch and nothing is sent.
   */
  private void closeSession() throws InvalidArgumentException, SipException, ParseException
  {
    // close the session using CANCEL or BYE depending on state; before any response the dialog
    // has no state yet
    if (DialogState.CONFIRMED.equals(dialog.getState()))
    {
      createAndSendBye();
    }
    else if (dialog.getState() == null || dialog.getState().equals(DialogState.EARLY))
    {
      createAndSendCancel();
    }
  }

  /**
   * The CANCEL is derived from the INVITE transaction so it matches that INVITE, and it is sent on
   * its own client transaction.
   */
  private void createAndSendCancel() throws SipException
  {
    // send the cancel too
    Request cancel = sentInviteTransaction.createCancel();

    log.debug("CANCEL created");
    log.debug(cancel.toString());

    ClientTransaction cancelTid = sipLayer.getSipProvider().getNewClientTransaction(cancel);
    log.debug("new client transation created");
    cancelTid.sendRequest();
    log.debug("CANCEL request sent");
  }

  private void createAndSendBye() throws InvalidArgumentException, SipException, ParseException
  {
    // The dialog supplies the Call-ID, tags and sequence numbering, and Max-Forwards 70 and the
    // Via host are set here.
    Request bye = dialog.createRequest("BYE");

    MaxForwardsHeader mf = messageUtils.getHeaderFactory().createMaxForwardsHeader(70);
    bye.addHeader(mf);

    ViaHeader via = (ViaHeader) bye.getHeader(ViaHeader.NAME);
    via.setHost(localIpAddress);

    log.info(bye);
    ClientTransaction ct = sipLayer.getSipProvider().getNewClientTransaction(bye);
    // Sent through the dialog rather than the transaction alone, so the dialog tracks the BYE.
    dialog.sendRequest(ct);

    log.info("BYE request sent");
  }
}
