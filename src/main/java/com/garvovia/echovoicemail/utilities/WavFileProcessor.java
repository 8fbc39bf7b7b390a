/*
 * Handles finished voicemail WAV recordings. processFile converts a recording in the profile's
 * record directory to MP3, deletes the WAV, mails the MP3 through the emailer chosen from the
 * profile's sendmail settings, and deletes the MP3 too unless the account keeps record data.
 * cropFile separately shortens a WAV in place by cutting time off its end, rewriting the size
 * fields of its 44-byte header and truncating the file.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.echovoicemail.configuration.Configuration;
import com.garvovia.echovoicemail.configuration.ProfileTag;
import com.garvovia.echovoicemail.mail.EmailerFactory;
import com.sun.voip.DotWavAudioSource;
import com.sun.voip.WavRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.mail.MessagingException;

public class WavFileProcessor {
	private static final int BUFFER_SIZE = 16384;
	/**
	 * Length of the canonical PCM WAV header, the only layout cropFile reads.
	 */
	private static final int WAV_HEADER_LENGTH = 44;
	
	private Configuration configuration;
	private ProfileTag profile;

	private String toAddress;
	private String fromAddress;
	private String wavFileName;
	private Date date;
	private float recordingLength;

	private String outputFile;
	/**
	 * Read from the account tag, not from the profile.
	 */
	private boolean keepRecordData;
	
	private Mp3Codec codec;

	/**
	 * Processing constructor
	 */
	public WavFileProcessor(Configuration configuration, ProfileTag profile, String toAddress, String fromAddress, String fileName,
			Date date, float recordingLength) {
		// Stores the inputs and derives the MP3 name by replacing everything after the last dot;
		// for example msg.wav gives msg.mp3, while a name with no dot makes substring throw
		// StringIndexOutOfBoundsException.
		this.configuration = configuration;
		this.profile = profile;

		// Address from, to and wav file name
		this.toAddress = toAddress;
		this.fromAddress = fromAddress;
		wavFileName = fileName;

		this.date = date;
		this.recordingLength = recordingLength;

		// Extract the name of MP3 file
		outputFile = fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3";
		
		// Keep file or delete
		keepRecordData = configuration.getAccountTag().isKeepRecordData();
	}
	
	/**
	 * Process audio file by converting into MP3 and sending e-mail
	 * 
	 * @throws IOException 
	 * @throws MessagingException 
	 */
	public void processFile() throws IOException, MessagingException {
		// Encodes with the lamedestination value from the configuration; the name it returns is
		// used for mailing and deleting, and the WAV is removed before the mail is sent.
		String outputFile = Mp3Codec.encodeWavFile(wavFileName, configuration.getValue("lamedestination"), profile.getRecordDirectory());

		// Send e-mail
		FileUtilities.deleteFile(profile.getRecordDirectory() + "/" + wavFileName);
		// If sending throws, the MP3 stays on disk whatever keepRecordData says, since its
		// deletion comes later.
		EmailerFactory.getEmailer(profile.getSendMailTag()).sendEmail(toAddress, fromAddress, date, profile.getRecordDirectory() + "/" + outputFile, recordingLength);
		
		System.out.println("email successfully sent");
	
		if (!keepRecordData) {
			FileUtilities.deleteFile(profile.getRecordDirectory() + "/" + outputFile);
		}
	}

	/**
	 * Removes numOfms milliseconds from the end of the WAV at path; if that would leave no audio
	 * data, the file is left unchanged.
	 */
	public static void cropFile(String path, int numOfms) throws IOException {
		// Open audio file
		RandomAccessFile in = new RandomAccessFile(path, "rw");
		try {
			// Read the audiofile WAV header
			byte[] audioFileHeader = new byte[WAV_HEADER_LENGTH];
			int bytesRead = 0;
			try {
				bytesRead = in.read(audioFileHeader, 0, WAV_HEADER_LENGTH);
			} catch (Exception e) {
				throw new IOException("error reading " + path + " " + e.getMessage());
			}
			if (bytesRead < WAV_HEADER_LENGTH) {
				throw new IOException("audiofile " + path + " is too small " + bytesRead);
			}

			// Read fields of the 44 bytes WAV header
			int channels = DotWavAudioSource.read2Bytes(audioFileHeader, 22);
			int sampleRate = (int) DotWavAudioSource.read4Bytes(audioFileHeader, 24);
			int bitsPerSample = DotWavAudioSource.read2Bytes(audioFileHeader, 34);
			long dataSize = DotWavAudioSource.read4Bytes(audioFileHeader, 40);

			// Example: a mono 16-bit 8000 Hz file with dataSize 16000 has 8000 samples; cropping
			// 500 ms removes 500 * 8 = 4000 samples, which leaves newDataSize = 4000 * 1 * 2 =
			// 8000 bytes.
			int numOfSamples = (int)(dataSize / channels / (bitsPerSample / 8));
			int newNumOfSamples = numOfSamples - (numOfms * (sampleRate / 1000)); // we want to take away number of samples
			long newDataSize = newNumOfSamples * channels * (bitsPerSample / 8);
			// A crop as long as the recording or longer returns here, before anything is written.
			if (newDataSize <= 0) {
				in.close();
				in = null;
				return;
			}

			// Rewrites the data chunk size at offset 40 and the RIFF size at offset 4, which
			// counts the data plus the 36 header bytes after that field.
			WavRecorder.write4Bytes(audioFileHeader, 40, newDataSize);
			WavRecorder.write4Bytes(audioFileHeader, 4, newDataSize + 36);
		
			in.seek(0);
			in.write(audioFileHeader);
		
			// Truncate the file to the header plus the shortened data
			in.setLength(newDataSize + 36 + 8);

			// Setting in to null after closing stops the finally block from closing it a second
			// time.
			in.close();
			in = null;
		
			System.out.println("file cropped");
		} finally {
			// closed also when reading or writing fails
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Crops 500 ms from the end of a fixed test recording.
	 */
	public static void main(String[] args) {
		String path = "U:\\devuser\\temp\\recordings\\users\\test3@test.example.wav";
		try {
			cropFile(path, 500);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
