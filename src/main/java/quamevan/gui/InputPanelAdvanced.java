/*
 * A Swing panel that lays out the advanced aquifer, rock, output, calculation, licence-outline and
 * fault inputs as labelled rows in one grid-bag column, and copies values between those widgets
 * and an AquiferProject. The constructor builds every widget and couples three combos to one other
 * widget each. It then places all widgets in a fixed row order. updateGUIFromProject pushes
 * project properties into the widgets and sets the visibility of two combos from the geometry
 * type, while updateProjectFromGUI writes the widget values back into the project's properties.
 * Both methods share the widget fields, which are set only once initialize has run from the
 * constructor.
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

import tno.geoenergy.gui.component.GuiPropertyCombo;
import tno.geoenergy.gui.component.GuiPropertyField;
import tno.geoenergy.gui.component.GuiPropertyTableFD;
import tno.geoenergy.gui.panelutil.GridBagAdder;
import tno.geoenergy.gui.panelutil.LayoutUtil;
import tno.geoenergy.gui.panelutil.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.tableutil.InputPolygon;
import tno.geoenergy.tableutil.InputPolygonFault;

public class InputPanelAdvanced extends JPanel {

	private static final Logger logger = LoggerFactory.getLogger(InputPanelAdvanced.class);

	int fieldwith = 50;
	/**
	 * Pixel height given to the blank spacer label in the top-left grid cell.
	 */
	int filedheight = 20;

	GuiPropertyField g_aquifer_ch;
	GuiPropertyField g_aquifer_c;
	GuiPropertyField g_aquifer_viscoinjection;
	/**
	 * Combo coupled in initialize to g_aquifer_viscoinjection, with the coupling flag set to true.
	 */
	GuiPropertyCombo g_viscomode;

	GuiPropertyField g_rock_c;
	GuiPropertyField g_rock_ch;
	GuiPropertyField g_rock_rho;
	GuiPropertyField g_rock_E;
	GuiPropertyField g_rock_v;
	GuiPropertyField g_rock_cm;
	GuiPropertyField g_rock_ct;

	GuiPropertyCombo g_vtkmode;
	GuiPropertyCombo g_filemode;
	GuiPropertyCombo g_debugmode;
	GuiPropertyCombo g_includewall;
	GuiPropertyCombo g_includegravity;
	GuiPropertyCombo g_includesubsidence;
	GuiPropertyCombo g_includefixtemptopbottom;
	
	GuiPropertyCombo g_noflowbc;
	GuiPropertyCombo g_force9point;

	/**
	 * Each of the two polygon combos is coupled to the table that follows it, with the flag set to
	 * false.
	 */
	GuiPropertyCombo g_usepoly;
	GuiPropertyTableFD g_polygonxy;
	GuiPropertyCombo g_usepolyfault;
	GuiPropertyTableFD g_polygonfaultxy;

	/**
	 * Frame handed to every widget constructor in initialize.
	 */
	Frame parent;

	/**
	 * The whole widget tree is built here, so the update methods can be called as soon as the
	 * constructor returns.
	 */
	public InputPanelAdvanced(Frame parent) {
		this.parent = parent;
		initialize();
	}

	private void initialize() {

		g_aquifer_ch = new GuiPropertyField(parent);
		g_aquifer_c = new GuiPropertyField(parent);
		g_aquifer_viscoinjection = new GuiPropertyField(parent);
		g_viscomode= new GuiPropertyCombo(parent);
		
		g_rock_c = new GuiPropertyField(parent);
		g_rock_ch = new GuiPropertyField(parent);
		g_rock_rho = new GuiPropertyField(parent);
		g_rock_E = new GuiPropertyField(parent);
		g_rock_v = new GuiPropertyField(parent);
		g_rock_cm = new GuiPropertyField(parent);
		g_rock_ct = new GuiPropertyField(parent);
		g_includewall = new GuiPropertyCombo(parent);
		g_includegravity = new GuiPropertyCombo(parent);
		g_includesubsidence = new GuiPropertyCombo(parent);
		g_includefixtemptopbottom = new GuiPropertyCombo(parent);
		
		// Coupling needs both widgets to exist already, so it comes after g_aquifer_viscoinjection
		// is created. What the true flag does is decided inside GuiPropertyCombo.
		g_viscomode.coupleGuiProperty(g_aquifer_viscoinjection,true);
		
		g_vtkmode = new GuiPropertyCombo(parent);
		g_filemode = new GuiPropertyCombo(parent);
		g_debugmode = new GuiPropertyCombo(parent);
		
		g_noflowbc=new GuiPropertyCombo(parent);
		g_force9point=new GuiPropertyCombo(parent);

		// The file-mode choices come from PropertyFactory.GRIDDATAFORMAT and are set before the
		// combo is laid out or filled from a project.
		g_filemode.setSwitchoptions(PropertyFactory.GRIDDATAFORMAT);

		g_usepoly = new GuiPropertyCombo(parent);
		// The table's rows are described by an InputPolygon model, and the fault table below uses
		// InputPolygonFault instead.
		g_polygonxy = new GuiPropertyTableFD(parent, new InputPolygon());
		g_usepoly.coupleGuiProperty(g_polygonxy, false);

		g_usepolyfault = new GuiPropertyCombo(parent);
		g_polygonfaultxy = new GuiPropertyTableFD(parent, new InputPolygonFault());
		g_usepolyfault.coupleGuiProperty(g_polygonfaultxy, false);

		// LEFT PANEL
		JPanel west = new JPanel(new BorderLayout());
		// All rows go into west1, and west only wraps it in its CENTER slot.
		JPanel west1 = new JPanel(new GridBagLayout());
		west.add(west1, BorderLayout.CENTER);

		Border paneEdge = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		west1.setBorder(paneEdge);

		// Set first field in north-left
		JLabel label = new JLabel("");
		label.setPreferredSize(new Dimension(30, filedheight));
		// The spacer takes grid column 0 at row 0, and every row below is added at column 1, so it
		// shares row 0 with the first heading and indents the whole list.
		GridBagAdder.add(west1, LayoutUtil.createNorthWestPanel(label), 0, 0, 1, 1, 1, 1, 1, 10);

		// Each add call uses irow and then increments it, so rows are numbered by call order. For
		// example, the aquifer heading is row 0, g_aquifer_ch row 1, the blank line row 6 and the
		// rock heading row 7. Inserting a call shifts every later row down by one.
		int irow = 0;
		PanelsUtil.add2GridBagRowLine(west1, "ADVANCED AQUIFER PROPERTIES ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_aquifer_ch, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_aquifer_c, 1, irow++);
		// The viscosity mode combo sits directly above the injection-viscosity field it is coupled
		// to.
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_viscomode, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_aquifer_viscoinjection, 1, irow++);
		// Gravity is shown in the aquifer block, even though both update methods handle it
		// together with the other calculation flags.
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_includegravity, 1, irow++);

		PanelsUtil.add2GridBagRowLine(west1, "", 1, irow++);
		PanelsUtil.add2GridBagRowLine(west1, "ADVANCED ROCK PROPERTIES ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_rock_c, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_rock_ch, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_rock_rho, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_rock_E, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_rock_v, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_rock_cm, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_rock_ct, 1, irow++);

		PanelsUtil.add2GridBagRowLine(west1, "", 1, irow++);
		PanelsUtil.add2GridBagRowLine(west1, "OUTPUT SETTINGS", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_filemode, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_vtkmode, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_debugmode, 1, irow++);

		PanelsUtil.add2GridBagRowLine(west1, "", 1, irow++);
		PanelsUtil.add2GridBagRowLine(west1, "CALCULATION SETTINGS ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_includewall, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_includefixtemptopbottom, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_includesubsidence, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_noflowbc, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_force9point, 1, irow++);

		PanelsUtil.add2GridBagRowLine(west1, "", 1, irow++);
		PanelsUtil.add2GridBagRowLine(west1, "LICENCE OUTLINE ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_usepoly, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_polygonxy, 1, irow++);

		// Unlike the other sections, no blank line is added before this heading, so it follows the
		// outline table directly.
		PanelsUtil.add2GridBagRowLine(west1, "FAULTS ", 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_usepolyfault, 1, irow++);
		PanelsUtil.add2GridBagRowGuiProperty(west1, g_polygonfaultxy, 1, irow++);

		// Only west is added, and it is placed by the JPanel default FlowLayout of this panel.
		add(west);
	}

	/**
	 * Update project object from GUI
	 * 
	 * @param project
	 */
	public void updateProjectFromGUI(AquiferProject project) {
		// The first exception aborts all remaining writes. Properties written before it keep their
		// new values, so the project can end up partly updated. The exception is logged and
		// rethrown unchecked to the caller.
		try {
			// Each call writes one widget's value into the matching project property, and the call
			// order sets the point at which a failure stops the copying.
			PropertyFactory.setGuiProperty(project.getAquifer_ch(), g_aquifer_ch);
			PropertyFactory.setGuiProperty(project.getAquifer_c(), g_aquifer_c);

			PropertyFactory.setGuiProperty(project.getRock_c(), g_rock_c);
			PropertyFactory.setGuiProperty(project.getRock_ch(), g_rock_ch);
			PropertyFactory.setGuiProperty(project.getRock_rho(), g_rock_rho);
			PropertyFactory.setGuiProperty(project.getRock_E(), g_rock_E);
			PropertyFactory.setGuiProperty(project.getRock_v(), g_rock_v);
			PropertyFactory.setGuiProperty(project.getRock_cm(), g_rock_cm);
			PropertyFactory.setGuiProperty(project.getRock_ct(), g_rock_ct);

			PropertyFactory.setGuiProperty(project.getAquifer_viscoinjection(), g_aquifer_viscoinjection);
			PropertyFactory.setGuiProperty(project.getViscosityMode(), g_viscomode);
			
			
			PropertyFactory.setGuiProperty(project.getIncludewall(), g_includewall);
			PropertyFactory.setGuiProperty(project.getIncludefixtemptopbottom(), g_includefixtemptopbottom);
			PropertyFactory.setGuiProperty(project.getIncludegravity(), g_includegravity);
			PropertyFactory.setGuiProperty(project.getIncludesubsidence(), g_includesubsidence);
			PropertyFactory.setGuiProperty(project.getNoFlowBC(), g_noflowbc);
			PropertyFactory.setGuiProperty(project.getForce9point(), g_force9point);

			PropertyFactory.setGuiProperty(project.getVtkmode(), g_vtkmode);
			PropertyFactory.setGuiProperty(project.getOutputfilemode(), g_filemode);
			PropertyFactory.setGuiProperty(project.getDebugmode(), g_debugmode);

			// Each use flag is written before its polygon table, so an error in a table leaves the
			// flag already changed.
			PropertyFactory.setGuiProperty(project.getUsePolygon(), g_usepoly);
			PropertyFactory.setGuiProperty(project.getPolygonXY(), g_polygonxy);

			PropertyFactory.setGuiProperty(project.getUsePolygonFault(), g_usepolyfault);
			PropertyFactory.setGuiProperty(project.getPolygonFaultXY(), g_polygonfaultxy);

		} catch (Exception e) {
			logger.error("Ex", e);
			throw new IllegalStateException("Could not update project from GUI", e);
		}
	}

	/**
	 * Update GUI fields from the project object
	 * 
	 * @param project
	 */
	public void updateGUIFromProject(AquiferProject project) {
		// Nothing is caught here, so an exception from any call propagates, and widgets filled
		// before it keep their new values.
		g_aquifer_ch.updateValuesFromProperty(project.getAquifer_ch());
		g_aquifer_c.updateValuesFromProperty(project.getAquifer_c());
		g_aquifer_viscoinjection.updateValuesFromProperty(project.getAquifer_viscoinjection());

		g_rock_c.updateValuesFromProperty(project.getRock_c());
		g_rock_ch.updateValuesFromProperty(project.getRock_ch());
		g_rock_rho.updateValuesFromProperty(project.getRock_rho());
		g_rock_E.updateValuesFromProperty(project.getRock_E());
		g_rock_v.updateValuesFromProperty(project.getRock_v());
		g_rock_cm.updateValuesFromProperty(project.getRock_cm());
		g_rock_ct.updateValuesFromProperty(project.getRock_ct());

		// The viscosity mode combo is filled after the field it is coupled to.
		g_viscomode.updateValuesFromProperty(project.getViscosityMode());

		g_includewall.updateValuesFromProperty(project.getIncludewall());
		g_includegravity.updateValuesFromProperty(project.getIncludegravity());
		g_includesubsidence.updateValuesFromProperty(project.getIncludesubsidence());
		g_includefixtemptopbottom.updateValuesFromProperty(project.getIncludefixtemptopbottom());

		g_vtkmode.updateValuesFromProperty(project.getVtkmode());
		g_filemode.updateValuesFromProperty(project.getOutputfilemode());
		g_debugmode.updateValuesFromProperty(project.getDebugmode());

		g_noflowbc.updateValuesFromProperty(project.getNoFlowBC());
		g_force9point.updateValuesFromProperty(project.getForce9point());

		// Each use flag is loaded before its coupled table, matching the order used when writing
		// back.
		g_usepoly.updateValuesFromProperty(project.getUsePolygon());
		g_polygonxy.updateValuesFromProperty(project.getPolygonXY());

		g_usepolyfault.updateValuesFromProperty(project.getUsePolygonFault());
		g_polygonfaultxy.updateValuesFromProperty(project.getPolygonFaultXY());

		// The geometry type comes from static PropertyFactory state, not from the project
		// argument. A value of 2 hides the wall and fixed-temperature combos, 3 shows them, and
		// any other value leaves their visibility unchanged. The combos were filled above in both
		// cases, so updateProjectFromGUI still writes their values even while they are hidden.
		if (PropertyFactory.getITYPEGEOM() == 2) {
			g_includefixtemptopbottom.setVisible(false);
			g_includewall.setVisible(false);
		}
		if (PropertyFactory.getITYPEGEOM() == 3) {
			g_includefixtemptopbottom.setVisible(true);
			g_includewall.setVisible(true);
		}
		// Asks Swing to redraw the panel after values or visibility may have changed.
		this.repaint();
	}

}
