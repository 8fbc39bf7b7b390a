/* Stand-in for the media library (not served by any registry): audio file playback source. */
package com.sun.voip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A treatment: one audio file or several joined by ';', each a file path or else a classpath
 * resource name. All parts are loaded at once and converted to 8 kHz mono mu-law; the whole
 * plays once plus repeats more times, in 160-byte (20 ms) frames.
 */
public class TreatmentManager {
	private static final AudioFormat PCM8 = new AudioFormat(8000, 16, 1, true, false);
	private static final AudioFormat ULAW8 = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);

	private final String treatment;
	private final byte[] audio;
	private int repeats;
	private int position;

	public TreatmentManager(String treatment, int repeats) throws IOException {
		this.treatment = treatment;
		this.repeats = repeats;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String part : treatment.split(";")) {
			out.write(load(part.trim()));
		}
		audio = out.toByteArray();
	}

	public String getId() {
		return treatment;
	}

	public String getSourceId() {
		return treatment;
	}

	/** True when every frame has been fetched. */
	public boolean isDone() {
		return position >= audio.length && (repeats <= 0 || audio.length == 0);
	}

	/** The next 160-byte mu-law frame (the last one padded with silence), or null when done. */
	public byte[] nextFrame() {
		if (isDone()) {
			return null;
		}
		if (position >= audio.length) {
			repeats--;
			position = 0;
		}
		byte[] frame = new byte[160];
		Arrays.fill(frame, (byte) 0xFF);
		int n = Math.min(frame.length, audio.length - position);
		System.arraycopy(audio, position, frame, 0, n);
		position += n;
		return frame;
	}

	/** Reads a file or classpath resource as 8 kHz mono mu-law. */
	private static byte[] load(String name) throws IOException {
		File file = new File(name);
		URL url = file.isFile() ? file.toURI().toURL() : TreatmentManager.class.getResource("/" + name);
		if (url == null) {
			throw new FileNotFoundException("No audio file or resource " + name);
		}
		try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
			AudioFormat format = in.getFormat();
			AudioInputStream pcm = AudioSystem.getAudioInputStream(
					new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), in);
			return AudioSystem.getAudioInputStream(ULAW8, AudioSystem.getAudioInputStream(PCM8, pcm)).readAllBytes();
		} catch (UnsupportedAudioFileException | IllegalArgumentException e) {
			throw new IOException("Cannot play " + name + ": " + e.getMessage(), e);
		}
	}
}
