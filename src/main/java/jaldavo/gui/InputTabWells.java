/*
 * Builds the wells tab of the input dialog: start and end dates, a reporting time unit and a step
 * increment, followed by the WellTabs control built with the same colour. Everything is laid out
 * once in the constructor on a grid inside a scroll pane, and the new Tab is added to the given
 * TabPane. A colour of "unchanged" leaves the default styling.
 */
package jaldavo.gui;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import tno.geoenergy.data.jaldavo.JaldavoData;
import tno.geoenergy.gui.componentfx.GuiDate;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiPropertyField;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Wells tab in Input dialog
 *
 *
 */
public class InputTabWells {
	/**
	 * Package-private, unlike the other fields; tabColor is also handed on to WellTabs.
	 */
	String tabText, tabColor;
	private final TabPane tabPane;
	private Tab tab;

	/**
	 * Builds the tab and adds it to tabPane straight away.
	 */
	public InputTabWells(TabPane tabPane, String tabText, String color) {
		this.tabPane = tabPane;
		this.tabText = tabText;
		this.tabColor = color;
		initialize();
	}

	private void initialize() {
		GridPane gridPane = new GridPane();
		gridPane.setPadding(new Insets(10, 10, 10, 10));
		if (!Objects.equals(tabColor, "unchanged"))
			gridPane.setStyle("-fx-background-color: " + tabColor);

		GridPane gridPaneInclSpreadsheet = new GridPane();
		gridPaneInclSpreadsheet.setPadding(new Insets(10, 10, 10, 10));
		if (!Objects.equals(tabColor, "unchanged"))
			gridPaneInclSpreadsheet.setStyle("-fx-background-color: " + tabColor);
		gridPaneInclSpreadsheet.add(gridPane, 1, 1);

		// define new GUI components
		GuiDate gStartdate = new GuiDate(PropertyFactory.getProperty(JaldavoProperties.ISTARTDATE));
		GuiDate gEnddate = new GuiDate(PropertyFactory.getProperty(JaldavoProperties.IENDDATE));
		GuiPropertyCombo gReportingsteptimeunit = new GuiPropertyCombo(
				PropertyFactory.getProperty(JaldavoProperties.IREPORTINGSTEPTIMEUNIT));
		// The time-unit combo takes its switch options from JaldavoData.timeUnitOptions.
		gReportingsteptimeunit.setSwitchoptions(JaldavoData.timeUnitOptions);
		GuiPropertyField gReportstepincrement = new GuiPropertyField(
				PropertyFactory.getProperty(JaldavoProperties.IREPORTSTEPINCREMENT), 3);

		// add objects to gridpane
		int irow = 1;
		// Rows 2 and 3 hold the dates; irow is then 4, so irow - 2 and irow - 1 put the unit combo
		// and the increment field in column 2 beside them.
		PanelsUtil.add2GridRowLine(gridPane, "SIMULATION PERIOD", 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gStartdate, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gEnddate, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gReportingsteptimeunit, 2, irow - 2);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gReportstepincrement, 2, irow - 1);

		// grid line
		PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);

		PanelsUtil.add2GridRowLine(gridPane, "WELLS", 1, irow++);
		// The well controls are built by WellTabs and placed as one grid entry.
		WellTabs wellTabs = new WellTabs(tabColor);

		// This is the last row, so irow is not advanced.
		PanelsUtil.add2GridRowGuiProperty(gridPane, wellTabs.getWellTabs(), 1, irow);

		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setFitToWidth(true);
		scrollPane.setContent(gridPane);
		tab = new Tab();
		tab.setText(tabText);
		tab.setContent(scrollPane);
		if (!Objects.equals(tabColor, "unchanged"))
			tab.setStyle("-fx-base: " + tabColor);
		tabPane.getTabs().add(tab);
	}

	public Tab getTab() {
		return tab;
	}

}
