package jaldavo.calc;

import jaldavo.gui.JaldavoFilesUtil;

import tno.geoenergy.gui.ProgressTracker;

/**
 * Shows the doublet calc grid of the scenario, with both the 3D model and well output.
 */
public class ViewDoubletCalcResults extends ViewModel {

	public ViewDoubletCalcResults(ProgressTracker progressTracker) {
		super(progressTracker);
	}
	
	/**
	 * Read the properties of this class from the property factory
	 */
	@Override
	public void readPropertyValues() throws Exception {
		super.readPropertyValues();
		egridFile = JaldavoFilesUtil.getDoubletCalcEgridFile(scenDir, scenName);
		plot3DModel = true;
		plotWellOutput = true;
	}
}
