/*
 * Runs command lines through Runtime.exec and reads the process output on background threads,
 * scanning each line for registered marker strings. The public flags errorOccurred,
 * terminatedAbruptly, errorMessage and wslProcessID are written by those reader threads and read
 * by the caller, and by runCommands once it has joined them. A line containing an OK string clears
 * terminatedAbruptly, which addFinishedOkStrings sets, so OK strings have to be registered before
 * the commands run. Each line goes to the ProgressTracker as log text, coloured by the error
 * markers, and "Report step x/n" lines drive its progress value.
 */
package tno.geoenergy.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.ANSIColors;
import tno.geoenergy.gui.ProgressTracker;

public class CMD {

	private static final Logger logger = LoggerFactory.getLogger(CMD.class);

	private final Runtime runtime;
	private final ProgressTracker progressTracker;
	/**
	 * Once true, later runCommands calls are skipped unless runAfterError is passed.
	 */
	public boolean errorOccurred = false;
	public boolean terminatedAbruptly = false;
	public volatile String errorMessage;
	public int wslProcessID;
	/**
	 * Echoed by CMDCommands.getRedTextForProgressLog around red messages; the trailing space
	 * belongs to the marker and is removed with it.
	 */
	public static final String ERROR_START = "CMD_ERR_START ";
	public static final String ERROR_END = "CMD_ERR_END";

	private final List<String> finishedOkStrings = new ArrayList<>();
	/**
	 * Key is the message reported to the tracker; value is the substrings whose presence in a line
	 * triggers it.
	 */
	private final Map<String, List<String>> errorMessageStringsMap = new HashMap<>();

	public CMD(Runtime runtime, ProgressTracker progressTracker) {
		this.runtime = runtime;
		this.progressTracker = progressTracker;
	}

	public void addFinishedOkStrings(List<String> okStrings) {
		// Termination counts as abrupt until a reader sees one of these strings.
		terminatedAbruptly = true;
		finishedOkStrings.addAll(okStrings);
	}

	public void addErrorMessageStrings(String errorMessage, List<String> errorStrings) {
		errorMessageStringsMap.put(errorMessage, errorStrings);
	}

	/**
	 * Same as the four-argument form without progress-bar parsing.
	 */
	public void runCommands(String commands, boolean waitFor, boolean runAfterError) throws IOException, InterruptedException {
		runCommands(commands, waitFor, runAfterError, false);
	}

	/**
	 * Does nothing once an error has occurred, unless runAfterError is set. Without a tracker, the
	 * process output is read and discarded. If waitFor is false, the readers get one second and are then
	 * interrupted.
	 */
	public void runCommands(String commands, boolean waitFor, boolean runAfterError, boolean trackProgress) throws IOException, InterruptedException, RuntimeException {
		if (runAfterError || !errorOccurred) {
			logger.debug("Run on Windows CMD: '" + commands + "'");
			StreamOutput errorLogging = null, standardLogging = null;
			Process proc;
			proc = runtime.exec(commands);
			if (progressTracker != null) {
				errorLogging = new StreamOutput(proc.getErrorStream(), StreamOutput.ERROR_TYPE, trackProgress);
				standardLogging =
					new StreamOutput(proc.getInputStream(), StreamOutput.STANDARD_TYPE, trackProgress);
				errorLogging.start();
				standardLogging.start();
			} else {
				// Without a tracker the streams are still drained, because a child process can
				// block once an unread output pipe fills.
				discardOutput(proc.getInputStream());
				discardOutput(proc.getErrorStream());
			}
			if (waitFor) {
				proc.waitFor();
				if (progressTracker != null) {
					// Joining makes sure every line has been scanned, and errorMessage set, before
					// the outcome is reported.
					errorLogging.join();
					standardLogging.join();
					if (errorMessage != null) progressTracker.setLogError(errorMessage);
					else if (errorOccurred) progressTracker.setLogFinishedWithError();
				}
			} else if (progressTracker != null) {
				TimeUnit.SECONDS.sleep(1);
				errorLogging.interrupt();
				standardLogging.interrupt();
			}
		}
	}

	private static void discardOutput(InputStream is) {
		Thread drainer = new Thread(() -> {
			try {
				byte[] buffer = new byte[8192];
				while (is.read(buffer) != -1) {
				}
			} catch (IOException e) {
				logger.debug(e.toString());
			}
		});
		// Daemon drainers do not keep the JVM alive after the rest of the program ends.
		drainer.setDaemon(true);
		drainer.start();
	}

	/**
	 * One instance reads one stream, stdout or stderr, line by line until the stream ends or the
	 * thread is interrupted.
	 */
	private class StreamOutput extends Thread {
		public static String STANDARD_TYPE = "standard";
		public static String ERROR_TYPE = "error";
		InputStream is = null;
		String type;
		boolean trackProgress;

		StreamOutput(InputStream is, String type, boolean trackProgress) {
			this.is = is;
			this.type = type;
			this.trackProgress = trackProgress;
		}

		@Override
		public void run() {
			int nrReportSteps = 0;
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringProperty logString = new SimpleStringProperty();
				logString
					.addListener((obs, oldValue, newValue) -> progressTracker.addLogText(newValue));

				String lineString;
				boolean firstLine = true;
				while (!isInterrupted() && (lineString = br.readLine()) != null) {
					// The first line may be the process ID printed by the "echo $$" in
					// CMDCommands.RUN_IN_NEW_SHELL; a non-numeric first line is only logged.
					if (firstLine) {
						try {
							wslProcessID = Integer.parseInt(lineString);
							lineString = "WSL process started with ID: " + lineString;
						} catch (Exception e) {
							logger.debug(MessageFormat.format(
								"Only an issue when running on WSL (not in docker):{0}",
								e.toString()));
						}
						firstLine = false;
					}
					for (String okString : finishedOkStrings) {
						if (lineString.contains(okString)) {
							terminatedAbruptly = false;
							break;
						}
					}
					// Every entry is checked; the break leaves only the inner loop, so a later
					// matching entry overwrites errorMessage.
					for (Map.Entry<String, List<String>> errorMessageStrings : errorMessageStringsMap
						.entrySet()) {
						for (String errorString : errorMessageStrings.getValue()) {
							if (lineString.contains(errorString)) {
								errorOccurred = true;
								errorMessage = errorMessageStrings.getKey();
								break;
							}
						}
					}
					

					// ERROR_START switches the colour to red and leaves it on for the lines that
					// follow, until an ERROR_END line restores the inherited colour.
					if (lineString.contains(ERROR_START)) {
						logString.set(
							ANSIColors.setTextColor("red") + lineString.replace(ERROR_START, "")
								+ "\n");
						errorOccurred = true;
					} else if (lineString.contains(ERROR_END)) {
						logString.set(lineString.replace(ERROR_END, "") + "\n"
							+ ANSIColors.setTextColor("inherit"));
					} else if (errorOccurred || type.equals(ERROR_TYPE)) {
						logString.set(ANSIColors.setTextColor("red") + lineString + "\n" +
							ANSIColors.setTextColor("inherit"));
					} else {
						logString.set(lineString + "\n");
					}
					// Example: "Report step  3/10 at day" becomes "  3/10 at day", giving
					// stepString "  3" and a total of 10 read up to the next space, so progress is
					// 0.3; step 0 shows 0.1 / 10 = 0.01 so the bar visibly starts. The total is
					// parsed only from the first such line.
					if (trackProgress && lineString.startsWith("Report step")) {
						String stepString = "";
						if (lineString.startsWith("Report step")) {
							lineString = lineString.replace("Report step", "");
							int index = 0;
							while (lineString.charAt(index) != '/') {
								stepString += lineString.charAt(index++);
							}
							if (nrReportSteps == 0) {
								String nrReportStepString = "";
								while (lineString.charAt(++index) != ' ') {
									nrReportStepString += lineString.charAt(index);
								}
								nrReportSteps = Integer.parseInt(nrReportStepString);
							}
							double progress =
								Double.parseDouble(stepString.replace(" ", "")) / nrReportSteps;
							progressTracker.setProgress1(
								progress == 0 ? 0.1 / nrReportSteps : progress);
						}
					}
					
				}
			} catch (Exception e) {
				// Any failure, including a parse error on a report line, ends reading this stream
				// and is shown as a log error.
				progressTracker.setLogError(e.toString());
			}
		}
	}

}
