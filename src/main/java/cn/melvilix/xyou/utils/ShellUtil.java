/*
 * Runs shell commands by starting sh, or su when isRoot is true, writing each command as a line to
 * its standard input followed by exit. It collects standard output and standard error as text.
 * runCommand wraps a single command into runCommands with result text kept. The returned exit code
 * stays -1 when the array is null or empty, or when any step throws.
 */
package cn.melvilix.xyou.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellUtil {
	public static CommandResult runCommand(String command, boolean isRoot) {
		return runCommands(new String[]{ command }, isRoot, true);
	}



	public static CommandResult runCommands(String[] commands, boolean isRoot, boolean needResultMsg) {
		if (commands == null || commands.length == 0) {
			return new CommandResult(-1, null, null);
		}
		DataOutputStream writer = null;
		Process process = null;
		BufferedReader successReader = null;
		BufferedReader errReader = null;
		StringBuilder result = null;
		StringBuilder err = null;
		int returnCode = -1;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			writer = new DataOutputStream(process.getOutputStream());
			for (String command: commands) {
				// Null entries are skipped; the rest are written in array order, each followed by
				// a newline.
				if (command != null) {
					writer.write(command.getBytes());
					writer.writeBytes("\n");
					writer.flush();
				}
			}
			// The trailing exit makes the shell finish after the last command, which ends both
			// output streams so the read loops below can stop.
			writer.writeBytes("exit\n");
			writer.flush();
			// Both outputs are read to their end before waitFor, the error output on a thread of its
			// own, so that a full pipe cannot stall the shell.
			result = new StringBuilder();
			err = new StringBuilder();
			successReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			errReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
			final BufferedReader errLines = errReader;
			final StringBuilder errText = err;
			Thread errThread = new Thread() {
				@Override
				public void run() {
					try {
						String line;
						while((line = errLines.readLine()) != null) {
							errText.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			errThread.start();
			String line;
			while((line = successReader.readLine()) != null) {
				// readLine strips line breaks and nothing is added between lines, so both
				// collected texts come back as lines joined together.
				result.append(line);
			}
			errThread.join();
			returnCode = process.waitFor();

			// With needResultMsg false, the output is still read in full and then dropped, so the
			// result carries null texts.
			if (!needResultMsg) {
				result = err = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Streams are closed and the process is destroyed on every path, including after an
			// exception.
			StreamCloser.closeQuietly(writer, successReader, errReader);
			if (process != null) {
				process.destroy();
			}
		}
		return new CommandResult(returnCode, result == null ? null : result.toString(), err == null ? null : err.toString());
	}

	public static class CommandResult {

		/**
		 * The shell's exit status, or -1 when nothing was run or an exception cut the run short.
		 */
		public int exitCode;

		public String output;

		public String errorOutput;

		public CommandResult(int exitCode, String output, String errorOutput) {
			this.exitCode = exitCode;
			this.output = output;
			this.errorOutput = errorOutput;
		}
	}

}
