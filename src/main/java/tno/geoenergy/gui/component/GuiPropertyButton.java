package tno.geoenergy.gui.component;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.properties.Grid3DProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
* Holds properties in the Graphical User Interface.
* Here, the properties can be properties with only a scalar value,
* or properties that are dependent on a 2D or a 3D grid
*/


public class GuiPropertyButton extends GuiProperty  implements ActionListener {
	private static final Logger logger = LoggerFactory.getLogger(GuiPropertyButton.class);

	/**
	 * Geometry code meaning a coupling applies whatever getITYPEGEOM() returns. The two-argument
	 * coupleGuiProperty stores the same -1.
	 */
	public static int ALLGEOM = -1;

	public JButton show; //show raw image
	public JButton grid; //click to select filename for eclipse grid
	public JButton usegrid; //click to change between enabled/disabled text field and grid
	public Label pname = new Label(""); //for printed name
	/**
	 * coupledgp, inverse and geomtype are parallel lists: entry i of each describes one coupling,
	 * so all three must be added to together.
	 */
	Vector <GuiProperty> coupledgp = new Vector<GuiProperty>(); //other properties to disable/enable
	Vector<Boolean> inverse = new Vector<Boolean>();
	Vector<Integer> geomtype = new Vector<Integer>();
	Vector<String> eclipseproperties; // if input grid, properties printed here
	Frame parent;
	
	public GuiPropertyButton(Frame parent) {
		show = new JButton("view");
		grid = new JButton();
		usegrid = new JButton();
		this.parent = parent;
		show.addActionListener(this);
		grid.addActionListener(this);
		usegrid.addActionListener(this);
		grid.setText(fileName);
		updateUseGrid();
	}
	
	@Override
	public boolean isGeometryOnly() {
		// True as soon as any property is coupled, whatever its geometry type.
		return coupledgp.size() > 0;
	}

	@Override
	public void setEnabled(Boolean b) {
		super.setEnabled(b);
		grid.setEnabled(b);
		usegrid.setEnabled(b);
		show.setEnabled(b);
		// Re-running updateUseGrid keeps grid and show disabled when values, not a grid, are in
		// use.
		if (b) updateUseGrid(); //restores the grid/value state
	}

	public void coupleGuiProperty(GuiProperty gp, Boolean inv) {
		coupledgp.add(gp);
		inverse.add(inv);
		geomtype.add(-1);
		updateCoupled();
	}

	public void coupleGuiProperty(GuiProperty gp, Boolean inv, int geom) {
		coupledgp.add(gp);
		inverse.add(inv);
		geomtype.add(geom);
		updateCoupled();
	}	
	@Override
	public void updateCoupled() {
		for (int i=0;i<coupledgp.size();i++) {
			if (geomtype.get(i)==ALLGEOM || geomtype.get(i)==PropertyFactory.getITYPEGEOM()) {
			   	// Coupled properties follow the grid button's enabled state, or its opposite when
			   	// inverse is set. Couplings for another geometry type are left unchanged.
			   	if (inverse.get(i)) coupledgp.get(i).setEnabled(!grid.isEnabled());
			   	else 				coupledgp.get(i).setEnabled(grid.isEnabled());
			}
		}
	}
	
	@Override
	public void updateUseGrid() {
		grid.setEnabled(useGrid);
		show.setEnabled(useGrid);
		if (useGrid) {
			usegrid.setText("use values");
			grid.setBackground(Color.YELLOW);}
		else {
			// Only geometry types 2 and 3 set this label; any other type keeps the previous text.
			if (PropertyFactory.getITYPEGEOM() == 2) 
				usegrid.setText("use grid");
			if (PropertyFactory.getITYPEGEOM() == 3) 
				usegrid.setText("use voxet");
			grid.setBackground(Color.LIGHT_GRAY);
		}
		if (!coupledgp.isEmpty()) updateCoupled();
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		pname.setText(name);
		File f = new File(fileName);
		grid.setText(f.getName());
		updateUseGrid();
		if (p instanceof tno.geoenergy.properties.Grid3DProperty) {
			// eclipseproperties is set only for geometry-only input. Otherwise it keeps its
			// previous value, which may be null. Without an input, or if reading fails, it is
			// emptied; a failure is logged as a warning.
			try {
				if (((Grid3DProperty) p).getInput() == null) {
					eclipseproperties = new Vector<String>();
				} else if (((Grid3DProperty) p).getInput().isGeometry_only()) {
					eclipseproperties = ((Grid3DProperty) p).getInput().getVoxetProperyNames();
				}
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				eclipseproperties = new Vector<String>();
			}
		}
	}

	public Vector<String> getEclipseProperties() {
		return eclipseproperties;
	}

// opens dialog, gets and sets eclipse input file name	
	public String getFileName() {
		JFileChooser fc = new JFileChooser(MainDialog.getlastOutputDir());
		FileFilter file3dEcl = new FileNameExtensionFilter("Eclipse (*.GRDECL)", "GRDECL");
		FileFilter file2d = new FileNameExtensionFilter("2D grids (*.grd, *.asc, *.dat)", "grd", "asc", "dat");
		if (PropertyFactory.getITYPEGEOM() == 2) {
			fc.addChoosableFileFilter(file2d);}
		if (PropertyFactory.getITYPEGEOM() == 3) {	
			fc.addChoosableFileFilter(file3dEcl);}

		int returnVal = fc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
		    // fileName is overwritten before the existence check, so a missing file leaves its
		    // path in fileName while "none" is returned. Cancelling returns fileName unchanged.
		    fileName = fc.getSelectedFile().getPath();
		    MainDialog.prefs.put("LAST_OUTPUT_DIR", fc.getSelectedFile().getParent()); //always keep latest output dir
		    try {
		      File f = new File(fileName);
		      if (f.exists()) return fileName;
		      JOptionPane.showMessageDialog(parent,"file does not exist\n"+fileName);
		      return "none";
		    } catch (Exception ex) {
		      return "none";
		    }
		}
		return fileName;
	}

// performs actions depending on which button is pushed	
	@Override
	public void actionPerformed(ActionEvent e) {
			if (e.getSource() == usegrid) {
				useGrid = !useGrid;
				updateUseGrid();
			}
			if (e.getSource() == show) {
				MainDialog.getMainprogram().getDialog().makeRawGridView(fileName, parent); 
			}
			if (e.getSource() == grid) {
				// When the chosen file does not exist, fileName becomes "none" and the button
				// shows that text.
				fileName = getFileName();
				File f = new File(fileName);
				grid.setText(f.getName());
				updateUseGrid();
				// Order matters: GUI edits go into the project, then updateInput() runs on the
				// project, and finally the GUI is refreshed from it.
				MainDialog.getMainprogram().updateProjectFromGUI();
				MainDialog.getMainprogram().getProject().updateInput();
				MainDialog.getMainprogram().updateGUIFromProject();
			}
		
	}
}
