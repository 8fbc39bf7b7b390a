/*
 * Runs an auto attendant call as a state machine over configured items. start builds the root
 * state, processState loads a state's task list and processCurrentTask pulls the next task, which
 * processTask runs. Play, record and transfer tasks wait for an event. End of playback, an
 * accepted DTMF key, a timer, a transfer callback or a NOTIFY then either advances the shared task
 * iterator or runs the task list of the state chosen by a matching condition. Delete, copy, go-to
 * and executable tasks continue at once. The handlers share currentState, the iterator,
 * dialedKeys, the last matched DTMF condition and two timers.
 */
package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.ICallEndListener;
import com.garvovia.echovoicemail.configuration.AutoAttendantTag;
import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ItemTag;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.configuration.actions.conditions.BusyCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.Condition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.CopyFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.DeleteFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.GoToTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.PlayFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RecordFileTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.RunExecutableTask;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;
import com.garvovia.echovoicemail.configuration.actions.tasks.TransferTask;
import com.garvovia.echovoicemail.protocol.sip.MessageUtilities;
import com.garvovia.echovoicemail.protocol.sip.SipLayer;
import com.garvovia.echovoicemail.utilities.ActionParser;
import com.garvovia.echovoicemail.utilities.FileUtilities;
import com.garvovia.echovoicemail.utilities.Mp3Codec;
import com.garvovia.echovoicemail.utilities.RunExecutable;
import com.garvovia.echovoicemail.utilities.WavFileProcessor;
import com.sun.voip.DtmfListener;
import com.sun.voip.TreatmentManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.sdp.SdpException;
import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AllowHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Auto attendant call handler. Handles current call state and executes correct sequence of actions.
 */
public class AutoAttendantCall extends Call implements DtmfListener, ITransferStateListener {
  /** The time between two consecutive DTMF detection in ms */
  private static final int DTMF_THRESHOLD = 250;
  /**
   * Seconds, multiplied by 1000 when scheduled; it caps a recording whose end condition is a DTMF
   * key rather than a timeout.
   */
  private static final int MAX_RECORDING_TIME = 60;
  /** Automatically crop out the DTMF tone after this time */
  private static final int DEFAULT_CROP_TIME = 1500;
  /**
   * Played when a play string cannot be started; treatmentDoneNotification ends the call when this
   * treatment finishes.
   */
  private static final String ERROR_TREATMENT = "not_configured.wav";

  /**
   * Supplies the root item at start and the items looked up by id for go-to tasks; start needs it
   * to be non-null.
   */
  private AutoAttendantTag autoAttendantTag;
  /**  lame encoder path */
  private String lameDestination;
  /**
   * Working directory for executables, and the base used to resolve an executable to an absolute
   * path when the first run fails.
   */
  private String path;
  /**
   * Only start and a go-to task assign this, so the DTMF, timeout and busy conditions in force are
   * those of the last item entered, even while running the tasks of a state reached through a
   * condition.
   */
  private AutoAttendantState currentState;
  /**
   * Its type decides how DTMF keys, the timer and transfer events are treated, e.g. keys during a
   * record task never reach the menu.
   */
  private Task currentTask;
  private LinkedList<Task> tasks = new LinkedList<Task>();
  /**
   * Cursor shared by every event handler; each processCurrentTask call advances it by exactly one
   * task.
   */
  private ListIterator<Task> taskListIterator;
  /**
   * Last matched DTMF condition; replaceVariables gets dialed keys only when this is set, and its
   * pattern only when it is a regex.
   */
  private DtmfCondition currentDtmfCondition;
  /**
   * Set by scheduleTimer and passed back to currentState in timerFired to pick the timeout branch.
   */
  private TimeoutCondition currentTimeoutCondition;
  /**
   * The play string most recently sent to the media manager; playback-done events for any other id
   * except the error treatment are ignored.
   */
  private String currentTreatment;
  /**
   * Set once a 200 OK to a NOTIFY has been sent.
   */
  private boolean notifyResponseSent;

  /**
   * Client transaction of the REFER sent by createAndSendRefer.
   */
  private ClientTransaction referTransaction;

  /**
   * Starts at 0, so the first key is always far outside the duplicate window and lastDtmfDetected,
   * still null then, is never compared.
   */
  private long lastTimeDtmfDetected;
  private String lastDtmfDetected;
  private int lastTypeDtmfDetected;
  private int firstTypeDtmfDetected;
  private int timesDetected;

  /**
   * Stops a recording after its timeout or after MAX_RECORDING_TIME; cancelled when the end key
   * arrives or the call is released.
   */
  private Timer recordingTimer;
  /**
   * recordDirectory plus the resolved file name; the file and its .stamp companion are deleted
   * when the call is released.
   */
  private String recordingPath;

  /**
   * DTMF conditions of currentState, rebuilt whenever currentState changes; the exact-match lookup
   * relies on DtmfCondition's own equals and hashCode.
   */
  private Set<DtmfCondition> dtmfConditions;
  /**
   * Keys collected since the last reset; processTask clears it after each task that completes its
   * branch, and go-to and transfer clear it too.
   */
  private String dialedKeys;

  /**
   * Non-null only while a transfer is in progress; timeout, busy, finished and release paths each
   * stop or drop it.
   */
  private CallTransferer callTransferer;

  /**
   * Call sets up SIP and media; lameDestination is the decoder used to turn mp3 prompts into wav
   * and path is the working directory for executables.
   */
  public AutoAttendantCall(ProfileTag profile, SipLayer sipLayer, MessageUtilities messageUtils,
      ServerTransaction st, Request request, String localIP, String username, ICallEndListener listener,
      String lameDestination, String path) throws SipException, SdpException {
    super(profile, sipLayer, messageUtils, st, request, localIP, username, listener);
    // a call that no profile takes has no menu: it is only declined
    this.autoAttendantTag = profile == null ? null : profile.getAutoAttendantTag();
    this.lameDestination = lameDestination;
    this.path = path;
    // Starts empty so the first accepted key forms the whole dialed string.
    dialedKeys = "";
  }

  /**
   * Playback-done callback. The error treatment ends the call; the current play string starts the
   * state timeout, if any, and advances to the next task. Any other treatment id is ignored.
   */
  public void treatmentDoneNotification(TreatmentManager treatmentManager) {
    String treatment = treatmentManager.getId();
    log.info("treatmentDoneNotification with source id " + treatment);
    if (treatment.equalsIgnoreCase(ERROR_TREATMENT)) {
      log.error("End of error treatment, ending the call");
      callEndListener.endCall(key);
    } else if (treatment.equalsIgnoreCase(currentTreatment)) {
      if (currentState.hasTimeOut()) { // if timeout condition is configured, start the timer
        // processTask cancels the timer again, so the timeout only keeps running when no task
        // follows, i.e. after the last prompt of the list, unless the next task reschedules it.
        scheduleTimer();
      }
      try {
        processCurrentTask(); // process next task
      } catch (IOException e) {
        log.error("Cannot process the next task, ending the call", e);
        callEndListener.endCall(key);
      }
    }
  }
  /**
   * Registers this call for DTMF before starting media, then builds the root state, collects its
   * DTMF conditions and runs its task list.
   */
  @Override
  public void start() throws IOException {
    log.info("call started");
    mediaManager.addDtmfListener(this);
    mediaManager.start();
    ItemTag rootItem = autoAttendantTag.getRootItem();
    currentState = new AutoAttendantState(rootItem);
    timesDetected = 0;
    dtmfConditions = new HashSet<DtmfCondition>();
    for (Condition cond : currentState.getConditions()) {
      if (cond instanceof DtmfCondition) {
        dtmfConditions.add((DtmfCondition) cond);
      }
    }
    processState(currentState); // starts the auto attendant state machine from the root item
  }

  /**
   * Follows the timeout branch of currentState. A transfer still in progress is stopped first, so
   * the timeout branch does not run beside it. With no timeout branch the call is left as it is.
   */
  @Override
  public void timerFired() throws IOException {
    log.info("timer fired");
    if ((currentTask instanceof TransferTask) && (callTransferer != null)) {
      try {
      callTransferer.stop();
      } catch (InvalidArgumentException e) {
        log.error("Error while creating SIP message", e);
      } catch (SipException e) {
        log.error("Error while sending SIP message", e);
      } catch (ParseException e) {
        log.error("Error while creating SIP message", e);
      }
      callTransferer = null;
    }
    AutoAttendantState aas = null;
    try {
      // currentTimeoutCondition was set by scheduleTimer, which only runs when the state has a
      // timeout.
      aas = currentState.getNext(currentTimeoutCondition);
    } catch (InvalidChoiceException e) {
      log.error("No timeout condition for current state");
      return;
    }
    processState(aas);
  }

  /**
   * Drops repeated reports of a key. During a record task, only the configured end key acts.
   * Otherwise each key is appended to dialedKeys and tested against the state's DTMF conditions.
   */
  public void dtmfDetected(String keys, int detected) {
    log.info("dtmf detected: " + keys + "type = " + detected);
    if (timesDetected == 0) {
      firstTypeDtmfDetected = detected;
    }
    long now = System.currentTimeMillis();
    // Example: "5" at 1000 ms and again at 1180 ms gives 180 < 250, so it is skipped; the
    // timestamp is refreshed, so another "5" at 1300 ms is skipped too, and a repeating key keeps
    // extending the window.
    if (((now - lastTimeDtmfDetected) < DTMF_THRESHOLD) && lastDtmfDetected.equals(keys)) { // filter out duplicates
      lastTimeDtmfDetected = System.currentTimeMillis();
      lastDtmfDetected = keys;
      lastTypeDtmfDetected = detected;
      timesDetected++;
      log.info("skipping key " + keys);
      return;
    }
    lastTimeDtmfDetected = System.currentTimeMillis();
    lastDtmfDetected = keys;
    lastTypeDtmfDetected = detected;
    // check if we are recording and if so do not rely on TimeoutCondition
    if (currentTask instanceof RecordFileTask) {
      RecordFileTask rft = (RecordFileTask) currentTask;
      // Keys other than the end key are neither recorded in dialedKeys nor matched while
      // recording; the return below discards them.
      if (rft.getEndCondition() instanceof DtmfCondition) {
        if (((DtmfCondition) rft.getEndCondition()).getDtmf().equalsIgnoreCase(keys)) {
          // Cancelled first so RecordingTimerTask cannot also stop the recording and advance the
          // list a second time.
          recordingTimer.cancel();
          mediaManager.stopRecording();
          log.info("first dtmf = " + firstTypeDtmfDetected);
          int cropTime = rft.getCropTime();
          // A crop time of 0 means the file is kept whole.
          if (cropTime != 0) {
            // wait a bit to make sure file is closed before crop
            // TODO: let onPlayDone do the crop
            try {
              Thread.sleep(100);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
            try {
              log.info("file will be cropped, crop time is " + cropTime);
              WavFileProcessor.cropFile(recordingPath, cropTime);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          try {
            // Recording is over, so the list moves on to the task after the record task.
            processCurrentTask();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      return;
    }
    // Each accepted key restarts the state timeout, so the caller gets the full timeout counted
    // from the last key; scheduleTimer does nothing without a timeout.
    cancelTimer();
    scheduleTimer();
    // Example: "1" then "2" gives "12", which is tested as a whole, first exactly and then against
    // the regex conditions.
    dialedKeys += keys;
    log.info("dialed keys=" + dialedKeys);
    DtmfCondition c = new DtmfCondition();
    c.setDtmf(dialedKeys);
    AutoAttendantState aas = testDtmfCondition(c);
    // No match yet: keep the keys and wait for more, e.g. "1" when only "12" is configured.
    if (aas == null) {
      return;
    }
    try {
      processState(aas);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Counters restart once a state change has been run.
    timesDetected = 0;
    firstTypeDtmfDetected = 0;
  }

  /**
   * Tries an exact match of the dialed keys first, then each regex condition against the whole
   * dialed string; String.matches needs a full match, so "1[0-9]" matches "12" but not "1" or
   * "123". HashSet order is not fixed, so with several matching regexes the winner is not fixed
   * either. Returns null on no match or when the state has no branch for it.
   */
  private AutoAttendantState testDtmfCondition(DtmfCondition cond) {
    if (dtmfConditions.contains(cond)) {
      currentDtmfCondition = cond;
      try {
        return currentState.getNext(cond);
      } catch (InvalidChoiceException e) {
        log.info("user dialed Invalid DTMF key");
        return null;
      }
    }
    for (DtmfCondition dtmfCond : dtmfConditions) {
      if (dtmfCond.isRegex()) {
        if (dialedKeys.matches(dtmfCond.getDtmf())) {
          log.info("keys match the regexp");
          currentDtmfCondition = dtmfCond;
          try {
            return currentState.getNext(dtmfCond);
          } catch (InvalidChoiceException e) {
            log.error("user dialed Invalid DTMF key combination");
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * The timeout is cancelled so timerFired cannot stop a connected transfer.
   */
  public void transferSuccessful() {
    log.info("transfer was successful, relaying streams");
    cancelTimer();
  }

  /**
   * Busy or failed transfer: runs the busy branch of currentState. processTask also calls this
   * when the INVITE cannot be sent.
   */
  public void transferUnsuccessful() {
    log.info("transfer URI is busy");
    cancelTimer();
    try {
      processState(currentState.getNext(new BusyCondition()));
    } catch (InvalidChoiceException e) {
      log.error("No busy condition for current state");
    } catch (IOException e) {
      log.error("IO Exception", e);
    }
    callTransferer = null;
  }

  /**
   * The transfer target hung up, so the whole call ends; the transferer is dropped first so
   * releaseCall does not stop it again.
   */
  public void transferFinished() {
    log.info("transfer target ended the call");
    callTransferer = null; // it has already stopped
    callEndListener.endCall(key);
  }

  /**
   * Both ways of ending the call release the transfer, recording timer and recording before Call
   * ends the dialog.
   */
  @Override
  public void endCall(ServerTransaction st, Request request) throws SipException, InvalidArgumentException, ParseException {
    releaseCall();
    super.endCall(st, request);
  }

  @Override
  public void endCall() throws InvalidArgumentException, SipException, ParseException {
    releaseCall();
    super.endCall();
  }

  /**
   * Stops the transfer and the recording timer and deletes the recording, however the call ends.
   */
  private void releaseCall() throws InvalidArgumentException, SipException, ParseException {
    if (callTransferer != null) {
      callTransferer.stop();
    }
    if (recordingTimer != null) {
      recordingTimer.cancel();
    }
    // The recording and its .stamp file are removed whenever the call ends, so recordings do not
    // outlive the call.
    if (recordingPath != null) {
      FileUtilities.deleteFile(recordingPath);
      FileUtilities.deleteFile(recordingPath + ".stamp");
    }
  }

  /**
   * Continues the current task list without resetting the iterator.
   */
  private void processState() throws IOException {
      log.info("processing new state " + currentState.toString());
      processCurrentTask();
  }

  /**
   * Logs a rule label, then replaces the task list and iterator with the state's tasks and runs
   * the first one; currentState is not reassigned here.
   */
  private void processState(AutoAttendantState state) throws IOException {
    if (!(currentTask instanceof GoToTask)) { // have cleaner log output while looping
      String logMessage = "Rule ";
      // Label priority: the description, else the condition type, with no condition logged as
      // Default.
      if (state.getDescription() != null) {
        logMessage += state.getDescription();
      } else {
        Condition c = state.getCondition();
        if (c == null) {
          logMessage += "Default";
        } else if (c instanceof DtmfCondition) {
          logMessage += "DTMF " + ((DtmfCondition) c).getDtmf();
        } else if (c instanceof TimeoutCondition) {
          logMessage += "Timeout " + ((TimeoutCondition) c).getTimeout();
        }
      }
      log.info(logMessage);
    }
    log.info("processing new state " + state.toString());
    tasks = state.getTasks();
    // A fresh iterator drops any tasks left in the previous list.
    taskListIterator = tasks.listIterator();
    processCurrentTask();
  }

  /**
   * Fetches next task in a ListIterator and processes it.
   */
  private void processCurrentTask() throws IOException {
    // An exhausted list just returns; the call then waits for a key, a timer or a hang-up.
    try {
      currentTask = taskListIterator.next();
    } catch (NoSuchElementException e) {
      log.info("no tasks to process");
      return;
    }
    processTask(currentTask);
  }
  /**
   * Interpret task and calls appropriate function.
   *
   * @param task
   * @throws IOException
   */
  private void processTask(Task task) throws IOException {
    // Stops any playback and the state timer before the new task runs, so an old prompt or timeout
    // cannot fire during it.
    mediaManager.stopTreatment(); // stop current playback
    log.info("current state " + currentState.toString());
    log.info("processing new task " + currentTask);
    cancelTimer();
    currentTask = task;
    if (currentTask instanceof PlayFileTask) {
      currentTreatment = ((PlayFileTask) currentTask).getPlayAudioFile();
      // Variables are replaced before splitting, so a substituted value may itself add
      // ';'-separated files.
      currentTreatment = replaceVariables(currentTreatment, to, from, startTime, 0.0f, currentDtmfCondition,
          dialedKeys, computeTempFileName());
      // check files in the play string befor trying to send them
      String[] audioFiles = currentTreatment.split(";");
      currentTreatment = "";
      for (int i = 0; i < audioFiles.length; i++) {
        String file = audioFiles[i];
        boolean wasModified = false;
        try {
            wasModified = FileUtilities.checkForModification(file);
        } catch (IOException e1) {
            log.error("Problem while checking file " + file + " for modifications", e1);
        }
        // Example: "/p/hello.mp3" uses "/p/hello.wav" if it exists and the mp3 is unchanged, else
        // decodes into "/p". A ".wav" entry maps to itself and is used as is when present and
        // unchanged.
        String wavPath = file.replace(".mp3", ".wav");
        File wavFile = new File(wavPath);
        if (wavFile.exists() && wasModified == false) {
            file = wavPath;
        } else {
            try {
                String workingDirectory = file.substring(0, file.lastIndexOf("/"));
                file = Mp3Codec.decodeMp3File(file, lameDestination, workingDirectory);
            } catch (IOException e) {
                log.error("Cannot decode " + file + ", playing it as it is", e);
            }
        }
        currentTreatment += file;
        if (i != audioFiles.length - 1) {
          currentTreatment += ";"; // add the separator
        }
      }
      try {
        // If the play string is rejected, the error treatment plays instead and its end ends the
        // call.
        mediaManager.playTreatment(currentTreatment, 0, this);
      } catch (IOException e) {
        // There is a problem with the play string so we play an error treatment and stop the call
        log.error("The treatment cannot be played, playing error treatment");
        mediaManager.playTreatment(ERROR_TREATMENT, 0, this);
      }
    } else if (currentTask instanceof TransferTask) {
      // A new transferer per transfer task, registered for dialog callbacks so its SIP events
      // reach it.
      callTransferer = new CallTransferer(username, sipLayer, messageUtils, localIpAddress,
          mediaManager, this);
      sipLayer.addDialogCallback(callTransferer);
      String uri = ((TransferTask) currentTask).getUri();
      uri = replaceVariables(uri, to, from, startTime, 0.0f, currentDtmfCondition,
              dialedKeys, computeTempFileName());
      // Cleared only after the URI has been resolved, so the URI can still use the dialed keys.
      dialedKeys = "";
      try {
        // Each kind of send failure takes the busy branch through transferUnsuccessful.
        callTransferer.createAndSendInvite(uri);
      } catch (SipException e) {
        log.error("Cannot perform the transfer", e);
        transferUnsuccessful();
        return;
      } catch (ParseException e) {
        log.error("Cannot perform the transfer", e);
        transferUnsuccessful();
        return;
      } catch (InvalidArgumentException e) {
        log.error("Cannot perform the transfer", e);
        transferUnsuccessful();
        return;
      }
      // The state timeout also bounds ringing; on expiry timerFired stops the transfer.
      if (currentState.hasTimeOut()) {
        scheduleTimer();
      }
    } else if (currentTask instanceof GoToTask) {
      String goTo = ((GoToTask) currentTask).getGoTo();
      goTo = replaceVariables(goTo, to, from, startTime, 0.0f, currentDtmfCondition,
              dialedKeys, computeTempFileName());
      // SELF re-enters the current item, which lets a menu loop.
      if (goTo.equalsIgnoreCase(GoToTask.SELF)) {
        goTo = currentState.getItemId();
      }
      // An unknown item id stops processing here; the call then waits for a key, a timer or a
      // hang-up.
      if (autoAttendantTag.getItem(goTo) == null) {
        return;
      }
      // Entering an item replaces currentState, its DTMF conditions and the dialed keys, then runs
      // its tasks; currentTask is still the go-to, so the rule label is not logged.
      currentState = new AutoAttendantState(autoAttendantTag.getItem(goTo));
      dtmfConditions = new HashSet<DtmfCondition>();
      for (Condition cond : currentState.getConditions()) {
        if (cond instanceof DtmfCondition) {
          dtmfConditions.add((DtmfCondition) cond);
        }
      }
      dialedKeys = ""; // clear the dialed keys
      processState(currentState);
    } else if (currentTask instanceof RecordFileTask) {
      RecordFileTask recordTask = (RecordFileTask) currentTask;
      String recordFileName = recordTask.getAudioFile();
      recordFileName = replaceVariables(recordFileName, to, from, startTime, 0.0f, currentDtmfCondition,
              dialedKeys, computeTempFileName());
      // The resolved name is relative to recordDirectory; the same path is cropped, and deleted on
      // release.
      recordingPath = recordDirectory + "/" + recordFileName;
      mediaManager.startRecording(recordingPath, "wav");
      if (recordTask.getEndCondition() instanceof TimeoutCondition) {
        recordingTimer = new Timer();
        // Timeout seconds become milliseconds, e.g. 30 gives 30000 ms.
        recordingTimer.schedule(new RecordingTimerTask(),
        ((TimeoutCondition)recordTask.getEndCondition()).getTimeout() * 1000);
      } else if (recordTask.getEndCondition() instanceof DtmfCondition) {
        //set to MAX_RECORDING_TIME if DTMF is stop condition cause DTMF can be used for DTMF playback
        recordingTimer = new Timer();
        recordingTimer.schedule(new RecordingTimerTask(), MAX_RECORDING_TIME * 1000);
      }
    } else if (currentTask instanceof DeleteFileTask) {
        DeleteFileTask dft = (DeleteFileTask)currentTask;
        String file = replaceVariables(dft.getFileToDelete(), to, from, startTime,
                    0.0f, currentDtmfCondition, dialedKeys, computeTempFileName());
        // Deletes the file and its .stamp companion, then moves straight to the next task.
        FileUtilities.deleteFile(file);
        FileUtilities.deleteFile(file + ".stamp");
        dialedKeys = "";
        processCurrentTask();
    } else if (currentTask instanceof CopyFileTask) {
        CopyFileTask cft = (CopyFileTask)currentTask;
        String srcPath = replaceVariables(cft.getSourceFile(), to, from, startTime,
                0.0f, currentDtmfCondition, dialedKeys, computeTempFileName());
        String dstPath = replaceVariables(cft.getDestinationFile(), to, from, startTime,
                0.0f, currentDtmfCondition, dialedKeys, computeTempFileName());
        File src = new File(srcPath);
        File dest = new File(dstPath);
        // Copies and moves straight to the next task without waiting for an event.
        FileUtilities.copyFile(src, dest);
        dialedKeys = "";
        processCurrentTask();
    } else if (currentTask instanceof RunExecutableTask) {
        RunExecutableTask ret = (RunExecutableTask)currentTask;
       // check if executable is absolute or resides in current path
        String executable = replaceVariables(ret.getExecutable(), to, from, startTime,
            0.0f, currentDtmfCondition, dialedKeys, computeTempFileName());
        String parameters = replaceVariables(ret.getParameters(), to, from, startTime,
            0.0f, currentDtmfCondition, dialedKeys, computeTempFileName());
        dialedKeys = "";
        // First try: the executable as resolved, run in the working directory path.
        RunExecutable re = new RunExecutable(executable, parameters, path);
        int exitCode = -1;
        try {
            exitCode = re.run();
        } catch (IOException e) {
            log.error("Error while running the executable", e);
        }
        log.info("the executable returned code: " + exitCode);
        String output = re.getOutput();
        log.info("output of the executable: " + output);
        // A valid run needs exit code 0 and output containing "<action>"; anything else triggers
        // one retry with the absolute path.
        if ((exitCode != 0) || (output == null) || (!output.contains("<action>"))) {
            log.info("Invalid output of the executable");
            // if first try failed try with full path
            executable = Configuration.getAbsolutePath(path, ret.getExecutable());
            re = new RunExecutable(executable, parameters, path);
            exitCode = -1;
            try {
                exitCode = re.run();
            } catch (IOException e) {
                log.error("Could not run the executable " + executable, e);
                // A second failure stops processing the list here; the call then waits for a key,
                // a timer or a hang-up.
                return;
            }
            if (exitCode != 0) {
                log.error("The executable terminated with code " + exitCode);
                return;
            }
            output = re.getOutput();
            if ((output == null) || (!output.contains("<action>"))) {
                log.error("The executable printed no action");
                return;
            }
        }
        // Takes from the first "<action>" to the end of the last "</action>" (9 characters long),
        // e.g. "x<action>…</action>\n" yields "<action>…</action>".
        String actionTag = output.substring(output.indexOf("<action>"), output.lastIndexOf("</action>") + 9);
        log.info("returned action tag: " + actionTag);
        Task t = null;
        try {
            ActionParser ap = new ActionParser(actionTag);
            log.info("parsed action " + ap.getAction());
            // Only the first task of the returned action is run; the iterator still points after
            // the executable task, so the list resumes from there.
            t = ap.getAction().getTasks().get(0);
        } catch (ParserConfigurationException e) {
            log.error("Could not parse the action tag", e);
            return;
        } catch (SAXException e) {
            log.error("Could not parse the action tag", e);
            return;
        } catch (IOException e) {
            log.error("Could not parse the action tag", e);
            return;
        }
        processTask(t);
    }
    // Every branch that does not return early ends with the dialed keys cleared, including a play
    // task that just started.
    dialedKeys = "";
  }
  /** Replaces supported variables with values supplied in parameters.
   * @param calleeAddress - the called address.
   * @param callerAddress - the calling address.
   * @param date - the date and time the call was made.
   * @param dtmfCondition - the matched dtmf condition, its pattern is used when it is a regex
   * */
  private String replaceVariables(String text, String calleeAddress, String callerAddress,
      Date date, float length, DtmfCondition dtmfCondition, String dtmf, String tempName) {
    String result = null;
    if (dtmfCondition != null) {
      if (dtmfCondition.isRegex()) {
        result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf,
          dtmfCondition.getDtmf(), date, length, tempName);
      } else {
        result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, dtmf,
            null, date, length, tempName);
      }
    } else {
      result = Configuration.replaceVariablesInText(text, calleeAddress, callerAddress, null,
          null, date, length, tempName);
    }
    return result;
  }

  /**
   * Caller address plus "-" plus the MD5 of the Call-ID, e.g. "100-<hash>", so the name stays the
   * same for the whole call.
   */
  private String computeTempFileName() throws IOException {
    CallIdHeader callID = (CallIdHeader) invite.getHeader(CallIdHeader.NAME);
    return from + "-" + FileUtilities.getMD5Hash(callID.getCallId());
  }
  /**
   * Creates and schedules the timer task when a timeout condition is found in current state.
   */
  private void scheduleTimer() { // if we have timeout condition schedule timer
    if (currentState.hasTimeOut()) {
      TimeoutCondition tc = new TimeoutCondition();
      tc.setTimeout(currentState.getTimeOut());
      currentTimeoutCondition = tc; // save to return to user in timerFired method
      log.info("setting up the timer");
      cancelTimer(); // a timer set up before, e.g. on a key, is replaced
      callTimer = new Timer();
      // Timeout seconds become milliseconds, e.g. 10 gives 10000 ms.
      callTimer.schedule(new CallTimeTimerTask(), currentState.getTimeOut() * 1000);
    }
  }
  /**
   * Cancels the timer if it is not null.
   */
  private void cancelTimer() {
    if (callTimer != null) {
      callTimer.cancel();
      // Nulled so later checks and releaseCall see no pending timer.
      callTimer = null;
    }
  }

  /**
   * Runs on the timer's own thread when a recording's time is up: stops recording, cancels the
   * timer so its thread can end, and advances to the next task.
   */
  class RecordingTimerTask extends TimerTask {
    @Override
    public void run() {
      mediaManager.stopRecording(); // TODO: run this in processCurrTask or just from onPlayDone
      recordingTimer.cancel();
      try {
        processCurrentTask();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Acknowledges a NOTIFY with 200 OK, Contact and Allow, creating a server transaction if none
   * was given, and refreshes the dialog from the INVITE transaction. It then reads the status code
   * from the body, e.g. "SIP/2.0 486 Busy Here" gives 486. Only 4xx acts, taking the busy branch;
   * 1xx and 2xx are logged and other codes are ignored.
   */
  public void processNotify(Request request, ServerTransaction st) throws ParseException, SipException, InvalidArgumentException {
    Response response = messageUtils.createResponse(Response.OK, request);
    ContactHeader contactHeader = messageUtils.createContactHeader(username, "udp");
    response.addHeader(contactHeader);
    AllowHeader allowHeader = messageUtils.getHeaderFactory().createAllowHeader(MessageUtilities.getAllowedMethods());
    response.addHeader(allowHeader);
    if (st == null) {
      st = sipLayer.getSipProvider().getNewServerTransaction(request);
    }
    st.sendResponse(response);
    log.info("Response 200 OK was sent.");
    dialog = inviteServerTransaction.getDialog();
    log.info("Dialog updated");

    notifyResponseSent = true;
    String content = new String(request.getRawContent());
    int code = Integer.parseInt(content.substring(8, 11));
    if (code >= 100 && code <= 199) {
      log.info("transfer in progress");
    } else if (code >= 200 && code <= 299) {
      log.info("transfer was successful ");
    } else if (code >= 400 && code <= 499) {
      log.info("transfer URI is busy");
      try {
        processState(currentState.getNext(new BusyCondition()));
      } catch (InvalidChoiceException e) {
        log.error("No busy condition for current state");
      } catch (IOException e) {
        log.error("IO Exception", e);
      }
    }
  }

  /**
   * Builds a REFER inside the current dialog: tags come from the dialog so the peer matches it to
   * the call, and Refer-To carries referTo. The dialog field is then replaced by the REFER
   * transaction's dialog.
   */
  private void createAndSendRefer(String to, String referTo) throws SipException, ParseException, InvalidArgumentException {
    CallIdHeader callId = dialog.getCallId();
    // A random CSeq from 0 to 9999, with 0 raised to 1 so it is never zero.
    int cs = (int) (Math.random() * 10000);
    if (cs == 0) {
      cs = 1;
    }
    long cseq = cs;

    Request refer = messageUtils.createRequest(to, username, Request.REFER, callId, cseq, localIpAddress, sipLayer.getListeningPort(), "UDP", "Acme Call transfer");

    ToHeader toHeader = (ToHeader) refer.getHeader(ToHeader.NAME);
    toHeader.setTag(dialog.getRemoteTag());
    FromHeader fromHeader = (FromHeader) refer.getHeader(FromHeader.NAME);
    fromHeader.setTag(dialog.getLocalTag());

    SipURI requestURI = messageUtils.createSipUri(referTo);
    Address address = messageUtils.getAddressFactory().createAddress(requestURI);
    ReferToHeader referHeader = messageUtils.getHeaderFactory().createReferToHeader(address);

    refer.addHeader(referHeader);
    ContactHeader contactHeader = messageUtils.createContactHeader(username, "UDP");
    refer.addHeader(contactHeader);

    log.info(refer.toString());

    referTransaction = sipLayer.getSipProvider().getNewClientTransaction(refer);
    referTransaction.sendRequest();
    log.info("Message sent");
    dialog = referTransaction.getDialog();
    log.info("Dialog state:" + dialog.getState());
  }
}
