/*
 * Runs an echo test: it plays comfort noise and the profile's audio file, records the caller for
 * ten seconds, then plays the recording back. The call ends after the playback, framed by an
 * optional middle prompt and goodbye. `start` plays the intro and starts media, and
 * `treatmentDoneNotification` starts recording and the timer when the intro ends. `timerFired`
 * stops recording and plays the outro. The two treatment strings are kept so their source IDs can
 * tell which phase has finished.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.ICallEndListener;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.sun.voip.TreatmentManager;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class EchoCall extends Call
{
  private final String NAME_PREFIX = "tmp_echo_";
  private final int DEFAULT_RECORDING_TIME = 10;
  /**
   * Shared by all echo calls, so each recording in the process gets a distinct number.
   */
  private static final AtomicInteger counter = new AtomicInteger();

  private String introTreatment;
  private String outroTreatment;

  public EchoCall(ProfileTag profile, SipLayer sipLayer, MessageUtilities messageUtils,
      ServerTransaction st, Request request, String localIP, String username,
      ICallEndListener listener) throws SipException, SdpException
  {
    super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
    // Null until recording starts, and reset to null if recording cannot start.
    fileName = null;
  }

  @Override
  public void start() throws IOException
  {
    log.info("call started");
    // The source id of a multi-part treatment is the semicolon-joined list, so this exact string,
    // with its variables filled in, is later compared against it.
    introTreatment = Configuration.replaceVariablesInText(
        "comfort_noise.1s.au;" + audioFile, to, from, null, null, null, 0, null);
    mediaManager.playTreatment(introTreatment, 0, this);
    
    // Media starts after the intro is queued.
    mediaManager.start();
  }

  /**
   * Builds the outro in order: middle prompt, the recording, then the goodbye. For example, with
   * prompt beep.au, directory /rec, file tmp_echo_007.au and goodbye bye.au, the text is
   * "beep.au;/rec/tmp_echo_007.au;bye.au" before variables are filled.
   */
  @Override
  public void timerFired() throws IOException
  {
    log.info("timerFired() has been called");
    mediaManager.stopRecording();

    outroTreatment = "";

    if (profile.getPlayMiddleAudioFile() != null)
    {
      outroTreatment += profile.getPlayMiddleAudioFile() + ";";
    }

    outroTreatment += recordDirectory + "/" + fileName;

    if (byeAudioFile != null)
    {
      outroTreatment += ";" + byeAudioFile;
    }

    outroTreatment = Configuration.replaceVariablesInText(outroTreatment, to, from, null, null, null, 0, null);
    mediaManager.playTreatment(outroTreatment, 0, this);
  }

  public void treatmentDoneNotification(TreatmentManager treatmentManager)
  {
    String treatment = treatmentManager.getSourceId();
    log.info("treatmentDoneNotification with source id " + treatment);

    // Phases are matched case-insensitively against the exact intro and outro texts built earlier.
    if (treatment.equalsIgnoreCase(introTreatment))
    {
      log.info("scheduling the timer");
      callTimer = new Timer();
      // 10 seconds times 1000 gives a 10000 ms recording window.
      callTimer.schedule(new CallTimeTimerTask(), DEFAULT_RECORDING_TIME * 1000);

      int number = counter.incrementAndGet();
      String zeros;

      // Pads to three digits: 7 gives 007, 42 gives 042, and 123 stays 123; numbers above 999 just
      // grow longer.
      if (number < 10)
      {
        zeros = "00";
      }
      else if (number < 100)
      {
        zeros = "0";
      }
      else
      {
        zeros = "";
      }

      fileName = NAME_PREFIX + zeros + number + ".au";

      try
      {
        mediaManager.startRecording(recordDirectory + "/" + fileName, "au");
      }
      catch (IOException e)
      {
        // On failure the call is ended through the listener and `fileName` is cleared.
        log.error("Cannot start recording, specified path does not exist", e);
        fileName = null;
        callEndListener.endCall(key);
      }
    }
    else if (treatment.equalsIgnoreCase(outroTreatment))
    {
      callEndListener.endCall(key);
    }
  }
}
