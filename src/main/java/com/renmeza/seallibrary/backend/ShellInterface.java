/*
 * Locates an su binary at fixed paths and runs shell commands through it, returning their standard
 * output; both availability checks build on these two steps.
 */
package com.renmeza.seallibrary.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Runs commands as root through su, for the root control method.
 */
public final class ShellInterface {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

	private ShellInterface() {}

	/**
	 * @return The path of Android's su binary, or null if none is installed.
	 */
	private static String findSu() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * @return true if an su binary is installed.
	 */
	public static boolean doesSuExist() {
		return findSu() != null;
	}

	/**
	 * @return true if su runs and grants root.
	 */
	public static boolean isSuAvailable() {
		// Runs id through su; the check passes only if su ran it and its output reports uid 0.
		String output = getProcessOutput("id");
		return output != null && output.contains("uid=0");
	}

	/**
	 * Runs the command in a root shell.
	 *
	 * @return What the command printed, or null if su could not run it.
	 */
	public static String getProcessOutput(final String command) {
		String su = findSu();
		if (su == null) {
			return null;
		}
		try {
			Process process = Runtime.getRuntime().exec(su);
			Writer shell = new OutputStreamWriter(process.getOutputStream());
			// The trailing exit ends the shell after the command, and closing the stream ends its
			// input, so the read loop below reaches end of stream.
			shell.write(command + "\nexit\n");
			shell.flush();
			shell.close();

			StringBuilder output = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
			reader.close();

			// waitFor comes after the output is drained, so the process is not left blocked
			// writing stdout; a non-zero exit status gives null even if output was read.
			return process.waitFor() == 0 ? output.toString() : null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}
}
