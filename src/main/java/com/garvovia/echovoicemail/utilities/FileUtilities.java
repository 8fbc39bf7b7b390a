package com.garvovia.echovoicemail.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for prompts and recordings.
 */
public class FileUtilities {

	/**
	 * Deletes the file if it exists; a file that can't be deleted is left as it is.
	 */
	public static void deleteFile(String path) {
		// The result of delete is ignored, so a missing or locked file raises nothing.
		new File(path).delete();
	}

	public static void copyFile(File source, File destination) throws IOException {
		// An existing destination is overwritten.
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Returns the MD5 digest of the text in lowercase hex.
	 */
	public static String getMD5Hash(String text) {
		try {
			// UTF-8 makes the hash independent of the platform's default charset. Every Java
			// platform provides MD5, so the catch is not expected to run.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps leading zeros, e.g. byte 0x0a gives "0a", so the result is always 32
				// characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns true when the file changed since the last check, and true the first time. The last
	 * seen modification time and length are kept in the file's ".stamp" beside it.
	 */
	public static boolean checkForModification(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		File stampFile = new File(path + ".stamp");
		// E.g. "1000 4096" for modification time 1000 ms and length 4096 bytes. A change to either
		// counts as modified.
		String stamp = file.lastModified() + " " + file.length();
		if (stampFile.exists() && new String(Files.readAllBytes(stampFile.toPath()), StandardCharsets.UTF_8).equals(stamp)) {
			return false;
		}
		// Written only when the stamp differs, so the next unchanged check returns false.
		Files.write(stampFile.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
		return true;
	}
}
