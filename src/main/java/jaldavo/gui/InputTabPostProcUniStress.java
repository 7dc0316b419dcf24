/*
 * Builds the uniaxial stress post-processing tab: a lithostatic-gradient field, a layer-properties
 * spreadsheet and an output combo, each bound to a JaldavoProperties entry, laid out in a grid
 * inside a scroll pane that is added to the given TabPane. The spreadsheet gets an action handler
 * that renumbers its layer column. The handler first pulls the GUI into the project, rewrites the
 * first value of each row with its 1-based index, and then pushes the project back into the GUI
 * through the main program returned by MainDialogFX.
 */
package jaldavo.gui;

import java.util.List;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import jaldavo.gui.spreadsheet.PostProcUniStressPropsRow;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiPropertyField;
import tno.geoenergy.gui.componentfx.GuiSpreadsheet;
import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;

/**
 * Uniaxial stress post-processing tab in Input dialog
 *
 */
public class InputTabPostProcUniStress {
  /**
   * tabColor holds "unchanged" or a CSS colour used for the grids and the tab.
   */
  private String tabText, tabColor;

  private GuiPropertyCombo g_postprocsimversion;

  private GuiPropertyCombo g_outputresinpostproc;

  private GuiPropertyField g_lithgrad;

  /**
   * Spreadsheet bound to the ILAYERPOSTPROCUNISTRESSPROPS property, with PostProcUniStressPropsRow
   * as its row type.
   */
  private GuiSpreadsheet<Row> g_layerpostprocprops;

  private TabPane tabPane;
  private Tab tab;

  /**
   * Defaults the colour to the "unchanged" marker, so no custom styling is applied.
   */
  public InputTabPostProcUniStress(TabPane tabPane, String tabText) {
    this(tabPane, tabText, "unchanged");
  }

  public InputTabPostProcUniStress(TabPane tabPane, String tabText, String color) {
    this.tabPane = tabPane;
    this.tabText = tabText;
    this.tabColor = color;
    initialize();
  }

  /**
   * Creates the controls, places them in three headed sections, then wraps everything in a
   * scrolled Tab and adds it to tabPane.
   */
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

    // layer postprocprops
    EventHandler<ActionEvent> updateLayerNumberHandler = new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent actionEvent) {
        // update layer number column such that it corresponds to the layer index
        try {
          // update the project from the GUI first so the spreadsheet values are current
          MainDialogFX.getMainprogram().updateProjectFromGUI();
          // The row lists come from the spreadsheet property after the GUI values have been
          // written into the project; reading them before updateProjectFromGUI would overwrite the
          // numbers on stale rows.
          List<List<String>> postProcPropList = ((SpreadsheetProperty) PropertyFactory.getProperty(JaldavoProperties.ILAYERPOSTPROCUNISTRESSPROPS))
                  .getValues();
          // Index 0 of each row is the layer number: with three rows the first column becomes "1",
          // "2", "3" whatever it held before; no rows means nothing changes.
          for (int iLayer = 0; iLayer < postProcPropList.size(); iLayer++) {
            postProcPropList.get(iLayer).set(0, String.valueOf(iLayer + 1));
          }
          // update spreadsheet values
          MainDialogFX.getMainprogram().updateGUIFromProject();
        } catch (Exception e) {
          // Any failure during the sync or renumbering is shown in an error alert instead of being
          // thrown out of the handler.
          new Alert(Alert.AlertType.ERROR, "Could not update layer numbers: " + e.getMessage()).show();
        }
      }
    };
    // The renumbering handler is handed to the spreadsheet as its action handler.
    g_layerpostprocprops = new GuiSpreadsheet<>(PropertyFactory.getProperty(JaldavoProperties.ILAYERPOSTPROCUNISTRESSPROPS),
            new PostProcUniStressPropsRow(), updateLayerNumberHandler);
    g_outputresinpostproc = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINPOSTPROC));

    // Rows: 1 blank line, 2 input heading, 3 gradient, 4 blank, 5 layer heading, 6 spreadsheet, 7
    // blank, 8 output heading, 9 output combo.
    int irow = 1;
    g_lithgrad = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IPOSTPROCUNISTRESSLITHGRAD), 1);
    // add objects to gridpane

    PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
    PanelsUtil.add2GridRowLine(gridPane, "INPUT SIMULATION DATA", 1, irow++);
    PanelsUtil.add2GridRowGuiProperty(gridPane, g_lithgrad, 1, irow++, "long");

    PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
    PanelsUtil.add2GridRowLine(gridPane, "LAYER PROPERTIES", 1, irow++);
    PanelsUtil.add2GridRowGuiProperty(gridPane, g_layerpostprocprops, 1, irow++, 350, "long");

    PanelsUtil.add2GridRowLine(gridPane, "", 1, irow++);
    PanelsUtil.add2GridRowLine(gridPane, "OUTPUT", 1, irow++);
    PanelsUtil.add2GridRowGuiProperty(gridPane, g_outputresinpostproc, 1, irow++);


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
   * Returns the tab created in initialize.
   */
  public Tab getTab() {
    return tab;
  }

}
