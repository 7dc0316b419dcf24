/*
 * Builds Windows cmd command strings, chained with "&", "&&" and "||", to check that the flow and
 * resinsight tools can be found, run flow through WSL, open ResInsight and give a folder a custom
 * icon. Messages meant to appear red in the progress log are wrapped by getRedTextForProgressLog
 * in CMD's start and end markers. The string lists give CMD the substrings for
 * addFinishedOkStrings and addErrorMessageStrings, and OPM_FINISHED_OK_STRINGS includes the line
 * that opmFlowCommand echoes on success. The quoting helpers wrap a value in quotes without
 * escaping anything inside it.
 */
package tno.geoenergy.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class CMDCommands {

	private CMDCommands() {
		throw new IllegalStateException("Utility class");
	}

	public static final String START = "cmd /c ";
	public static final String AND = " & ";
	public static final String AND_IF_OK = " && ";
	public static final String AND_IF_NOT_OK = " || ";
	public static final String SUPPRES_OUTPUT = " >nul 2>nul ";

	public static final String UBUN_FILE_SEP = "/";
	public static final String UBUN_CHECK_COMMAND = " which ";
	public static final String RUN_ON_WSL = "wsl -e ";
	/**
	 * The shell prints its own PID with "echo $$" and exec then replaces the shell with the
	 * command, so the printed ID is the command's process; the opening double quote is left for
	 * the caller to close.
	 */
	public static final String RUN_IN_NEW_SHELL = " sh -c \"echo $$; exec ";

	public static final String OPM_FLOW_APP = "flow";
	public static final String OPM_FLOW_OPTIONS = "--linear-solver=cpr";
	

	
	/**
	 * Calling getRedTextForProgressLog during class initialization works because AND, AND_IF_OK
	 * and the CMD markers are compile-time constants, already set.
	 */
	public static final String WSL_FLOW_NOT_FOUND_MESSAGE = getRedTextForProgressLog("'" + OPM_FLOW_APP + "' could not be found on the WSL:\n- make sure OPM is properly installed\n- make that the right WSL option is set as default\n"
		+ "See 'JALDAVO manual, Installation' for more details"
	);
	/**
	 * Runs "which flow" inside WSL with all output hidden, so only its exit status matters.
	 */
	public static final String TEST_WSL_FLOW = RUN_ON_WSL + UBUN_CHECK_COMMAND + CMDCommands.OPM_FLOW_APP + SUPPRES_OUTPUT;
	/**
	 * The "||" runs the red message only when the check fails; the parentheses keep the whole pair
	 * together when chained.
	 */
	public static final String TEST_WSL_FLOW_WITH_ERROR_MESSAGE = "(" + CMDCommands.TEST_WSL_FLOW + AND_IF_NOT_OK +  WSL_FLOW_NOT_FOUND_MESSAGE + ")";

	public static final String RESINSIGHT_NOT_FOUND_MESSAGE = getRedTextForProgressLog("Resinsight could not be opened:\n- make sure resinsight is installed\n- make sure "
		+ "that the folder containing 'resinsight.exe' is added to the path variable: see windows environment variables\n");
	/**
	 * The Windows "where" command fails when resinsight is not found on the PATH.
	 */
	public static final String TEST_RESINSIGHT = "where resinsight" + SUPPRES_OUTPUT;
	public static final String TEST_RESINSIGHT_WITH_ERROR_MESSAGE = "(" + CMDCommands.TEST_RESINSIGHT + AND_IF_NOT_OK +  RESINSIGHT_NOT_FOUND_MESSAGE + ")";

	
	public static final String OPM_ABRUPT_TERMINATION_MESSAGE = getRedTextForProgressLog("The OPM flow calculation seems to have terminated abruptly, this could be due to:" +
		"\n- manual simulation abort by user" +
		"\n- memory issues, try lowering the number of grid cells\n"
	);
	/**
	 * Substrings matched anywhere in a line of flow output; the first one is echoed by
	 * opmFlowCommand after a successful run.
	 */
	public static final List<String> OPM_FINISHED_OK_STRINGS = Arrays.asList("Flow simulation finished", "Simulation turned off", "End of simulation");
	public static final String OPM_ERROR_MESSAGE = "Calculation aborted due to OPM flow error:" +
		"\n- Check the input" +
		"\n- Close any running and/or stopped jaldavo docker containers (in Docker Desktop)\n";
	/**
	 * Any line containing one of these substrings marks the run as failed with OPM_ERROR_MESSAGE.
	 */
	public static final List<String> OPM_ERROR_STRINGS = Arrays.asList("Error: ", "Failed to create valid EclipseState object", "Program threw an exception", "corruption", "invalid pointer", "End of error message", "Simulation aborted");
	public static final String RESINSIGHT_ERROR_MESSAGE = "A ResInsight error occurred, this could be solved by:" +
		"\n- 'Task Manager', 'Processes tab', 'Right-click each ResInsight task', 'End task'" +
		"\n- Computer restart (if the above doesn't work)\n";
	public static final List<String> RESINSIGHT_ERROR_STRINGS = Arrays.asList("ResInsight-master-qt5-for-github");
	
	/**
	 * Copies the icon into the folder, from the stream if one is given or else from iconFile, then
	 * returns, without running it, a command chain that writes desktop.ini and sets the
	 * attributes. Files.copy throws if the icon already exists in the folder.
	 */
	public static String addIconToFolder(File outputDir, File iconFile, String infoTip, InputStream in)
		throws IOException {
		File desktopIniFile = new File(outputDir, "desktop.ini");
		File iconInNewDirFile = new File(outputDir, iconFile.getName());
		if (in == null) {
			Files.copy(Paths.get(iconFile.getPath()), iconInNewDirFile.toPath());
		} else {
			Files.copy(in, iconInNewDirFile.toPath());
		}
		String s = "";
		s += "echo [.ShellClassInfo] >" + quotePath(desktopIniFile) + AND_IF_OK;
		// IconResource holds only the icon's file name, so it resolves relative to the folder that
		// holds desktop.ini.
		s += "echo IconResource=" + quotePath(new File(iconInNewDirFile.getName())) + ">>" + quotePath(desktopIniFile) + AND_IF_OK;
		s += "echo IconIndex=0 >>" + quotePath(desktopIniFile) + AND_IF_OK;
		s += "echo InfoTip=" + infoTip + ">>" + quotePath(desktopIniFile) +
			AND_IF_OK;
		s += "attrib +s +h +r " + quotePath(desktopIniFile) + AND_IF_OK;
		s += "attrib +s +h +r " + quotePath(iconInNewDirFile) + AND_IF_OK;
		// The folder gets the read-only and system attributes but is not hidden; Explorer reads
		// desktop.ini only for folders marked this way.
		s += "attrib +s +r " + quotePath(outputDir);
		return s;
	}

	/**
	 * The cd lets ResInsight take the case name without a path. Example: C:\run\CASE.EGRID gives
	 * cd /d "C:\run" && resinsight --case "CASE".
	 */
	public static String show3DModelResInsight(File egridFile) {
		return "echo Showing 3D model in ResInsight, wait for window to open..." + AND_IF_OK + "cd /d " + quoteString(egridFile.getParent()) + AND_IF_OK + resInsightShow3DModelCommand(egridFile);
	}
	
	public static String showWellsResInsight(File egridFile) {
		return "echo Showing well plot in ResInsight, wait for window to open..." + AND_IF_OK + "cd /d " + quoteString(egridFile.getParent()) + AND_IF_OK + resInsightShowWellsCommand(egridFile);
	}	
	
	private static String resInsightShow3DModelCommand(File egridFile) {
		// Removing ".EGRID" turns C:\run\CASE.EGRID into the case name CASE; the match is
		// case-sensitive.
		return "resinsight" + " --case " + quoteString(egridFile.getName().replace(".EGRID", ""));
	}
	
	private static String resInsightShowWellsCommand(File egridFile) {
		// The summary plot takes vector patterns with wildcards followed by the case name.
		return "resinsight" + " --summaryplot WWIR* WWPR* WTPCHEA* WBHP* " + quoteString(egridFile.getName().replace(".EGRID", ""));
	}
	
	public static String quotePath(File file) {
		return quotePath(file, false);
	}

	public static String quotePath(File file, boolean singleQuote) {
		return quoteString(file.getPath(), singleQuote);
	}

	public static String quoteString(String string) {
		return quoteString(string, false);
	}
	
	/**
	 * Nothing inside the string is escaped, so a value containing the chosen quote character ends
	 * the quoting early.
	 */
	public static String quoteString(String string, boolean singleQuote) {
		String quote = singleQuote? "'" : "\"";
		return quote + string + quote;
	}

	/**
	 * Example: ("CASE.DATA", "out", "data", false) gives flow "/data/CASE.DATA"
	 * --output-dir="/data/out" --linear-solver=cpr && echo =====  Flow simulation finished  =====,
	 * with paths rooted at /dataFolder.
	 */
	public static String opmFlowCommand(String inputName, String outputFolderName, String dataFolder, boolean useSingleQuote) {
		return OPM_FLOW_APP + " " + quoteString(UBUN_FILE_SEP + dataFolder + UBUN_FILE_SEP + inputName, useSingleQuote) + " --output-dir=" + quoteString(UBUN_FILE_SEP + dataFolder +
			UBUN_FILE_SEP + outputFolderName, useSingleQuote) + " " + OPM_FLOW_OPTIONS + " && echo =====  Flow simulation finished  =====";
	}

	/**
	 * Example: "A\nB" gives (echo CMD_ERR_START ERROR: A && echo B & echo CMD_ERR_END). The "&"
	 * makes sure the end marker is echoed even if an earlier echo fails; the parentheses keep the
	 * whole message behind a preceding "||".
	 */
	public static String getRedTextForProgressLog(String message) {
		String[] lines = message.split("\n");
		StringBuilder cmdString = new StringBuilder();
		for (String line : lines) {
			// The marker and "ERROR: " go only on the first line; later lines are plain echoes
			// shown red because the marker's colour stays on.
			if (cmdString.toString().isEmpty()) {
				cmdString = new StringBuilder("echo " + CMD.ERROR_START + "ERROR: " + line);
			} else {
				cmdString.append(CMDCommands.AND_IF_OK).append("echo ").append(line);
			}
		}
		cmdString.append(CMDCommands.AND).append("echo " + CMD.ERROR_END);

		return "(" + cmdString + ")";
	}
	
}
