/*
 * Builds the "other settings" tab of the input dialog: a grid of labelled controls, each bound to
 * a JaldavoProperties entry through PropertyFactory, inside a scroll pane that is added to the
 * given TabPane. All of the work happens once, in the constructor, so the tab exists as soon as
 * the object does. The water, WiCalc and DoubletCalc controls are created every time but are
 * placed on the grid only when ROSIMAPP.isBetaVersion is true. A colour of "unchanged" leaves the
 * default JavaFX styling; any other value is used as a CSS colour for both grids and the tab.
 */
package jaldavo.gui;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import jaldavo.ROSIMAPP;

import tno.geoenergy.gui.componentfx.GuiFileLocation;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiPropertyField;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Other Settings Tab in Input Dialog
 */
public class InputTabOtherSettings {
	/**
	 * Both are fixed at construction; tabColor is either the marker "unchanged" or a CSS colour
	 * value.
	 */
	private final String tabText, tabColor;
	private final TabPane tabPane;
	/**
	 * Set only by initialize, so getTab returns the tab that was already added to tabPane.
	 */
	private Tab tab;

	/**
	 * Builds the tab and adds it to tabPane right away; a second instance adds a second tab.
	 */
	public InputTabOtherSettings(TabPane tabPane, String tabText, String color) {
		this.tabPane = tabPane;
		this.tabText = tabText;
		this.tabColor = color;
		initialize();
	}

	/**
	 * Builds the controls, lays them out row by row, then wraps the grid in a scroll pane inside a
	 * new Tab.
	 */
	private void initialize() {

		GridPane gridPane = new GridPane();
		gridPane.setPadding(new Insets(10, 10, 10, 10));
		// The "unchanged" marker skips styling entirely, so the pane keeps its default background.
		if (!Objects.equals(tabColor, "unchanged"))
			gridPane.setStyle("-fx-background-color: " + tabColor);

		// The inner grid is placed at cell (1,1) of this outer grid, and the outer grid is what
		// the scroll pane shows.
		GridPane gridPaneInclSpreadsheet = new GridPane();
		gridPaneInclSpreadsheet.setPadding(new Insets(10, 10, 10, 10));
		if (!Objects.equals(tabColor, "unchanged"))
			gridPaneInclSpreadsheet.setStyle("-fx-background-color: " + tabColor);
		gridPaneInclSpreadsheet.add(gridPane, 1, 1);

		// define new GUI components
		// General
		GuiPropertyCombo g_inputdeckresin = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IINPUTDECKRESIN));
		GuiPropertyField g_initrefdepth = new GuiPropertyField(
				PropertyFactory.getProperty(JaldavoProperties.IINITREFDEPTH), 1);
		GuiPropertyField g_initrefpres = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IINITREFPRES),
				1);

		GuiPropertyCombo g_usewicalcverticalwells = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IUSEWICALCVERTICALWELLS));
		GuiPropertyCombo g_watervisctempdep = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IWATERVISCTEMPDEP));
		GuiPropertyCombo g_waterdenstempdep = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IWATERDENSTEMPDEP));
		GuiPropertyCombo g_noflowboundary = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.INOFLOWBOUNDARY));
		GuiPropertyCombo g_temptopbottomoption = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.ITEMPTOPBOTTOMOPTION));
				// These three labels are given to the combo as its switch options, in this order.
				String [] tempTopBottomOptions = { "no heat flow",
				"fix top/bottom temp",
				"wall cooling" };
		g_temptopbottomoption.setSwitchoptions( tempTopBottomOptions);

		GuiPropertyCombo g_wellcellsinjtemp = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IWELLCELLSINJTEMP));
		GuiPropertyField g_dcNrOfCalcIntervals = new GuiPropertyField(
				PropertyFactory.getProperty(JaldavoProperties.IDCNROFCALCINTERVALS), 3);
		GuiPropertyCombo g_force9point = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IFORCE9POINT));
		GuiPropertyCombo g_dcadditionaloutput = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IDCADDITIONALOUTPUT));
		// The file chooser for this field offers a *.shp filter, and the field is marked as
		// shapefile format.
		GuiFileLocation g_licenseshapefile = new GuiFileLocation(
				PropertyFactory.getProperty(JaldavoProperties.ILICENSESHAPEFILE));
		String[] shapeExtensions = new String[] { "*.shp" };
		g_licenseshapefile.addExtensionFilter("shape files (*.shp)", shapeExtensions);
		g_licenseshapefile.setShapefileFormat(true);

		// add objects to gridpane
		int irow = 1;
		// irow is the next free row; each row-filling call uses irow++ so sections stack downward
		// without gaps.
		PanelsUtil.add2GridRowLine(gridPane, "OUTPUT OPTIONS", 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, g_inputdeckresin, 1, irow++);
		// grid line
		PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
		PanelsUtil.add2GridRowLine(gridPane, "EQUILIBRIUM INITIALIZATION DATA AND BOUNDARY CONDITIONS", 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, g_initrefdepth, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, g_initrefpres, 1, irow++);
		// Column 2 reuses rows already filled in column 1: after the two calls above irow is 7, so
		// irow - 2 = 5 pairs this combo with the reference depth and irow - 1 = 6 pairs the next
		// one with the reference pressure.
		PanelsUtil.add2GridRowGuiProperty(gridPane, g_noflowboundary, 2, irow - 2);
		PanelsUtil.add2GridRowGuiProperty(gridPane, g_temptopbottomoption, 2, irow - 1, "long");
		// grid line
		PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
		PanelsUtil.add2GridRowLine(gridPane, "LICENSE OUTLINE", 1, irow++);
		// The "long" argument is passed to PanelsUtil for the file field and for the top/bottom
		// temperature combo above.
		PanelsUtil.add2GridRowGuiProperty(gridPane, g_licenseshapefile, 1, irow++, "long");

		// only people with beta version see these
		if (ROSIMAPP.isBetaVersion) {
			// grid line
			PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
			PanelsUtil.add2GridRowLine(gridPane, "WATER PROPERTIES", 1, irow++);
			PanelsUtil.add2GridRowGuiProperty(gridPane, g_watervisctempdep, 1, irow++);
			// Shares a row with the viscosity combo above: irow was just advanced, so irow - 1 is
			// that combo's row.
			PanelsUtil.add2GridRowGuiProperty(gridPane, g_waterdenstempdep, 2, irow - 1);
			// grid line
			PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
			PanelsUtil.add2GridRowLine(gridPane, "WICALC MODE", 1, irow++);
			PanelsUtil.add2GridRowGuiProperty(gridPane, g_usewicalcverticalwells, 1, irow++);
			// grid line

			PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
			PanelsUtil.add2GridRowLine(gridPane, "DOUBLETCALC SETTINGS", 1, irow++);
			PanelsUtil.add2GridRowGuiProperty(gridPane, g_wellcellsinjtemp, 1, irow++);
			PanelsUtil.add2GridRowGuiProperty(gridPane, g_dcNrOfCalcIntervals, 1, irow++);
			// Same pairing as above: the two column-2 combos sit beside the injection-temperature
			// combo and the interval field.
			PanelsUtil.add2GridRowGuiProperty(gridPane, g_force9point, 2, irow - 2);
			PanelsUtil.add2GridRowGuiProperty(gridPane, g_dcadditionaloutput, 2, irow - 1);

			PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
			PanelsUtil.add2GridRowLine(gridPane, "FAULTS (TO COME)", 1, irow++);
		}

		// Fit-to-width makes the grids follow the width of the scroll pane.
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setFitToWidth(true);
		scrollPane.setContent(gridPaneInclSpreadsheet);
		tab = new Tab();
		tab.setText(tabText);
		tab.setContent(scrollPane);
		if (!Objects.equals(tabColor, "unchanged"))
			tab.setStyle("-fx-base: " + tabColor);
		tabPane.getTabs().add(tab);
	}

	/**
	 * Returns the tab built during construction.
	 */
	public Tab getTab() {
		return tab;
	}

}
