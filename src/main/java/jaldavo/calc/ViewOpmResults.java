package jaldavo.calc;

import jaldavo.gui.JaldavoFilesUtil;

import tno.geoenergy.gui.ProgressTracker;

/**
 * Views the OPM results with both the 3D model and well output. opmMode is fixed at construction.
 */
public class ViewOpmResults extends ViewModel {
    private int opmMode;

	public ViewOpmResults(ProgressTracker progressTracker, int opmMode) {
		super(progressTracker);
        this.opmMode = opmMode;
	}
	
	/**
	 * Read the properties of this class from the property factory
	 */
	@Override
	public void readPropertyValues() throws Exception {
		super.readPropertyValues();

        // Mode 1 views the multi-phase results, any other mode the one-phase results
        if (opmMode == 1)
		    egridFile = JaldavoFilesUtil.getOpmEgridFile(scenDir, scenName);
        else
            egridFile = JaldavoFilesUtil.getOpmOnePhaseEgridFile(scenDir, scenName);

		plot3DModel = true;
		plotWellOutput = true;
	}
}
