/*
 * Answers a call, plays a greeting, records the caller to a numbered WAV file, then plays an
 * optional goodbye and hangs up. The constructor resolves the greeting path, reusing a decoded
 * `.wav` beside an unmodified MP3 or decoding the MP3 otherwise. `treatmentDoneNotification`
 * advances by the finished treatment's source ID: noise, then the greeting with a fallback to the
 * default file, then recording with an optional time limit, then the goodbye. `timerFired` stops
 * recording and plays the goodbye, and `finish` stores the recorded time before the superclass
 * finishes.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.ICallEndListener;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.SdpException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;

public class VoiceMailCall extends Call
{
  private final String NAME_PREFIX = "tmp_voicemail_";
  /**
   * Shared by all voicemail calls; it is separate from the echo call counter.
   */
  private static final AtomicInteger counter = new AtomicInteger();
  private String defaultAudioFile;
  /**
   * Zero until `finish` copies it from the media manager.
   */
  private float totalRecordTime;

  public VoiceMailCall(ProfileTag profile, SipLayer sipLayer, MessageUtilities messageUtils,
      ServerTransaction st, Request request, String localIP, String username,
      ICallEndListener listener, String lameDestination) throws SipException, SdpException
  {
    super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
    fileName = null;
    if (profile == null)
    {
      // a call that no profile takes has no greeting: it is only declined
      return;
    }

    // fill in the variables of the audio file path
    audioFile = Configuration.replaceVariablesInText(audioFile, to, from, null, null, new Date(), 0, null);
    
    //only convert file if it is modified
    boolean wasModified = false;
    try
    {
      // If the check throws, `wasModified` stays false and an existing WAV file is reused.
      wasModified = FileUtilities.checkForModification(audioFile);
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    
    // Every ".mp3" in the path is replaced, so "/greet/hello.mp3" becomes "/greet/hello.wav". A
    // path without ".mp3" maps to itself.
    String wavPath = audioFile.replace(".mp3", ".wav");
    File wavFile = new File(wavPath);
        
    if(wavFile.exists() && !wasModified)
    {
      audioFile = wavPath;
    }
    else 
    {
      try
      {
        // The working directory is the text before the last slash, so "/greet/hello.mp3" gives
        // "/greet".
        String workingDirectory = audioFile.substring(0, audioFile.lastIndexOf("/"));
        // if audio is in mp3 format, decode it to wav pcm
        audioFile = Mp3Codec.decodeMp3File(audioFile, lameDestination, workingDirectory);
      }
      catch (IOException e)
      {
        // no need to log, use the specified file
      }
    }
  }

  /**
   * Played only when the greeting itself fails to play.
   */
  public void setDefaultAudioFile(String defaultAudioFile)
  {
    this.defaultAudioFile = defaultAudioFile;
  }
  
  /**
   * Meaningful only after `finish`.
   */
  public float getTotalRecordTime()
  {
    return totalRecordTime;
  }

  @Override
  public void start() throws IOException
  {
    log.info("call started");
    mediaManager.playTreatment("comfort_noise.1s.au", 0, this);
    mediaManager.start();
  }

  /**
   * If there is no goodbye, the call ends right away; if the goodbye fails to play, the call also
   * ends.
   */
  @Override
  public void timerFired() throws IOException
  {
    log.info("timerFired() has been called");
    mediaManager.stopRecording();

    if (byeAudioFile != null)
    {
      try
      {
        // the same text is compared when the goodbye ends
        byeAudioFile = Configuration.replaceVariablesInText(byeAudioFile, to, from, null, null, null, 0, null);
        mediaManager.playTreatment(byeAudioFile, 0, this);
      }
      catch (IOException ex)
      {
        log.error("Cannot play the goodbye " + byeAudioFile, ex);
        callEndListener.endCall(key);
      }
    }
    else
    {
      callEndListener.endCall(key);
    }
  }

  /**
   * The call advances according to which treatment just ended, compared case-insensitively.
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
        log.error("specified file does not exist, using the default " + defaultAudioFile);

        try
        {
          mediaManager.playTreatment(defaultAudioFile, 0, this);
          // Replacing `audioFile` lets the next branch recognize the default greeting's end.
          audioFile = defaultAudioFile;
        }
        catch (IOException ex)
        {
          log.error("Cannot play treatment using", ex);
          callEndListener.endCall(key);
        }
      }
    }
    else if (treatment.equalsIgnoreCase(audioFile))
    {
      int maxCallTime = this.profile.getMaxCallTime();
      // A value of 0 hangs up without recording, and any negative value records with no limit. A
      // positive value sets the limit in seconds, so 60 schedules the timer at 60000 ms.
      if (maxCallTime == 0)
      {
        // do not record, hang up
        callEndListener.endCall(key);
      }
      else
      {
        // start recording, set up the timer
        if (maxCallTime != -1)
        {
          if (maxCallTime > 0)
          {
            // A repeated greeting end does not schedule a second timer.
            if (callTimer == null)
            {
              log.info("scheduling the timer");
              callTimer = new Timer();
              callTimer.schedule(new CallTimeTimerTask(), this.profile.getMaxCallTime() * 1000);
            }
          }
        }

        int number = counter.incrementAndGet();
        String zeros;
        // Pads to three digits, so 5 gives tmp_voicemail_005.wav.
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

        this.fileName = NAME_PREFIX + zeros + number + ".wav";

        try
        {
          mediaManager.startRecording(recordDirectory + "/" + fileName, "wav");
        }
        catch (IOException e)
        {
          log.error("Cannot start recording, specified path does not exist", e);
          fileName = null;
          callEndListener.endCall(key);
        }
      }
    }
    else if (treatment.equalsIgnoreCase(byeAudioFile))
    {
      callEndListener.endCall(key);
    }
  }

  /**
   * Recording is stopped first so the total time also covers a caller hang-up, and the superclass
   * finishes last.
   */
  @Override
  public void finish() throws IOException
  {
    // stop recording if not already stopped i.e. call hanged up
    mediaManager.stopRecording();

    totalRecordTime = mediaManager.getTotalRecordTime();

    super.finish();
  }
}
