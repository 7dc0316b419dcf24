package tno.geoenergy.gui.component;

import java.awt.Frame;

/**
 * The geometry mask chooser of the aquifer input: a grid (voxet, Eclipse grid) button whose state
 * enables or disables the coupled fields (see GuiPropertyButton).
 */
public class GuiPropertyButtonRadio extends GuiPropertyButton {

	public GuiPropertyButtonRadio(Frame parent) {
		super(parent);
	}
}
