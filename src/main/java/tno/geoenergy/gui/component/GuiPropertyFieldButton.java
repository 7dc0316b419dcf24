package tno.geoenergy.gui.component;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;

/**
 * A property given as a value or as a grid (voxet) file: the text field holds the value, "use grid"
 * switches to the file on the grid button, "view" shows that file.
 */
public class GuiPropertyFieldButton extends GuiPropertyField implements ActionListener {

	public JButton grid = new JButton("none");
	public JButton usegrid = new JButton("use grid");
	public JButton show = new JButton("view");

	public GuiPropertyFieldButton(Frame parent) {
		super(parent);
		grid.addActionListener(this);
		usegrid.addActionListener(this);
		show.addActionListener(this);
		updateUseGrid();
	}

	/** 2 for a 2D grid, 3 for a voxet. */
	protected int geometry() {
		return PropertyFactory.getITYPEGEOM();
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		updateUseGrid();
	}

	@Override
	public void updateUseGrid() {
		boolean b = enabled && !overridden;
		usegrid.setText(useGrid ? "use values" : geometry() == 3 ? "use voxet" : "use grid");
		grid.setText(fileName.equals("none") ? "none" : new File(fileName).getName());
		grid.setBackground(useGrid ? Color.YELLOW : Color.LIGHT_GRAY);
		textValue.setEnabled(b && !useGrid);
		usegrid.setEnabled(b);
		grid.setEnabled(b && useGrid);
		show.setEnabled(b && useGrid && !fileName.equals("none"));
	}

	@Override
	public void updateEnabled() {
		super.updateEnabled();
		updateUseGrid();
	}

	@Override
	public void setVisible(Boolean b) {
		super.setVisible(b);
		grid.setVisible(b);
		usegrid.setVisible(b);
		show.setVisible(b);
	}

	/** Lets the user choose the grid file: sets fileName, "none" when the file does not exist. */
	protected void chooseFile() {
		JFileChooser fc = new JFileChooser(MainDialog.getlastOutputDir());
		if (geometry() == 3)
			fc.setFileFilter(new FileNameExtensionFilter("3D voxets (*.vo), Eclipse (*.GRDECL)", "vo", "GRDECL"));
		else
			fc.setFileFilter(new FileNameExtensionFilter("2D grids (*.asc, *.zmap, *.nc)", "asc", "zmap", "nc"));
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		fileName = fc.getSelectedFile().getPath();
		MainDialog.prefs.put("LAST_OUTPUT_DIR", fc.getSelectedFile().getParent());
		if (!fc.getSelectedFile().exists()) {
			JOptionPane.showMessageDialog(parent, "file does not exist\n" + fileName);
			fileName = "none";
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == usegrid) {
			useGrid = !useGrid;
			updateUseGrid();
		} else if (e.getSource() == show) {
			MainDialog.getMainprogram().getDialog().makeRawGridView(fileName, parent);
		} else if (e.getSource() == grid) {
			chooseFile();
			updateUseGrid();
			// the new file goes into the project, is read there, and the GUI shows the result
			MainDialog.getMainprogram().updateProjectFromGUI();
			MainDialog.getMainprogram().getProject().updateInput();
			MainDialog.getMainprogram().updateGUIFromProject();
		}
	}
}
