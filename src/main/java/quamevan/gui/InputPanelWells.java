/*
 * Builds a scrollable Swing form for per-well input (name, position, diameter, skin, pressure,
 * flow rate, temperature), plus a pressure-mode combo, a variable-flow combo and a flow profile
 * table. initialize creates every component and must run before either update method, since those
 * methods read and write the fields it assigns. updateGUIFromProject copies project properties
 * into the components. updateProjectFromGUI goes the other way, then checks well names and
 * rebuilds the profile table's column headers from them. refresh rebuilds the whole form and
 * reloads it from the main program's project.
 */
package quamevan.gui;

import quamevan.AquiferProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.gui.component.GuiPropertyCombo;
import tno.geoenergy.gui.component.GuiPropertyTableFD;
import tno.geoenergy.gui.component.GuiWellPropertyField;
import tno.geoenergy.gui.panelutil.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellStringProperty;

public class InputPanelWells extends JPanel
// Input panel to set settings for each well.					
{
	private static final Logger logger = LoggerFactory.getLogger(InputPanelWells.class);
	
	// Main panels
	JPanel west3,west;
	/**
	 * Outermost component added to this panel; refresh removes it by this reference before
	 * rebuilding.
	 */
	JScrollPane west3scroll;

	// Panel west3 - general
	GuiWellPropertyField	g_well_name;
	GuiWellPropertyField	g_wellinj_x;
	GuiWellPropertyField	g_wellinj_y;
	GuiWellPropertyField	g_welldiameter;
	GuiWellPropertyField	g_wellskin;
	GuiWellPropertyField	g_welltemp;
	GuiWellPropertyField	g_wellpres;
	GuiWellPropertyField	g_wellvolrate;
	GuiPropertyCombo		g_prescalc;
	GuiPropertyCombo		g_presequilibrium;
	GuiPropertyCombo	    g_flowvariable;
	GuiPropertyTableFD      g_profile;

	/**
	 * Passed to every property component's constructor and to the well header row.
	 */
	Frame parent;// parent
	// *************************************************************************************
	public InputPanelWells(Frame p){
		parent=p;
		initialize();
	}

	// *************************************************************************************
	private void initialize()
	// Creates all the GUI components
	{
		// FIELD CONSTRUCTORS
		g_well_name				= new GuiWellPropertyField(parent);
		g_wellinj_x				= new GuiWellPropertyField(parent);
		g_wellinj_y				= new GuiWellPropertyField(parent);
		g_welldiameter			= new GuiWellPropertyField(parent);
		g_wellskin				= new GuiWellPropertyField(parent);
		g_welltemp				= new GuiWellPropertyField(parent);
		g_wellpres				= new GuiWellPropertyField(parent);
		g_wellvolrate			= new GuiWellPropertyField(parent);
		g_prescalc				= new GuiPropertyCombo(parent);
		g_presequilibrium		= new GuiPropertyCombo(parent);
        g_flowvariable			= new GuiPropertyCombo(parent);
        // The table model is a fresh InputProfile with CSV read/write mode; its columns come from
        // the static headers in InputProfile.
        g_profile			    = new GuiPropertyTableFD(parent,new InputProfile());
        
        // COUPLE COMBOBOXES
		g_prescalc				.coupleGuiProperty(g_wellvolrate,		true);
		g_prescalc				.coupleGuiProperty(g_wellpres,			false);
		g_prescalc				.coupleGuiProperty(g_presequilibrium,  	false);

        // The variable-flow combo is linked the same way to the pressure-mode combo and the
        // profile table. It also overrides the pressure, temperature and rate fields.
        g_flowvariable          .coupleGuiProperty(g_prescalc,   		true);
        g_flowvariable          .coupleGuiProperty(g_profile,   		false);

        g_flowvariable       .overrideGuiProperty(g_wellpres,   			true);
        g_flowvariable       .overrideGuiProperty(g_welltemp,   			true);
        g_flowvariable       .overrideGuiProperty(g_wellvolrate,   			true);

		// Panels													   					
		west      	= new JPanel(new BorderLayout());
		west3 		= new JPanel(new GridBagLayout());
		
		// Add the panels to the parent panel
		west.add(west3, BorderLayout.CENTER);
		
		// Set border margin
		Border paneEdge = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		west3.setBorder(paneEdge);

		
		// Row counter for the grid-bag layout; each call takes the next row, so the fifteen rows
		// occupy rows 0 to 14 in the order written here.
		int irow=0;
		PanelsUtil.add2GridBagRowLine(west3,"For an axisymmetric grid, the first well is used",1,irow++);
		PanelsUtil.add2GridBagHeaderWellRow(west3,parent,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_well_name,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_wellinj_x,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_wellinj_y,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_welldiameter,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_wellskin,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_wellpres,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_wellvolrate,1,irow++);
		PanelsUtil.add2GridBagWellRow(west3,g_welltemp,1,irow++);

		PanelsUtil.add2GridBagRowGuiProperty(west3,g_prescalc,1,irow++);
		PanelsUtil.add2GridBagRowLine(west3,"",1,irow++);
        PanelsUtil.add2GridBagRowLine(west3,"VARIABLE FLOW",1,irow++);
        PanelsUtil.add2GridBagRowGuiProperty(west3,g_flowvariable,1,irow++);
        PanelsUtil.add2GridBagRowGuiProperty(west3,g_profile,1,irow++);
		
		// Create scrollpane and adds to the parent
		west3scroll = new JScrollPane(west);
		// Fixes the viewport at 800 by 400 pixels, so taller content scrolls instead of growing
		// the panel.
		west3scroll.setPreferredSize(new Dimension(800,400));
		add(west3scroll);
	
	}
	// *************************************************************************************
	public void updateProjectFromGUI(AquiferProject project)
	//  sets values from gui fields to project well properties,
	{
	    // west3
	    try {
		// Each call writes one component's values into the matching project property, in the same
		// order that updateGUIFromProject reads them.
		PropertyFactory.setGuiProperty(project.getWellNames(),      g_well_name);
		PropertyFactory.setGuiProperty(project.getWell_x(),           g_wellinj_x);
		PropertyFactory.setGuiProperty(project.getWell_y(),           g_wellinj_y);
		PropertyFactory.setGuiProperty(project.getWelldiameter(),     g_welldiameter);
		PropertyFactory.setGuiProperty(project.getWellskin(),         g_wellskin);
		PropertyFactory.setGuiProperty(project.getWell_temp(),        g_welltemp);
		PropertyFactory.setGuiProperty(project.getWell_pressure(),            g_wellpres);
		PropertyFactory.setGuiProperty(project.getWell_volrate(),     g_wellvolrate);
		PropertyFactory.setGuiProperty(project.getPressureMode(),g_prescalc);
        PropertyFactory.setGuiProperty(project.getFlowVariable(),g_flowvariable);
        PropertyFactory.setGuiProperty(project.getProfile(),    g_profile);

        // Get well names from properties
	    // Make sure that well names are never empty or contain a space, and unique
        String[] wellNames = ((WellStringProperty)((AquiferProject)MainDialog.getMainprogram().getProject()).getWellNames()).getValues();
        // The first problem found stops the loop, so only one message is shown. For names A, B, A:
        // A and B are added, the second add of A returns false, and the error reads "Duplicate
        // well name found: 'A'".
        Set<String> uniqueWellNames = new HashSet<String>();
        String error = "";
        for(int i=0; i<wellNames.length; i++) {
            if (wellNames[i].length() == 0) {
                error = "Empty well name found, please change well name.";
                break;
            }
            if (wellNames[i].contains(" ")) {
                error = "Well name contains a space: '" + wellNames[i] + "', please change well name.";
                break;
            }
            if (! uniqueWellNames.add(wellNames[i])) {
                error = "Duplicate well name found: '"+ wellNames[i] +"', please change well name.";
                break;
            }
        }
        // The dialog only reports the problem; the method then carries on and rebuilds the profile
        // headers with the names as they are.
        if (!  error.equals("") ) {
            logger.error("Well name error: 0");
            String title = "Well name error!";
            JOptionPane.showMessageDialog(this,error,title,JOptionPane.ERROR_MESSAGE);
        }
        // update profile column names
        InputProfile.updateWellNames();
	    }
        catch (Exception e){
            // Any exception, for example a null name in the loop, is logged and rethrown unchecked
            // to the caller, and the profile headers are then not rebuilt.
            logger.error("Ex",e);
            throw new IllegalStateException("Could not update project from GUI", e);
        }
	}
	// *************************************************************************************
	public void updateGUIFromProject(AquiferProject project)
	{
		// Update GUI components:
        g_well_name				.updateValuesFromProperty(project.getWellNames());                    
        // Each component loads its values from the same project property that updateProjectFromGUI
        // writes to.
        g_wellinj_x				.updateValuesFromProperty(project.getWell_x());
        g_wellinj_y				.updateValuesFromProperty(project.getWell_y());
        g_welldiameter			.updateValuesFromProperty(project.getWelldiameter());
        g_wellskin				.updateValuesFromProperty(project.getWellskin());
        g_welltemp				.updateValuesFromProperty(project.getWell_temp());
        g_wellpres				.updateValuesFromProperty(project.getWell_pressure());
        g_wellvolrate			.updateValuesFromProperty(project.getWell_volrate());
		g_prescalc				.updateValuesFromProperty(project.getPressureMode());
        g_flowvariable			.updateValuesFromProperty(project.getFlowVariable());
        g_profile			    .updateValuesFromProperty(project.getProfile());

		// When the geometry type is 2, the pressure-mode combo is switched on explicitly.
		// Otherwise it keeps whatever enabled state the coupling gave it.
		if(PropertyFactory.getITYPEGEOM() ==  2)
			g_prescalc.setEnabled(true);	
		if(PropertyFactory.getITYPEGEOM() ==  3)
			;
			
		
		repaint();
		return;

	}

    /**
     * Removing the old scroll pane first prevents a second copy from being added. initialize then
     * builds new components and a new scroll pane, which start empty until the project values are
     * loaded.
     */
    public void refresh () {
        remove(west3scroll);
        initialize();
        updateGUIFromProject((AquiferProject)MainDialog.getMainprogram().getProject());
       	// Makes Swing re-lay and repaint the newly added components.
       	updateUI();
    }

}
