package jaldavo.calc;

import jaldavo.gui.JaldavoFilesUtil;

import tno.geoenergy.gui.ProgressTracker;

public class ViewPostProcResults extends ViewModel {

	public ViewPostProcResults(ProgressTracker progressTracker) {
		super(progressTracker);
	}
	
	/**
	 * Read the properties of this class from the property factory
	 */
	@Override
	public void readPropertyValues() throws Exception {
		super.readPropertyValues();
		// This file is chosen without the scenario directory or name, unlike the other viewers.
		// Only the 3D model is shown.
		egridFile = JaldavoFilesUtil.getPostProcEgridFileToView();
		plot3DModel = true;
		plotWellOutput = false;
	}
}
