package jaldavo.calc;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jaldavo.gui.JaldavoFilesUtil;
import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.gui.Calculation;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.util.CMD;
import tno.geoenergy.util.CMDCommands;
import tno.geoenergy.util.DockerCommands;

/**
 * Class for calculation of reservoir simulations using OPM flow.
 */
public class OpmFlow implements Calculation  {

	private final static Logger logger = LoggerFactory.getLogger(OpmFlow.class);

	private final ProgressTracker progressTracker;

	// Input (inputs from GUI are read with readPropertyValues, other inputs are
	// set internally)
	private File customOpmDeckFile;
	private String outputDirName;
	private File egridFile = null; // File with simulation grid information
	private int opmMode; // Mode for OPM flow (full or one-phase calculation)
	private int opmRunEnvironment; // 0: Docker, 1: WSL
	private boolean inputFromGui;
	private boolean show3DModelInResInsight;
	private boolean showWellsInResInsight;

	/**
	 * Constructor (only for GUI)
	 * 
	 * @param progressTracker
	 */
	public OpmFlow(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
		this.inputFromGui = true;
	}


	/**
	 * Method for reading input parameters from the GUI.
	 */
	@Override
	public void readPropertyValues() throws Exception{

		opmRunEnvironment = (int) PropertyFactory.getProperty(JaldavoProperties.IOPMRUNENV).getDefaultValue();

		opmMode = (int) PropertyFactory.getProperty(JaldavoProperties.IOPMFLOWMODE).getDefaultValue();

		// Option 2.0 selects a user-supplied deck. Any other value uses the decks written by the
		// create deck tool under the scenario directory.
		if (PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION).getDefaultValue() == 2.0) { // Custom OPM flow input file

			// Custom OPM input file
			customOpmDeckFile = new File(PropertyFactory.getProperty(JaldavoProperties.ICUSTOMOPMINPUTFILE).getInput().toString());
			// Every ".DATA" in the name is removed, e.g. "CASE.DATA" gives output directory
			// "CASE".
			outputDirName = customOpmDeckFile.getName().replace(".DATA", "");
			egridFile = JaldavoFilesUtil.getCustomOpmEgridFile(customOpmDeckFile);
		}
		else {  // OPM input files from jaldavo create deck tool

			// Output dir
			File projectOutputDir = new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput().toString());

			// Output dir, scenario and case
			String scenName = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString();
			// For example, output dir "out" and scenario "s1" give "out/s1.jaldavo".
			File scenDir = new File(projectOutputDir, scenName + ".jaldavo");

			// Mode 1 selects the full deck. Any other value selects the one-phase deck.
			if (opmMode == 1) {
				outputDirName = scenName + "_OPM_FLOW";

				customOpmDeckFile = JaldavoFilesUtil.getOpmDeckFile(scenDir, scenName);

				// Grid properties file
				egridFile = JaldavoFilesUtil.getOpmEgridFile(scenDir, scenName);
				
			}
			else {
				outputDirName = scenName + "_OPM_FLOW_ONEPHASE";

				customOpmDeckFile = JaldavoFilesUtil.getOpmOnePhaseDeckFile(scenDir, scenName);

				// Grid properties file
				egridFile = JaldavoFilesUtil.getOpmOnePhaseEgridFile(scenDir, scenName);
			}
		}

		// 3D model in ResInsight
		show3DModelInResInsight = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESIN3DMODEL).getDefaultValue() == 1 ? true : false;
		showWellsInResInsight = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINWELLS).getDefaultValue() == 1 ? true : false;
	}


	/**
	 * Method for setting input when OpmFlow is used internally.
	 */	
	public void setInput(int opmRunEnvironment,
						 String outputDirName,
						 File opmDeckFile,
						 boolean show3DModelInResInsight,
						 boolean showWellsInResInsight,
						 File egridFile,
						 int flowMode) {

		this.opmRunEnvironment = opmRunEnvironment;
		this.inputFromGui = false;
		this.outputDirName = outputDirName;
		this.customOpmDeckFile = opmDeckFile;
		this.show3DModelInResInsight = show3DModelInResInsight;
		this.showWellsInResInsight = showWellsInResInsight;
		this.egridFile = egridFile;
		this.opmMode = flowMode;
	}

	/**
	 * Method for starting reservoir calculation with OPM Flow and showing 3D model in ResInsight.
	 */
	@Override
	public void calculate() throws Exception {
		
		// The constructor sets inputFromGui to true and setInput sets it to false, so internal
		// callers keep the values they passed in.
		if (inputFromGui) {
			// Read input parameters of the calculator from the GUI.
			readPropertyValues();
		}
		
		// Add time stamp to container name
		long timeStamp = java.time.LocalDateTime.now().toEpochSecond(java.time.ZoneOffset.of("+01:00"));
		// Each run gets its own container name from the epoch seconds, so the finally block
		// removes the container created here and no other.
		String containerName = "jaldavo-container-" + timeStamp;

		String containerDataFolder = "jaldavo-data"; // Temporary folder that is bound to a Docker volume
		
		// Check commands used in the subsequent steps
		String cmdTestDocker = "cmd /c " + DockerCommands.TEST_DOCKER_WITH_ERROR_MESSAGE;
		String cmdTestImage  = "cmd /c " + DockerCommands.TEST_IMAGE_WITH_ERROR_MESSAGE;
		String cmdOPMAbruptTerminationMessage = "cmd /c " + CMDCommands.OPM_ABRUPT_TERMINATION_MESSAGE;
		String cmdRemoveContainer = "cmd /c " + DockerCommands.removeContainer(containerName);
		String cmdTestWslFlow = "cmd /c " + CMDCommands.TEST_WSL_FLOW_WITH_ERROR_MESSAGE;
		
		// Create, test and start the container
		String cmdCreateContainer = "";
		String cmdOpmSimulation = "";
		// With no deck file, cmdCreateContainer and cmdOpmSimulation stay empty strings but are
		// still passed to runCommands.
		if (customOpmDeckFile != null) {
			if (opmRunEnvironment == 0) {
				cmdCreateContainer = "cmd /c " + DockerCommands.createContainer(customOpmDeckFile.getParent(),
																				 containerName,
																				 containerDataFolder);
				cmdOpmSimulation = "cmd /c " + DockerCommands.testContainer(containerName)
								   + " && "
								   + DockerCommands.opmSimulation(customOpmDeckFile.getName(),
										   						  outputDirName,
										   						  containerName,
										   						  containerDataFolder);
			}
			else if (opmRunEnvironment == 1) {
				// Echo the WSL process ID before starting flow, so that the process can be killed afterwards
				cmdOpmSimulation = "cmd /c wsl -e  which flow >nul 2>nul  && wsl -e  sh -c \"echo $$; exec "
						           + CMDCommands.opmFlowCommand(customOpmDeckFile.getName(),
								   								outputDirName,
								   								customOpmDeckFile.getParent().replace("C:", "mnt/c").replace("\\", "/"),
								   								true)
						           + "\"";
			}
		}

		// Running commands
		CMD cmd = new CMD(Runtime.getRuntime(), progressTracker);
		// These strings are matched against command output to recognise a successful finish or an
		// OPM error.
		cmd.addFinishedOkStrings(CMDCommands.OPM_FINISHED_OK_STRINGS);
		cmd.addErrorMessageStrings("Calculation aborted due to OPM flow error:\n- Check the input\n- Close any running and/or stopped jaldavo docker containers (in Docker Desktop)\n",
								   CMDCommands.OPM_ERROR_STRINGS);
		
		// The finally block always cleans up the Docker container or WSL process, even when a
		// command throws.
		boolean commandsCompleted = false;
		try {
			if (opmRunEnvironment == 0) {

				cmd.runCommands(cmdTestDocker, true, false);
		 		cmd.runCommands(cmdTestImage, true, false);
		 		cmd.runCommands(cmdCreateContainer, true, false);
			}
			else if (opmRunEnvironment == 1) {
				cmd.runCommands(cmdTestWslFlow, true, false);
			}

			cmd.runCommands(cmdOpmSimulation, true, false, inputFromGui);
			
			// Check if it was terminated abruptly without showing correct exit code
			if (cmd.terminatedAbruptly) {
				cmd.runCommands(cmdOPMAbruptTerminationMessage, true, false);
				cmd.errorOccurred = true;
			}
			commandsCompleted = true;
		}
		finally {
			if (opmRunEnvironment == 0) {

				cmd.runCommands(cmdRemoveContainer, true, true);
			}
			else if (opmRunEnvironment == 1) {
				// wslProcessID is the number echoed by "echo $$". Because exec replaces that shell
				// with flow, it is flow's own process ID, so this kill stops the simulation
				// itself.
				cmd.runCommands("cmd /c wsl -e  kill -9 " + cmd.wslProcessID + " >nul 2>nul  && "
								+ CMDCommands.getRedTextForProgressLog("WSL process, ID " + cmd.wslProcessID + ", was killed."),
								true, true);
			}
			
			// Output is listed and ResInsight opened only for GUI runs without an error.
			if (inputFromGui && commandsCompleted && !cmd.errorOccurred) {

				progressTracker.addLogText("\nThe following output has been created:\n" + filesWrittenListString());

				// Show 3d model in ResInsight
				if (show3DModelInResInsight || showWellsInResInsight) {
					ViewModel viewModel = new ViewModel(progressTracker);
					viewModel.setInput(egridFile, show3DModelInResInsight, showWellsInResInsight);
					viewModel.calculate();
				}
			}	
		}
		
		logger.info(" === OpmFlow.java finished ===");
		// For internal use the log's finished state is not set here.
		if (!inputFromGui) return;

		// Show "Finished" or "Finished with error" in progress log and in title of log window
		if (cmd.errorOccurred) {
			progressTracker.setLogFinishedWithError();
		}
		else {
			progressTracker.setLogFinished();
		}
	}
	


	/**
	 * Creates a string of all files that are part of normal OPM output.
	 */
	public String filesWrittenListString() {

		StringBuilder filesWrittenMessage = new StringBuilder();

		for (String ext : JaldavoFilesUtil.OPM_OUTPUT_FILES_EXTENSIONS) {

			// Each line is <deck dir>/<outputDirName>/<deck name with ".DATA" replaced by ext>,
			// upper-cased. For example, "case.DATA" with ext ".x" gives "CASE.X".
			filesWrittenMessage.append(new File (customOpmDeckFile.getParent(), outputDirName).getAbsolutePath())
								   .append(File.separator)
								   .append(customOpmDeckFile.getName().replace(".DATA", ext).toUpperCase())
								   .append("\n");
		}
		filesWrittenMessage.append("\n");

		return filesWrittenMessage.toString();
	}

}
