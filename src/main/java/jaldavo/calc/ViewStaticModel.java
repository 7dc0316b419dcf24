package jaldavo.calc;

import jaldavo.gui.JaldavoFilesUtil;

import tno.geoenergy.gui.ProgressTracker;

public class ViewStaticModel extends ViewModel {

	public ViewStaticModel(ProgressTracker progressTracker) {
		super(progressTracker);
	}
	
	/**
	 * Read the properties of this class from the property factory
	 */
	@Override
	public void readPropertyValues() throws Exception {
		super.readPropertyValues();
		// Only the 3D model of the static grid is shown. Well output stays off.
		egridFile = JaldavoFilesUtil.getStaticEgridFile(scenDir, scenName);
		plot3DModel = true;
		plotWellOutput = false;
	}
}
