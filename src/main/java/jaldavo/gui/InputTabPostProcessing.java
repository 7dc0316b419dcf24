/*
 * Builds the post-processing tab, whose content changes with the selected calculation mode. The
 * constructor creates every control once and keeps them in fields, adds the scrolled tab to the
 * TabPane, and then calls redraw. redraw empties the grid and rebuilds it from those same
 * controls. Mode index 0 shows the subsidence constants and layer sheet, index 1 shows the
 * lithostatic gradient and the uniaxial stress layer sheet. The mode combo is given this tab
 * through setTabToRedraw, which is how a mode change leads back to redraw.
 */
package jaldavo.gui;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import jaldavo.gui.spreadsheet.PostProcSubsidencePropsRow;
import jaldavo.gui.spreadsheet.PostProcUniStressPropsRow;

import tno.geoenergy.gui.componentfx.GuiFileLocation;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiPropertyField;
import tno.geoenergy.gui.componentfx.GuiSpreadsheet;
import tno.geoenergy.gui.componentfx.GuiTextArea;
import tno.geoenergy.gui.componentfx.InputTab;
import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Postprocinput tab in Input dialog
 */
public class InputTabPostProcessing implements InputTab {
	private final String tabText, tabColor;
	/**
	 * Kept as a field because redraw clears and refills it after construction.
	 */
	private GridPane gridPane;
	/**
	 * Controls are fields, not locals, so every redraw re-adds the same bound instances instead of
	 * creating new ones.
	 */
	private GuiFileLocation gPostprocinputfile;
	private GuiTextArea gPostprocoutputname;
	private GuiPropertyCombo gLod, gPostprocmode, gOutputresinpostproc;
	private GuiPropertyField gE, gV, gLithgrad;
	private GuiSpreadsheet<Row> gLayerpostprocsubsidenceprops, gLayerpostprocunistressprops;
	private final TabPane tabPane;
	private Tab tab;

	public InputTabPostProcessing(TabPane tabPane, String tabText) {
		this(tabPane, tabText, "unchanged");
	}

	/**
	 * Builds the tab and adds it to tabPane; the layout is then filled by redraw.
	 */
	public InputTabPostProcessing(TabPane tabPane, String tabText, String color) {
		this.tabPane = tabPane;
		this.tabText = tabText;
		this.tabColor = color;
		initialize();
	}

	private void initialize() {
		gridPane = new GridPane();
		gridPane.setPadding(new Insets(10, 10, 10, 10));
		if (!Objects.equals(tabColor, "unchanged"))
			gridPane.setStyle("-fx-background-color: " + tabColor);

		GridPane gridPaneInclSpreadsheet = new GridPane();
		gridPaneInclSpreadsheet.setPadding(new Insets(10, 10, 10, 10));
		if (!Objects.equals(tabColor, "unchanged"))
			gridPaneInclSpreadsheet.setStyle("-fx-background-color: " + tabColor);
		gridPaneInclSpreadsheet.add(gridPane, 1, 1);

		// define new GUI components
		// Input & output

		gPostprocinputfile = new GuiFileLocation(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCINPUTFILE));
		// The input file chooser offers a *.EGRID filter.
		String[] egridExtensions = new String[] { "*.EGRID" };
		gPostprocinputfile.addExtensionFilter("egrid files (*.EGRID)", egridExtensions);
		gPostprocoutputname = new GuiTextArea(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCOUTPUTNAME), 1);
		gOutputresinpostproc = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINPOSTPROC));

		// Postprocmode
		gPostprocmode = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCMODE));
		// The mode combo's option texts come from JaldavoDialog.postProcModesTexts; their order
		// sets the index redraw branches on.
		gPostprocmode.setSwitchoptions(JaldavoDialog.postProcModesTexts);
		// Registers this tab (an InputTab) with the mode combo so that the combo can trigger
		// redraw.
		gPostprocmode.setTabToRedraw(this);

		// Subsidence properties
		gE = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCSUBSIDENCE_E), 1);
		gV = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCSUBSIDENCE_V), 1);
		gLod = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCSUBSIDENCE_LOD));

		// layer postprocsubsidenceprops
		gLayerpostprocsubsidenceprops = new GuiSpreadsheet<>(
				PropertyFactory.getProperty(JaldavoProperties.ILAYERPOSTPROCSUBSIDENCEPROPS),
				new PostProcSubsidencePropsRow());

		// uniaxiel stress properties
		gLithgrad = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCUNISTRESSLITHGRAD), 1);
		gLayerpostprocunistressprops = new GuiSpreadsheet<>(
				PropertyFactory.getProperty(JaldavoProperties.ILAYERPOSTPROCUNISTRESSPROPS),
				new PostProcUniStressPropsRow());


		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setFitToWidth(true);
		scrollPane.setContent(gridPaneInclSpreadsheet);
		tab = new Tab();
		tab.setText(tabText);
		tab.setContent(scrollPane);
		if (!Objects.equals(tabColor, "unchanged"))
			tab.setStyle("-fx-base: " + tabColor);
		tabPane.getTabs().add(tab);

		// Called last because it reads gPostprocmode and adds all the controls, so each of them
		// must already exist.
		redraw();

	}

	/**
	 * re draw the spreadsheets based on selected option
	 */
	@Override
	public void redraw() {
		// getSelectedIndex gives -1 when nothing is selected; that case is mapped to 0, so the
		// subsidence layout is the default.
		int postProcMode = gPostprocmode.comboBox.getSelectionModel().getSelectedIndex();
		postProcMode = postProcMode == -1 ? 0 : postProcMode;

		// Clearing first stops the controls from the previous layout being added a second time.
		gridPane.getChildren().clear();

		// With mode 1 the rows come out as 1 blank, 2 input/output heading, 3 to 5 file, name and
		// output combo, 6 blank, 7 mode heading, 8 mode combo, 9 blank, 10 constants heading, 11
		// gradient, 12 blank, 13 layer heading and 14 the stress sheet.
		int irow = 1;

		PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
		PanelsUtil.add2GridRowLine(gridPane, "INPUT OUTPUT", 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gPostprocinputfile, 1, irow++, "long");
		PanelsUtil.add2GridRowGuiProperty(gridPane, gPostprocoutputname, 1, irow++, "long");
		PanelsUtil.add2GridRowGuiProperty(gridPane, gOutputresinpostproc, 1, irow++);

		PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
		PanelsUtil.add2GridRowLine(gridPane, "CALCULATION MODE", 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gPostprocmode, 1, irow++, "long");

		PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
		PanelsUtil.add2GridRowLine(gridPane, "CONSTANT PARAMETERS", 1, irow++);
		// subsidence variables
		if (postProcMode == 0) {

			PanelsUtil.add2GridRowGuiProperty(gridPane, gE, 1, irow++);
			PanelsUtil.add2GridRowGuiProperty(gridPane, gV, 1, irow++);
			PanelsUtil.add2GridRowGuiProperty(gridPane, gLod, 1, irow++);


			// unixaxial stress variables
		} else if (postProcMode == 1) {
			PanelsUtil.add2GridRowGuiProperty(gridPane, gLithgrad, 1, irow++);
		}

		PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
		PanelsUtil.add2GridRowLine(gridPane, "LAYER PROPERTIES", 1, irow++);

		// subsidence variables
		if (postProcMode == 0) {

			PanelsUtil.add2GridRowGuiProperty(gridPane, gLayerpostprocsubsidenceprops, 1, irow++, 350, "long");

		// unixaxial stress variables
		} else if (postProcMode == 1) {
			PanelsUtil.add2GridRowGuiProperty(gridPane, gLayerpostprocunistressprops, 1, irow++, 350, "long");
		}

	}

	/**
	 * Returns the tab created in initialize.
	 */
	public Tab getTab() {
		return tab;
	}

}
