package tno.geoenergy.gui.component;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * A value-or-grid property coupled to a geometry mask (a GuiPropertyButtonRadio). When the mask
 * is an Eclipse grid, the grid button picks one of its properties ("grid.GRDECL*PORO") instead of
 * a file; with geometry override 2 the property is the 2D top grid of the mask ("*TOPGRID").
 */
public class GuiPropertyFieldButtonRadio extends GuiPropertyFieldButton {

	/** Only 2 is checked: the property is a 2D grid whatever the project geometry. */
	private int geometry_override = -1;

	public GuiPropertyFieldButtonRadio(Frame parent) {
		super(parent);
	}

	public GuiPropertyFieldButtonRadio(Frame parent, GuiPropertyButtonRadio mask) {
		super(parent);
		coupled = mask;
	}

	public GuiPropertyFieldButtonRadio(Frame parent, GuiPropertyButtonRadio mask, int geom) {
		this(parent, mask);
		geometry_override = geom;
		updateUseGrid();
	}

	@Override
	protected int geometry() {
		return geometry_override == 2 ? 2 : super.geometry();
	}

	@Override
	protected void chooseFile() {
		Vector<String> options = coupled != null && coupled.useGrid ? ((GuiPropertyButtonRadio) coupled).getEclipseProperties() : null;
		if (options == null || options.isEmpty()) {
			super.chooseFile();
		} else if (geometry_override == 2) {
			fileName = coupled.fileName + "*TOPGRID";
		} else {
			Object s = JOptionPane.showInputDialog(parent, "Available properties:", "Select Eclipse property",
					JOptionPane.QUESTION_MESSAGE, null, options.toArray(), options.get(0));
			if (s != null)
				fileName = coupled.fileName + "*" + s;
		}
	}
}
