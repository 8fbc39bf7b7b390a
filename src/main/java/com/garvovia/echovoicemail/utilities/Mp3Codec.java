/*
 * Converts audio between WAV and MP3 by running the external lame program as a child process in a
 * given working directory. The static encodeWavFile and decodeMp3File derive the output name from
 * the input, build a codec and call encode or decode. Those delete any earlier output, start lame,
 * read its merged output to the end and wait for its exit code. Only code 0 counts as success; any
 * other code becomes an IOException.
 */
package com.garvovia.echovoicemail.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Mp3Codec {

    private String lameLocation;
    private String workingDirectory;

    public static String encodeWavFile( String inputFile, String lameLocation, String workingDirectory) throws IOException {
        Mp3Codec codec = new Mp3Codec(lameLocation, workingDirectory);
        // String.replace swaps every ".wav" in the path, so "msg.wav" becomes "msg.mp3".
        String outputFile = inputFile.replace(".wav", ".mp3");
        int code = codec.encode(inputFile, outputFile);
        System.out.println("MP3 compression ended with code " + code);

        // 0 - success
        if (code == 0) {
            return outputFile;
        } else {
            throw new IOException("Unable to convert WAVE to mp3");
        }
    }

    /**
     * 
     * @param inputFile
     *            - the mp3 file full path
     * @param lameLocation
     * @param workingDirectory
     */
    public static String decodeMp3File(String inputFile, String lameLocation,
            String workingDirectory) throws IOException {

        // A file not ending in ".mp3" is returned unchanged and no process is started.
        if (!inputFile.endsWith(".mp3")) {
            return inputFile;
        }
        Mp3Codec codec = new Mp3Codec(lameLocation, workingDirectory);
        String outputFile = inputFile.replace(".mp3", ".wav");
        int code = codec.decode(inputFile, outputFile);
        System.out.println("MP3 decompression ended with code " + code);

        // 0 - success
        if (code == 0) {
            return outputFile;
        } else {
            throw new IOException("Unable to convert mp3 to WAVE");
        }
    }

    private Mp3Codec(String lameLocation, String workingDirectory) {
        this.lameLocation = lameLocation;
        this.workingDirectory = workingDirectory;

    }

    private int encode(String inputFile, String outputFile) throws IOException {
        // -h selects lame's higher-quality mode and --abr 192 asks for an average bitrate of 192
        // kbit/s.
        ProcessBuilder processBuilder = new ProcessBuilder(lameLocation, "-h", "--abr", "192", inputFile, outputFile);
        processBuilder.directory(new File(workingDirectory));

        // Any existing file at the output path joined to the working directory is deleted before
        // lame runs.
        FileUtilities.deleteFile(workingDirectory + "/" + outputFile);

        processBuilder.redirectErrorStream(true);

        Process p = processBuilder.start();

        InputStream is = p.getInputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(is), 50);

        // drain the encoder output so the process does not block
        String line;
        while ((line = br.readLine()) != null) {
        }

        br.close();

        // If the wait is interrupted the code stays -1, which the static callers treat as failure.
        int exitCode = -1;
        try {
            exitCode = p.waitFor();
        } catch (InterruptedException e) {
        }
        p.destroy();

        return exitCode;
    }

    private int decode(String inputFile, String outputFile) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(lameLocation, "--decode", inputFile, outputFile);
        processBuilder.directory(new File(workingDirectory));

        FileUtilities.deleteFile(workingDirectory + "/" + outputFile);

        processBuilder.redirectErrorStream(true);

        Process p = processBuilder.start();

        InputStream is = p.getInputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(is), 50);

        // drain the decoder output so the process does not block
        String line;
        while ((line = br.readLine()) != null) {
        }

        br.close();

        int exitCode = -1;
        try {
            exitCode = p.waitFor();
        } catch (InterruptedException e) {
        }
        p.destroy();

        return exitCode;
    }

    /**
     * Runs one decode with fixed paths and prints the exit code, for manual testing.
     */
    public static void main(String[] args) {
        Mp3Codec codec = new Mp3Codec("E:/setups/Lame/lame.exe", "F:/Work/java");
        try {
            int code = codec.decode("message.mp3", "message.wav");
            System.out.println(code);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
