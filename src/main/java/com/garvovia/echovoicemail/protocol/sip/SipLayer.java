/*
 * Bridges a JAIN SIP stack to the application. The constructor builds a stack, binds TCP and UDP
 * listening points on one free port, and registers itself as listener on both providers. From then
 * on the stack calls processRequest and processResponse. Requests go to the single
 * ISipMessageProcessor, except that BYE is first passed to every registered dialog callback.
 * Responses are sorted by status class and go either to that processor (REGISTER success and 401)
 * or to the dialog callbacks, a list filled through addDialogCallback and emptied by stop.
 */
package com.garvovia.echovoicemail.protocol.sip;

import com.garvovia.echovoicemail.ISipMessageProcessor;
import com.garvovia.utilities.ApplicationLogger;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TooManyListenersException;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public class SipLayer implements SipListener {
    private Logger log = ApplicationLogger.getLogger();
    private SipProvider sipProvider;
    private ISipMessageProcessor callback;

    /**
     * Dialog callbacks receive provisional, success, redirect and error responses plus incoming
     * BYE requests, each in the order they were added.
     */
    private List<IDialogMessageProcessor> dialogCallbacks;

    /**
     * The name, with its spaces removed, becomes the stack name, and proxy is set as the outbound
     * proxy on port 5060 over UDP. The constructor throws SipException when no port in the probed
     * window can take both listening points.
     */
    public SipLayer(String name, String proxy, ISipMessageProcessor callback) throws TooManyListenersException, SipException {
        this.callback = callback;
        dialogCallbacks = new LinkedList<IDialogMessageProcessor>();
        SipFactory sipFactory = SipFactory.getInstance();
        sipFactory.setPathName("gov.nist");
        Properties properties = new Properties();
        String stackName = name.replaceAll(" ", "");
        properties.setProperty("javax.sip.STACK_NAME", stackName);
        // With automatic dialog support on, the stack creates dialogs itself for dialog-creating
        // requests and responses.
        properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
        properties.setProperty("javax.sip.OUTBOUND_PROXY", proxy + ":5060/UDP");
        SipStack sipStack = sipFactory.createSipStack(properties);
        
        ListeningPoint tcp = null, udp = null;
        String ip = "0.0.0.0";
        
        Random rand = new Random();
        // The start lies in 49152..65534 and the window ends 100 ports later, capped at 65535; end
        // itself is never tried. Example: start 65500 gives end 65535, so only 35 ports are
        // probed.
        int start = 49152 + rand.nextInt(16383);
        int end = start + 100 > 65535 ? 65535 : start + 100;
        int port = start; 
        boolean portAssigned = false;
        
        // probe up to 100 ports from a random start in the dynamic range
        while (port < end && ! portAssigned) {
            DatagramSocket socket = null;
            try {
                // Binding and at once closing a DatagramSocket checks that the UDP port is free
                // before the stack is asked for it; a bind failure moves straight on to the next
                // port.
                socket = new DatagramSocket(port);
                socket.close();
            } catch (SocketException e) {                
                port++;
                continue;
            }
            
            try {
                // Both transports must succeed on the same number. TCP is created first, so a
                // failure on UDP leaves a TCP point that has to be removed before the next try.
                tcp = sipStack.createListeningPoint(ip, port, "TCP");
                udp = sipStack.createListeningPoint(ip, port, "UDP");
                portAssigned = true;
            } catch (InvalidArgumentException e) {
                if (tcp != null) {
                    // the UDP port is taken: the TCP one of the same number is given back
                    sipStack.deleteListeningPoint(tcp);
                    tcp = null;
                }
                port++;
            }
        }

        if (! portAssigned) {
            throw new SipException("No free SIP port from " + start + " to " + end);
        }

        // The field is assigned twice, so afterwards it holds the UDP provider, the one
        // sendRequest, getListeningPort and stop work through. The TCP provider still delivers its
        // events to this listener.
        sipProvider = sipStack.createSipProvider(tcp);
        sipProvider.addSipListener(this);
        sipProvider = sipStack.createSipProvider(udp);
        sipProvider.addSipListener(this);
        sipStack.start();
        log.info("SIP services successfuly started");
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent evt) {

    }

    @Override
    public void processIOException(IOExceptionEvent evt) {

    }

    @Override
    public void processRequest(RequestEvent evt) {
        Request request = evt.getRequest();
        String method = request.getMethod();
        ServerTransaction st = evt.getServerTransaction();
        
        if (method.equals("INVITE") ) {
            callback.processInvite(evt, st);
        } else if (method.equals("ACK") ) {
            callback.processAck(evt, st);
        } else if (method.equals("BYE") ) {
            // For BYE the dialog callbacks run first and the application processor last, so every
            // dialog sees the hang-up before the application handles it.
            processBye(evt, st);
            callback.processBye(evt, st);
        } else if (method.equals("CANCEL") ) {
            callback.processCancel(evt, st);
        } else if (method.equals("NOTIFY") ) {
            callback.processNotify(evt, st);
        } else if (method.equals("INFO") ) {
            callback.processInfo(evt, st);
        } else {
            // Methods other than these six, such as OPTIONS or REGISTER, are only logged; no
            // response is sent from here.
            log.info("Received " + method + " request, ignoring it");
        }    
    }

    @Override
    public void processResponse(ResponseEvent evt) {
        Response response = evt.getResponse();
        // The CSeq method tells which request this response answers and decides the routing within
        // the 2xx and 4xx classes.
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        log.info("Response received");
        log.info(response.toString());
        
        int status = response.getStatusCode();

        // Provisional responses other than 180 Ringing and 183 Session Progress, such as 100
        // Trying, reach no callback.
        if ((status >= 100) && (status < 200)) {
            if (status == Response.RINGING) {
                this.processRinging(evt);
            } else if (status == Response.SESSION_PROGRESS) {
                this.processSessionProgress(evt);
            }
        } else if ((status >= 200) && (status < 300)) {
            // This INVITE check is separate from the chain below. A 2xx to INVITE therefore goes
            // to the dialog callbacks and then also reaches the final else, where it is logged.
            if (cseq.getMethod().equals("INVITE")) {
                this.processInviteOK(evt);
            }
            
            if (cseq.getMethod().equals("BYE")) {
                log.info("Successfull response to a BYE request");
                this.processByeOK(evt);
            } else if (cseq.getMethod().equals("REGISTER")) {
                callback.processRegisterOK(evt);
            } else {
                log.info("Successful response to " + cseq.getMethod() + " request");
            }

        } else if ((status >= 300) && (status < 400)) {
            this.processRedirection(evt);
        } else if ((status >= 400) && (status < 500)) {
            log.info("Client error");
            // Only a 401 to REGISTER goes to the application processor. A 401 to any other method,
            // and every other 4xx, goes to the dialog callbacks as a client error.
            if (status == Response.UNAUTHORIZED && cseq.getMethod().equals("REGISTER")) {
                log.info("401 unauthorized");
                callback.processUnauthorized(evt);
            } else {
                this.processClientError(evt);
            }
        } else if ((status >= 500) && (status < 607)) {
            this.processError(evt);
        }

    }

    /**
     * Transaction timeouts are dropped without notice to any callback.
     */
    @Override
    public void processTimeout(TimeoutEvent evt) {

    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent evt) {

    }

    /**
     * Each request gets a new client transaction from the provider held in sipProvider, so it
     * leaves through that provider's listening point.
     */
    public void sendRequest(Request request) throws SipException {
        ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(request);
        clientTransaction.sendRequest();
    }

    public SipProvider getSipProvider() {
        return sipProvider;
    }

    public int getListeningPort() {
        // Looks up the "udp" listening point of the held provider; both transports were bound to
        // one number, so this is also the TCP port.
        return sipProvider.getListeningPoint("udp").getPort();
    }

    /**
     * After stop, no dialog callback is left to get the messages still arriving.
     */
    public void stop() throws ObjectInUseException {
        dialogCallbacks.clear();

        SipStack sipStack = sipProvider.getSipStack();

        // Only the listening points of the held provider are deleted before the whole stack is
        // stopped.
        ListeningPoint[] listeningPoints = sipProvider.getListeningPoints();

        for (int i=0;i<listeningPoints.length;i++) {
            sipStack.deleteListeningPoint(listeningPoints[i]);
        }

        sipStack.stop();
    }

    public void addDialogCallback(IDialogMessageProcessor callback) {
        dialogCallbacks.add(callback);
    }

    public void removeDialogCallback(IDialogMessageProcessor callback) {
        dialogCallbacks.remove(callback);
    }

    private void processRinging(ResponseEvent evt) {
        // Iterates the shared LinkedList; a callback that adds or removes a callback during this
        // loop makes the iterator throw ConcurrentModificationException, and the same holds for
        // the loops below.
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processRinging(evt);
        }
    }

    private void processSessionProgress(ResponseEvent evt) {
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processSessionProgress(evt);
        }
    }

    private void processInviteOK(ResponseEvent evt) {
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processInviteOK(evt);
        }
    }

    private void processRedirection(ResponseEvent evt) {
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processRedirection(evt);
        }
    }

    private void processByeOK(ResponseEvent evt) {
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processByeOK(evt);
        }
    }

    private void processBye(RequestEvent evt, ServerTransaction st) {
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processBye(evt, st);
        }
    }

    private void processClientError(ResponseEvent evt) {
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processClientError(evt);
        }
    }

    private void processError(ResponseEvent evt) {
        for (IDialogMessageProcessor callback : dialogCallbacks) {
            callback.processError(evt);
        }
    }
}
