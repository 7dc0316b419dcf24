package tno.geoenergy.gui;

import java.awt.Frame;

/**
 * The project a Swing MainProgram holds: its input can be reloaded and it can be saved.
 */
public interface MainProject {

	/** Reloads the grid, voxet or GRDECL input the properties name. */
	public void updateInput();

	public void saveProject(String filename, Frame parent) throws Exception;
}
