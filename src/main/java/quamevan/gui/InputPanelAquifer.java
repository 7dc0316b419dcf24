/*
 * A Swing panel that builds input controls for an aquifer project's region of interest, aquifer
 * properties and calculation settings, and copies values between those controls and an
 * AquiferProject. The constructor creates every control, ties many of them to two option controls
 * (the geometry radio and the axisymmetric-mode combo), and lays them out row by row in a grid-bag
 * panel. updateProjectFromGUI writes each control into the matching project property.
 * updateGUIFromProject reads them back and then shows or hides the z-direction controls according
 * to PropertyFactory.getITYPEGEOM(). Both update methods dereference the fields that initialize
 * assigns, so construction must finish first.
 */
package quamevan.gui;

import quamevan.AquiferProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.component.GuiPropertyButtonRadio;
import tno.geoenergy.gui.component.GuiPropertyCombo;
import tno.geoenergy.gui.component.GuiPropertyField;
import tno.geoenergy.gui.component.GuiPropertyFieldButtonRadio;
import tno.geoenergy.gui.panelutil.GridBagAdder;
import tno.geoenergy.gui.panelutil.LayoutUtil;
import tno.geoenergy.gui.panelutil.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;

/**
* Input panel for the aquifer project settings
*/
public class InputPanelAquifer extends JPanel {
	private static final Logger logger = LoggerFactory.getLogger(InputPanelAquifer.class);

	int fieldwith = 50;
	/**
	 * Height in pixels of the spacer label placed in the top-left grid cell.
	 */
	int filedheight = 20;
	boolean is3D = false;

	// Region of interest
	GuiPropertyField nx,minx,maxx,ny,miny,maxy,nz,minz,maxz;
	/**
	 * Option control passed into the constructors of most aquifer property controls and coupled to
	 * every region-of-interest field, so it must exist before any of them is built.
	 */
	GuiPropertyButtonRadio geometry_mask;
	/**
	 * Combo that is coupled with flag true to ny, nz, the x and y bounds and the depth control,
	 * and with flag false to the permeability fraction and the top and bottom depth controls.
	 */
	GuiPropertyCombo g_aximodelmode;

	// Aquifer properties
	GuiPropertyFieldButtonRadio g_aquifer_temp; 
	GuiPropertyFieldButtonRadio g_aquifer_thickness; 
	GuiPropertyFieldButtonRadio g_aquifer_porosity; 
	GuiPropertyFieldButtonRadio g_aquifer_ntg; 
	GuiPropertyFieldButtonRadio g_aquifer_actnum; 
	GuiPropertyFieldButtonRadio g_aquifer_perm_x_mdarcy; 
	GuiPropertyFieldButtonRadio g_aquifer_perm_y_mdarcy;
	GuiPropertyFieldButtonRadio g_aquifer_perm_z_mdarcy; 
	GuiPropertyFieldButtonRadio g_aquifer_perm_fraction; 
	GuiPropertyFieldButtonRadio g_aquifer_angle_perm_z; 
	GuiPropertyFieldButtonRadio g_aquifer_depth; 
	GuiPropertyFieldButtonRadio g_aquifer_topdepth; 
	GuiPropertyFieldButtonRadio g_aquifer_bottomdepth; 
	GuiPropertyField g_aquifer_salinity; 

	// Calculation properties
	GuiPropertyCombo g_timestepunit;

	GuiPropertyField g_timeproductionend;
	GuiPropertyField g_timeend;
	GuiPropertyField g_timestep;
	GuiPropertyField g_timesteppostprod;

	/**
	 * Frame handed to every control's constructor.
	 */
	Frame parent;

	/**
	 * parent is assigned before initialize runs because initialize reads it for every control it
	 * creates.
	 */
	public InputPanelAquifer(Frame parent) {
		this.parent = parent;
		initialize();
	}

	private void initialize() {
		// Initialize button
		geometry_mask = new GuiPropertyButtonRadio(parent);
		
		// These controls receive geometry_mask at construction, so geometry_mask must be assigned
		// before them; otherwise they would get null.
		g_aquifer_temp=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		g_aquifer_thickness=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		g_aquifer_porosity=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		g_aquifer_ntg=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		g_aquifer_actnum=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		// Depth, top depth and bottom depth take an extra argument 2, which is the same value the
		// 2D branch of updateGUIFromProject tests for.
		g_aquifer_depth=new GuiPropertyFieldButtonRadio(parent,geometry_mask,2); //2D
		g_aquifer_topdepth=new GuiPropertyFieldButtonRadio(parent,geometry_mask,2); //2D
		g_aquifer_bottomdepth=new GuiPropertyFieldButtonRadio(parent,geometry_mask,2); //2D
		g_aquifer_perm_x_mdarcy=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		g_aquifer_perm_y_mdarcy=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		g_aquifer_perm_z_mdarcy=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		// Unlike its neighbours, the permeability fraction is built without geometry_mask, so it
		// is not tied to that option.
		g_aquifer_perm_fraction=new GuiPropertyFieldButtonRadio(parent);
		g_aquifer_angle_perm_z=new GuiPropertyFieldButtonRadio(parent,geometry_mask);
		g_aquifer_salinity=new GuiPropertyField(parent);

		g_timestepunit = new GuiPropertyCombo(parent);
		g_timeproductionend = new GuiPropertyField(parent);
		g_timeend = new GuiPropertyField(parent);
		g_timestep = new GuiPropertyField(parent);
		g_timesteppostprod = new GuiPropertyField(parent);

		// Region of interest
		nx = new GuiPropertyField(parent);
		minx = new GuiPropertyField(parent);
		maxx = new GuiPropertyField(parent);
		ny = new GuiPropertyField(parent);
		miny = new GuiPropertyField(parent);
		maxy = new GuiPropertyField(parent);
		nz = new GuiPropertyField(parent);
		minz = new GuiPropertyField(parent);
		maxz = new GuiPropertyField(parent);

		// Axisymmetric model option
		g_aximodelmode = new GuiPropertyCombo(parent);

		// The region fields and depth are coupled with flag true, while the permeability fraction
		// and top and bottom depth below are coupled with flag false; the two groups take opposite
		// flags on the same combo.
		g_aximodelmode.coupleGuiProperty(nz, true);
		g_aximodelmode.coupleGuiProperty(ny, true);
		g_aximodelmode.coupleGuiProperty(minx, true);
		g_aximodelmode.coupleGuiProperty(maxx, true);
		g_aximodelmode.coupleGuiProperty(miny, true);
		g_aximodelmode.coupleGuiProperty(maxy, true);
		g_aximodelmode.coupleGuiProperty(g_aquifer_depth, true);

		g_aximodelmode.coupleGuiProperty(g_aquifer_perm_fraction, false);
		g_aximodelmode.coupleGuiProperty(g_aquifer_topdepth, false);
		g_aximodelmode.coupleGuiProperty(g_aquifer_bottomdepth, false);		
		
		// add gui properties for all cases
		GuiPropertyField[] roi={nx, minx, maxx, ny, miny, maxy};
		// nz, minz and maxz are left out here and coupled in the next loop with an extra argument
		// 3, matching the 3D value that updateGUIFromProject tests for.
		for(GuiPropertyField g: roi)
		geometry_mask.coupleGuiProperty(g, true);
		// add gui properties for only 3D cases
		GuiPropertyField[] roi3d={nz, minz, maxz};
		for(GuiPropertyField g: roi3d)
		geometry_mask.coupleGuiProperty(g, true, 3);
		// Initialize option button for time step unit
		g_timestepunit.setSwitchoptions(PropertyFactory.TIMESTEPUNIT);
		
		// Create GUI panel
		// parent panel
		JPanel west = new JPanel(new BorderLayout());
		// The grid-bag panel holds all rows and sits in the center of the border-layout panel,
		// which is the only child added to this panel.
		JPanel west1 = new JPanel(new GridBagLayout());
		west.add(west1, BorderLayout.CENTER);
		// set etched border
		Border paneEdge = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		west1.setBorder(paneEdge);	
		// create a label and set its width. 
		JLabel label=new JLabel("");
		// A 30-pixel-wide empty label placed at cell (0,0) reserves a left margin before column 1.
		label.setPreferredSize(new Dimension(30, filedheight));
		
		// Add items to the panel
		GridBagAdder.add(west1, LayoutUtil.createNorthWestPanel(label), 0, 0, 1, 1, 1, 1, 
			1, 10);
		// Each irow++ claims the next grid row, so the order of the calls below is the
		// top-to-bottom order on screen.
		int irow = 0;
		// Region of interest
		PanelsUtil.add2GridBagRowLine(west1, "REGION OF INTEREST ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  minx,    1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  maxx,    1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  miny,    1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  maxy,    1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  minz,    1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  maxz,    1, irow++);
		// option buttons
		PanelsUtil.add2GridBagRowGuiProperty(west1,  geometry_mask,    1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aximodelmode,    1, irow++);		
		// integer numbers, placed in column 5 beside rows already added
		PanelsUtil.add2GridBagRowGuiProperty(west1,  nx,    5, irow-7);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  ny,    5, irow-6);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  nz,    5, irow-5);

		// Aquifer properties
		PanelsUtil.add2GridBagRowLine(west1, "", 1, irow++);
		PanelsUtil.add2GridBagRowLine(west1, "AQUIFER PROPERTIES ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_temp,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_depth,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_topdepth,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_bottomdepth,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_thickness,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_porosity,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_ntg,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_actnum,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_perm_x_mdarcy,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_perm_y_mdarcy,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_perm_z_mdarcy,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_perm_fraction,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_angle_perm_z,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_aquifer_salinity,  1, irow++);

		// Calculation properties
		PanelsUtil.add2GridBagRowLine(west1, "", 1, irow++);
		PanelsUtil.add2GridBagRowLine(west1, "CALCULATION SETTINGS ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_timestepunit,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_timeproductionend,1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_timeend,1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_timestep,  1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1,  g_timesteppostprod,  1, irow++);

		// Only the outer panel is added to this panel; every control reaches the screen through
		// it.
		add(west);		
	}

	/**
	* Read GUI and put to Project
	*/
	public void updateProjectFromGUI(AquiferProject project) {
		// Any exception from a setter is logged and rethrown unchecked to the caller. Properties
		// written before the failure keep their new values, later ones keep their old ones.
		try {
			
			// Region of interest
			PropertyFactory.setGuiProperty(project.getNx(),nx);
			PropertyFactory.setGuiProperty(project.getMinx(),minx);
			PropertyFactory.setGuiProperty(project.getMaxx(),maxx);
			PropertyFactory.setGuiProperty(project.getNy(),ny);
			PropertyFactory.setGuiProperty(project.getMiny(),miny);
			PropertyFactory.setGuiProperty(project.getMaxy(),maxy);
			PropertyFactory.setGuiProperty(project.getNz(),nz);
			PropertyFactory.setGuiProperty(project.getMinz(),minz);
			PropertyFactory.setGuiProperty(project.getMaxz(),maxz);
			// Axisymmetric model mode
			PropertyFactory.setGuiProperty(project.getAximodelmode(),g_aximodelmode);
			// The geometry option is written after the axisymmetric mode, and every value is
			// written in the same order as the reads in updateGUIFromProject.
			PropertyFactory.setGuiProperty(project.getGeometryMask(),geometry_mask);
			// Aquifer properties
			PropertyFactory.setGuiProperty(project.getAquifer_temp(),g_aquifer_temp);
			PropertyFactory.setGuiProperty(project.getAquifer_depth(),g_aquifer_depth);
			PropertyFactory.setGuiProperty(project.getAquifer_topdepth(),g_aquifer_topdepth);
			PropertyFactory.setGuiProperty(project.getAquifer_bottomdepth(),g_aquifer_bottomdepth);
			PropertyFactory.setGuiProperty(project.getAquifer_thickness(),g_aquifer_thickness);
			
			PropertyFactory.setGuiProperty(project.getAquifer_porosity(),g_aquifer_porosity);
			PropertyFactory.setGuiProperty(project.getAquifer_ntg(),g_aquifer_ntg);
			PropertyFactory.setGuiProperty(project.getAquifer_actnum(),g_aquifer_actnum);
			PropertyFactory.setGuiProperty(project.getAquifer_perm_x_mdarcy(),g_aquifer_perm_x_mdarcy);
			PropertyFactory.setGuiProperty(project.getAquifer_perm_y_mdarcy(),g_aquifer_perm_y_mdarcy);
			PropertyFactory.setGuiProperty(project.getAquifer_perm_z_mdarcy(),g_aquifer_perm_z_mdarcy);
			PropertyFactory.setGuiProperty(project.getAquifer_perm_fraction(),g_aquifer_perm_fraction);
			PropertyFactory.setGuiProperty(project.getAquifer_angle_perm_z(),g_aquifer_angle_perm_z);
			PropertyFactory.setGuiProperty(project.getAquifer_salinity(),g_aquifer_salinity);
			// Calculation properties
			PropertyFactory.setGuiProperty(project.getTimestepunit(),g_timestepunit);
			PropertyFactory.setGuiProperty(project.getTimeproductionend(),g_timeproductionend);
			PropertyFactory.setGuiProperty(project.getTimeend(),g_timeend);
			PropertyFactory.setGuiProperty(project.getTimestep(),g_timestep);
			PropertyFactory.setGuiProperty(project.getTimestepPostProd(),g_timesteppostprod);
		} catch (Exception ex) {
			// The full stack trace is logged here before wrapping, so the cause is recorded even
			// if the caller discards the IllegalStateException.
			logger.error("Ex",ex);
			throw new IllegalStateException("Could not update project from GUI", ex);
		}
	}

	/**
	* Update the GUI from the Project
	*/
	public void updateGUIFromProject(AquiferProject project) {
		// Region of interest
		nx.updateValuesFromProperty(project.getNx());
		// Unlike updateProjectFromGUI, this method has no try block, so anything thrown here
		// reaches the caller unwrapped and unlogged. Controls updated before the failure keep
		// their new values.
		minx.updateValuesFromProperty(project.getMinx());
		maxx.updateValuesFromProperty(project.getMaxx());
		ny.updateValuesFromProperty(project.getNy());
		miny.updateValuesFromProperty(project.getMiny());
		maxy.updateValuesFromProperty(project.getMaxy());
		nz.updateValuesFromProperty(project.getNz());
		minz.updateValuesFromProperty(project.getMinz());
		maxz.updateValuesFromProperty(project.getMaxz());

		// Options
		geometry_mask.updateValuesFromProperty(project.getGeometryMask());		
		// The two option controls are loaded before the aquifer and time properties and before the
		// visibility step below.
		g_aximodelmode.updateValuesFromProperty(project.getAximodelmode());		
		// Aquifer properties
		g_aquifer_temp.updateValuesFromProperty(project.getAquifer_temp());
		g_aquifer_depth.updateValuesFromProperty(project.getAquifer_depth());
		g_aquifer_topdepth.updateValuesFromProperty(project.getAquifer_topdepth());
		g_aquifer_bottomdepth.updateValuesFromProperty(project.getAquifer_bottomdepth());
		g_aquifer_thickness.updateValuesFromProperty(project.getAquifer_thickness());

		g_aquifer_porosity.updateValuesFromProperty(project.getAquifer_porosity());
		g_aquifer_ntg.updateValuesFromProperty(project.getAquifer_ntg());
		g_aquifer_actnum.updateValuesFromProperty(project.getAquifer_actnum());
		g_aquifer_perm_x_mdarcy.updateValuesFromProperty(project.getAquifer_perm_x_mdarcy());
		g_aquifer_perm_y_mdarcy.updateValuesFromProperty(project.getAquifer_perm_y_mdarcy());
		g_aquifer_perm_z_mdarcy.updateValuesFromProperty(project.getAquifer_perm_z_mdarcy());
		g_aquifer_perm_fraction.updateValuesFromProperty(project.getAquifer_perm_fraction());
		g_aquifer_angle_perm_z.updateValuesFromProperty(project.getAquifer_angle_perm_z());
		g_aquifer_salinity.updateValuesFromProperty(project.getAquifer_salinity());					
		// Calculation properties
		g_timestepunit.updateValuesFromProperty(project.getTimestepunit());
		g_timeproductionend.updateValuesFromProperty(project.getTimeproductionend());
		g_timeend.updateValuesFromProperty(project.getTimeend());
		g_timestep.updateValuesFromProperty(project.getTimestep());
		g_timesteppostprod.updateValuesFromProperty(project.getTimestepPostProd());

		// Update visibility based on model type
		if(PropertyFactory.getITYPEGEOM() == 2) { //2D
			nz.setVisible(false);
			minz.setVisible(false);
			maxz.setVisible(false);
			g_aquifer_perm_z_mdarcy.setVisible(false);
			// For value 2 the z-permeability is hidden and the z-angle control is shown, and for
			// value 3 the reverse, so exactly one of the two is visible after either branch.
			g_aquifer_angle_perm_z.setVisible(true);
			g_aximodelmode.setVisible(false);
		}
		if(PropertyFactory.getITYPEGEOM() == 3) { //3D
			nz.setVisible(true);
			minz.setVisible(true);
			maxz.setVisible(true);
			g_aquifer_perm_z_mdarcy.setVisible(true);
			g_aquifer_angle_perm_z.setVisible(false);
			g_aximodelmode.setVisible(true);
		}
		
		// Repainting after the visibility changes lets the panel reflect the shown and hidden
		// controls.
		repaint();
	}
}
