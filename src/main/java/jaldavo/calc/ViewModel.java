/*
 * Opens a grid file in ResInsight through Windows shell commands, then reports the outcome to a
 * progress tracker. The base readPropertyValues resolves the scenario name and directory from
 * properties, and subclasses override it to choose the grid file and the two plot flags. setInput
 * gives another path: it supplies those values directly and stops calculate from reading
 * properties. calculate checks that the file exists, tests ResInsight, runs one view command for
 * each enabled flag, and then marks the tracker finished, with or without an error.
 */
package jaldavo.calc;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.gui.Calculation;
import tno.geoenergy.gui.ProgressTracker;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.util.CMD;
import tno.geoenergy.util.CMDCommands;

public class ViewModel implements Calculation {
	private static final Logger logger = LoggerFactory.getLogger(ViewModel.class);
	
	private final ProgressTracker progressTracker;
	
    /**
     * True from construction until setInput is called; there is no way to set it back to true.
     */
    private boolean inputFromGui;
    protected boolean plot3DModel;
    protected boolean plotWellOutput;

    protected String scenName;
    protected File scenDir;
    protected File egridFile;
	
	public ViewModel(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
		inputFromGui = true;
	}
	
	/**
	 * Read the properties of this class from the property factory
	 */
	@Override
	public void readPropertyValues() throws Exception {
        File projectOutputDir = new File(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR).getInput().toString());
        scenName = PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME).getInput().toString();
        // The scenario directory is outputDir/scenName.jaldavo. For example, scenName "base" gives
        // "base.jaldavo".
        scenDir = new File(projectOutputDir, scenName + ".jaldavo");
	}
	
	/**
	 * This must be called before calculate, or calculate replaces these values with ones read from
	 * properties.
	 */
	public void setInput(File egridFile, boolean plot3DModel, boolean plotWellOutput) {
		inputFromGui = false;
		this.egridFile = egridFile;
		this.plot3DModel = plot3DModel;
		this.plotWellOutput = plotWellOutput;
	}
	
	@Override
	public void calculate() throws Exception {
		if(inputFromGui) {
			readPropertyValues();
		}
		
		// A missing file is reported; setLogError throws, so calculate stops without running the commands.
		if(!egridFile.exists()) {
			progressTracker.setLogError("The following file could not be read: " + egridFile.getAbsolutePath());
		}
		
		// `where resinsight` succeeds only when ResInsight is on the PATH, and `&&` runs the view
		// command only after that success.
		String cmdTestResinsight = "cmd /c " + CMDCommands.TEST_RESINSIGHT_WITH_ERROR_MESSAGE;
		String cmdShow3DModelResInsight = "cmd /c where resinsight >nul 2>nul  && " + CMDCommands.show3DModelResInsight(egridFile);
		String cmdShowWellsResInsight = "cmd /c where resinsight >nul 2>nul  && " + CMDCommands.showWellsResInsight(egridFile); // Only start if resinsight is in the PATH
		
		CMD cmd = new CMD(Runtime.getRuntime(), progressTracker);
		
		cmd.addErrorMessageStrings("A ResInsight error occurred, this could be solved by:\n"
				+ "- 'Task Manager', 'Processes tab', 'Right-click each ResInsight task', 'End task'\n- Computer restart (if the above doesn't work)\n", CMDCommands.RESINSIGHT_ERROR_STRINGS);

		// Single command to test if ResInsight is running
		cmd.runCommands(cmdTestResinsight, true, false);
		
		// Run commands
		if(plot3DModel)
			cmd.runCommands(cmdShow3DModelResInsight, false, false);
		if(plotWellOutput)
			cmd.runCommands(cmdShowWellsResInsight, false, false);

		logger.info(" === ViewModel.java finished ===");
		// A tracker is needed only for reporting the end state, so without one the method ends
		// here.
		if(progressTracker == null) {
			return;
		}
		
		if(cmd.errorOccurred) {
			progressTracker.setLogFinishedWithError();
		}
		else {
			progressTracker.setLogFinished();
		}
	}
}
