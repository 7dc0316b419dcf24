/*
 * Builds a JavaFX tab pane with one tab per well and a trailing "+" tab that adds a well.
 * initialize() creates one widget per well property, and addTab() lays those same widgets out in
 * every tab at that tab's well index. The well count comes from PropertyFactory.getITYPEVECTOR():
 * the "+" tab raises it and rebuilds everything, and closing a tab lowers it and removes that
 * index from every widget. Each change is synced through MainDialogFX's updateProjectFromGUI() and
 * updateGUIFromProject(), and a shared handler recomputes the deviation table's depth columns
 * after kelly bushing or deviation edits.
 */
package jaldavo.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jaldavo.gui.spreadsheet.FlowProfileRow;
import jaldavo.gui.spreadsheet.WellDeviationRow;

import tno.geoenergy.data.jaldavo.WellDeviationPoint;
import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.gui.componentfx.GuiWellPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiWellPropertyField;
import tno.geoenergy.gui.componentfx.GuiWellSpreadsheet;
import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellSpreadsheetProperty;

public class WellTabs {
	private final static Logger logger = LoggerFactory.getLogger(WellTabs.class);

	private final TabPane wellTabPane;

	/**
	 * CSS base color for the pane and the tabs; the value "unchanged" skips the per-tab styling in
	 * addTab.
	 */
	private final String color;

	/**
	 * Kept as a field so a rerun of initialize() can detach the previous listener first; otherwise
	 * listeners would pile up and one click on "+" would add several wells.
	 */
	private ChangeListener<Tab> addTabListener;

	public GuiWellPropertyField gWellname;
	public GuiWellPropertyField gWellgroup;
	public GuiWellPropertyField gWellheadx;
	public GuiWellPropertyField gWellheady;
	public GuiWellPropertyField gKellybushing;
	public GuiWellPropertyCombo gOpensectionoption;
	public GuiWellPropertyField gTopopenmds;
	public GuiWellPropertyField gBaseopenmds;
	public GuiWellPropertyField gTopopendepths;
	public GuiWellPropertyField gBaseopendepths;
	public GuiWellPropertyField gOpenlayernames;
	public GuiWellPropertyField gOpenlayermargins;
	public GuiWellPropertyField gWelldiameter;
	public GuiWellPropertyField gWellskin;
	public GuiWellPropertyField gResoltarget;
	public GuiWellPropertyField gResolrange;
	public GuiWellSpreadsheet<Row> gDeviation;
	public GuiWellSpreadsheet<Row> gFlowprofile;

	public WellTabs(String color) {
		this.color = color;
		wellTabPane = new TabPane();
		wellTabPane.setStyle("-fx-base: " + color + "; -fx-background-base: " + color);
		wellTabPane.getStyleClass().add("input-ok");

		this.initialize();
	}


	public void initialize() {
		// initialize() is rerun from the "+" listener, so the old tabs are dropped and every
		// widget field is replaced by a new instance.
		wellTabPane.getTabs().clear();

		// Create all gui elements
		gWellname = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLNAME), 6);
		gWellgroup = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLGROUP), 6);
		gWellheadx = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLHEADX));
		gWellheady = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLHEADY));

		// Shared by the kelly bushing field and the deviation spreadsheet, so editing either one
		// refreshes columns 3 and 4 of every well's deviation rows.
		EventHandler<ActionEvent> updateMDEventHandler = actionEvent -> {
			try {
				// Pushes pending GUI edits into the properties first, so the values read below are
				// the ones just typed.
				MainDialogFX.getMainprogram().updateProjectFromGUI();

				// The English locale forces '.' as the decimal separator, e.g. 1234.56 is written
				// as "1234.6".
				final DecimalFormat singleDecimal = new DecimalFormat("#0.0");
				singleDecimal.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
				// One entry per well, each a list of rows of strings; columns 0 to 2 are parsed as
				// input and columns 3 and 4 receive the computed z and md.
				Vector<List<List<String>>> wellsValues = ((WellSpreadsheetProperty)PropertyFactory.getProperty(JaldavoProperties.IWELLDEVIATION)).getValues();
				double[] kellyBushingArray = ((WellProperty)PropertyFactory.getProperty(JaldavoProperties.IWELLKELLYBUSHING)).getValues();

				for (int iWell = 0; iWell < wellsValues.size(); iWell ++) {
					double prevX = 0.0;
					double prevY = 0.0;
					// Each point is computed from the previous one, so the chain starts at x = y =
					// md = 0 and z set to the negated kelly bushing of that well.
					double prevZ = -kellyBushingArray[iWell];
					double prevMd = 0.0;
					boolean errorFound = false;
					for (int iPoint = 0; iPoint < wellsValues.get(iWell).size(); iPoint ++) {
						List<String> dpData = wellsValues.get(iWell).get(iPoint);
						try {
							// Once a row fails to parse, every later row of that well is marked
							// too, since its values chain from the broken one; e.g. if row 2 holds
							// "abc", rows 2, 3 and on all show "=====".
							if (errorFound) {
								throw new NumberFormatException();
							}

							WellDeviationPoint wdp = new WellDeviationPoint(Double.parseDouble(dpData.get(0)),
																			Double.parseDouble(dpData.get(1)),
																			Double.parseDouble(dpData.get(2)));
							wdp.calcXyzMd(prevX, prevY, prevZ, prevMd, kellyBushingArray[iWell]);

							dpData.set(3, singleDecimal.format(wdp.z));
							dpData.set(4, singleDecimal.format(wdp.md));
							prevX = wdp.x;
							prevY = wdp.y;
							prevZ = wdp.z;
							prevMd = wdp.md;
						}
						catch (NumberFormatException e) {
							dpData.set(3, "=====");
							dpData.set(4, "=====");
							errorFound = true;
						}
					}
				}
				// Writes the rewritten rows back into the widgets so the new z and md appear.
				MainDialogFX.getMainprogram().updateGUIFromProject();
			}
			catch (Exception e) {
				// Any failure is only logged; the GUI refresh above is then skipped.
				logger.error("Ex", e);
			}
		};

		gKellybushing = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLKELLYBUSHING), updateMDEventHandler);
		gDeviation = new GuiWellSpreadsheet<>(PropertyFactory.getProperty(JaldavoProperties.IWELLDEVIATION),
												   new WellDeviationRow(),
												   updateMDEventHandler);

		gOpensectionoption = new GuiWellPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IOPENSECTIONOPTION));
		// Each open-section widget below is tied to one index of this combo: 0 for the MD pair, 1
		// for the depth pair, 2 for layer names and margins.
		gOpensectionoption.setSwitchoptions(JaldavoDialog.OPEN_SECTION_OPTIONS_TEXTS);
		gTopopenmds = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLTOPOPENMDS), 7);
		gBaseopenmds = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLBASEOPENMDS), 7);
		gTopopendepths = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLTOPOPENDEPTHS), 7);
		gBaseopendepths = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLBASEOPENDEPTHS), 7);
		gOpenlayernames = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLOPENLAYERNAMES), 5);
		gOpenlayermargins = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLOPENLAYERMARGINS), 7);
		gOpensectionoption.coupleGuiProperty(gTopopenmds, List.of(0));
		gOpensectionoption.coupleGuiProperty(gBaseopenmds, List.of(0));
		gOpensectionoption.coupleGuiProperty(gTopopendepths, List.of(1));
		gOpensectionoption.coupleGuiProperty(gBaseopendepths, List.of(1));
		gOpensectionoption.coupleGuiProperty(gOpenlayernames, List.of(2));
		gOpensectionoption.coupleGuiProperty(gOpenlayermargins, List.of(2));

		gWelldiameter = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLDIAMETER));
		gWellskin = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLSKIN));
		gFlowprofile = new GuiWellSpreadsheet<>(PropertyFactory.getProperty(JaldavoProperties.IWELLFLOWPROFILE), new FlowProfileRow());

		gResoltarget = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLREFINETARGET));
		gResolrange = new GuiWellPropertyField(PropertyFactory.getProperty(JaldavoProperties.IWELLREFINERANGE), 2);

		// Add tab pane for creation of new tab if clicked, it will not be closable
		Tab addTab = new Tab("+");
		addTab.setClosable(false);
		// Added first; well tabs are later inserted before it, so "+" stays last.
		wellTabPane.getTabs().add(addTab);

		// Add action for the add tab if clicked, initialize the panel again
		if (addTabListener != null) {
			wellTabPane.getSelectionModel().selectedItemProperty().removeListener(addTabListener);
		}
		addTabListener =
				(ObservableValue<? extends Tab> observable, Tab oldSelectedTab, Tab newSelectedTab) -> {
					// The order matters: save the GUI, raise the count, resize the property
					// vectors, rebuild the widgets, then reload their values, because the rebuild
					// replaces every widget.
					if (newSelectedTab == addTab) {
						MainDialogFX.getMainprogram().updateProjectFromGUI();
						PropertyFactory.setITYPEVECTOR(PropertyFactory.getITYPEVECTOR() + 1);
						PropertyFactory.updateVector();
						this.initialize();
						MainDialogFX.getMainprogram().updateGUIFromProject();
					}
				};
		wellTabPane.getSelectionModel().selectedItemProperty().addListener(addTabListener);

		// Add the desired number of tabs
		for (int i = 0; i < PropertyFactory.getITYPEVECTOR(); i ++) {
			String wellName = "well_" + (i+1);
			this.addTab(wellName, i);
		}

		// Selects the last well tab, the one just before "+".
		wellTabPane.getSelectionModel().select(wellTabPane.getTabs().size()-2);
	}


	public void addTab(String tabText, int wellIndex) {
		GridPane gridPane = new GridPane();
		gridPane.setPadding(new Insets(10, 10, 10, 10));
		if (!Objects.equals(color, "unchanged")) {
			gridPane.setStyle("-fx-background-color: " + color);
		}

		// Column 1 uses rows 1 to 8, leaving irow at 9, so column 2 uses rows irow-8 = 1 to irow-2
		// = 7, side by side with column 1.
		int irow = 1;

		PanelsUtil.add2GridRowGuiProperty(gridPane, gWellname, wellIndex, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gWellheadx, wellIndex, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gWellheady, wellIndex, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gKellybushing, wellIndex, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gResoltarget, wellIndex, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gResolrange, wellIndex, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gWelldiameter, wellIndex, 1, irow++);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gWellskin, wellIndex, 1, irow++);

		PanelsUtil.add2GridRowGuiProperty(gridPane, gOpensectionoption, wellIndex, 2, irow - 8);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gTopopenmds, wellIndex, 2, irow - 7, "long");
		PanelsUtil.add2GridRowGuiProperty(gridPane, gBaseopenmds, wellIndex, 2, irow - 6, "long");
		PanelsUtil.add2GridRowGuiProperty(gridPane, gTopopendepths, wellIndex, 2, irow - 5, "long");
		PanelsUtil.add2GridRowGuiProperty(gridPane, gBaseopendepths, wellIndex, 2, irow - 4, "long");
		PanelsUtil.add2GridRowGuiProperty(gridPane, gOpenlayernames, wellIndex, 2, irow - 3, "long");
		PanelsUtil.add2GridRowGuiProperty(gridPane, gOpenlayermargins, wellIndex, 2, irow - 2, "long");

		// Both spreadsheets share row 9: the deviation table takes irow++ and the flow profile
		// takes irow - 1.
		PanelsUtil.add2GridRowGuiProperty(gridPane, gDeviation, wellIndex, 1, irow++, 300);
		PanelsUtil.add2GridRowGuiProperty(gridPane, gFlowprofile, wellIndex, 2, irow - 1, 300);

		Tab tab = new Tab();
		tab.setText(tabText);
		// A tab can be closed only while the pane holds more than two tabs (at least two wells
		// plus "+"), so the last well always remains.
		tab.closableProperty().bind(Bindings.size(wellTabPane.getTabs()).greaterThan(2));
		tab.setContent(gridPane);
		if (!Objects.equals(color, "unchanged")) {
			tab.setStyle("-fx-base: " + color);
		}
		// Link the tab text to the well name
		ChangeListener<String> listener = (observable, oldValue, newValue) -> {
			try {
				tab.setText(newValue);
			}
			catch (Exception e) {
				logger.error("Ex", e);
			}
		};

		// Add action for the tab when closed
		tab.setOnCloseRequest(arg0 -> {
			// Lowers the global well count before the per-widget entries for this tab's well are
			// dropped.
			PropertyFactory.setITYPEVECTOR(PropertyFactory.getITYPEVECTOR() - 1);
			// The tab being closed is not necessarily the selected one
			int index = wellTabPane.getTabs().indexOf(tab);
			// Every widget holds per-well entries, including the group field that is not laid out,
			// so each must drop the same index to keep the wells aligned.
			gWellname.removeWell(index);
			gWellgroup.removeWell(index);
			gWellheadx.removeWell(index);
			gWellheady.removeWell(index);
			gKellybushing.removeWell(index);
			gOpensectionoption.removeWell(index);
			gTopopenmds.removeWell(index);
			gBaseopenmds.removeWell(index);
			gTopopendepths.removeWell(index);
			gBaseopendepths.removeWell(index);
			gOpenlayernames.removeWell(index);
			gOpenlayermargins.removeWell(index);
			gWelldiameter.removeWell(index);
			gWellskin.removeWell(index);
			gResoltarget.removeWell(index);
			gResolrange.removeWell(index);
			gDeviation.removeWell(index);
			gFlowprofile.removeWell(index);
			// Saves the reduced well set into the project.
			MainDialogFX.getMainprogram().updateProjectFromGUI();
		});
		// Renaming the well in this tab's name field updates the tab text.
		gWellname.valueTextFieldsVector.get(wellIndex).textProperty().addListener(listener);

		// Add new tabs before the "+" tab, which stays last
		wellTabPane.getTabs().add(wellTabPane.getTabs().size() - 1, tab);
	}

	/**
	 * Returns the pane, which the caller places in its layout; initialize() reuses this same pane.
	 */
	public TabPane getWellTabs() {
		return wellTabPane;
	}
}
