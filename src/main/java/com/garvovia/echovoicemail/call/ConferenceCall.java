/*
 * Answers an incoming call, plays one second of comfort noise, then plays the profile's audio
 * file, and neither records nor reacts to the timer. `start` queues the noise before starting
 * media. `treatmentDoneNotification` chains the audio file once the noise ends, and the end of the
 * audio file matches no branch. `send200OK` answers the INVITE with the SDP, a new To tag,
 * Contact, Allow and an extension header, then takes the dialog from the server transaction.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.ICallEndListener;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.text.ParseException;

import javax.sdp.SdpException;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.AllowHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ConferenceCall extends Call
{

  public ConferenceCall(ProfileTag profile, SipLayer sipLayer, MessageUtilities messageUtils,
      ServerTransaction st, Request request, String localIP, String username,
      ICallEndListener listener) throws SipException, SdpException
  {
    super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
  }

  /**
   * Only the end of the comfort noise triggers anything; a failure to play the audio file ends the
   * call through the listener, using this call's key.
   */
  public void treatmentDoneNotification(TreatmentManager treatmentManager)
  {
    String treatment = treatmentManager.getSourceId();
    log.info("treatmentDoneNotification with source id " + treatment);

    if (treatment.equalsIgnoreCase("comfort_noise.1s.au"))
    {
      try
      {
        mediaManager.playTreatment(audioFile, 0, this);
      }
      catch (IOException e)
      {
        log.error("Cannot play treatment using", e);
        callEndListener.endCall(key);
      }
    }
  }

  /**
   * The treatment is queued before the media manager starts, so the noise is the first thing
   * heard.
   */
  @Override
  public void start() throws IOException
  {
    log.info("call started");
    mediaManager.playTreatment("comfort_noise.1s.au", 0, this);
    mediaManager.start();
  }

  /**
   * Conference calls have no time limit action.
   */
  @Override
  public void timerFired() throws IOException
  {
  }

  @Override
  protected void send200OK() throws ParseException, SipException, InvalidArgumentException
  {
    Response response = messageUtils.createResponse(Response.OK, invite);

    // Add a new To tag to the message
    ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
    // A new To tag marks the answer as coming from this side of the dialog.
    toHeader.setTag(messageUtils.createTag());
    ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
    response.addHeader(contactHeader);

    ContentTypeHeader contentTypeHeader = messageUtils.getHeaderFactory().createContentTypeHeader(
        "application", "sdp");
    response.setContent(sentSdp.getBytes(), contentTypeHeader);

    AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(
        MessageUtilities.getAllowedMethods());
    response.addHeader(allowHeader);

    // Adds a custom header whose value is the fixed text "123".
    Header extensionHeader = messageUtils.getHeaderFactory().createHeader("X-GarvoVia-Conference-ID",
        "123");
    response.addHeader(extensionHeader);

    log.info(response.toString());
    inviteServerTransaction.sendResponse(response);
    log.info("Response 200 OK was sent.");

    // The dialog is read after sending, once the answer has been given.
    dialog = inviteServerTransaction.getDialog();
    log.info("Dialog updated");
  }

}
