/* Stand-in for the media library (not served by any registry): the media of one call. */
package com.sun.mc.softphone.media;

import com.sun.voip.DtmfListener;
import com.sun.voip.MediaInfo;
import com.sun.voip.RtpSenderPacket;
import com.sun.voip.RtpSocket;
import com.sun.voip.TreatmentDoneListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** PCMU audio to and from the caller at remoteIp:remotePort, over one RTP socket on localIp. */
public class MediaManager {
	private final RtpSocket socket;
	private final AudioReceiver receiver;
	private final AudioTransmitter transmitter;

	public MediaManager(String localIp, String remoteIp, int remotePort) throws IOException {
		MediaInfo mediaInfo = new MediaInfo(0, "PCMU", 8000);
		InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(remoteIp), remotePort);
		socket = new RtpSocket(localIp, 0);
		receiver = new AudioReceiver(socket, mediaInfo);
		transmitter = new AudioTransmitter(socket, new RtpSenderPacket(remote), mediaInfo);
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	/** Starts sending and receiving. */
	public void start() throws IOException {
		receiver.start();
		transmitter.start();
	}

	/** Stops sending and receiving, closes any recording and the socket. */
	public void stop() {
		transmitter.done();
		receiver.stop();
	}

	public void playTreatment(String treatment, int repeats, TreatmentDoneListener listener) throws IOException {
		transmitter.playTreatment(treatment, repeats, listener);
	}

	public void stopTreatment() {
		transmitter.stopTreatment();
	}

	/** Records what the caller sends from now on to path, type "wav" or "au". */
	public void startRecording(String path, String type) throws IOException {
		receiver.startRecording(path, type);
	}

	public void stopRecording() {
		receiver.stopRecording();
	}

	/** Seconds recorded by the last or current recording. */
	public float getTotalRecordTime() {
		return receiver.getTotalRecordTime();
	}

	public void addDtmfListener(DtmfListener listener) {
		receiver.addDtmfListener(listener);
	}

	public AudioReceiver getAudioReceiver() {
		return receiver;
	}

	public AudioTransmitter getAudioTransmitter() {
		return transmitter;
	}

	public RtpSocket getRtpSocket() {
		return socket;
	}
}
