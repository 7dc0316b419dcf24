/*
 * Builds the general-settings grid: an output directory picker, an output scenario-name combo tied
 * to that directory, and an OPM run-environment combo, each bound to a shared property from
 * PropertyFactory. The constructor stores the color and runs initialize once, so both getters
 * return components that are already built. Callers place the grid from getPane and reach the
 * scenario combo through getScenarioCombo.
 */
package jaldavo.gui;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

import tno.geoenergy.gui.componentfx.GuiDirectoryLocation;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiScenarioCombo;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;

public class InputPaneGeneral {
   
   /**
    * Either a CSS color value or the marker "unchanged", which leaves the default background in
    * place.
    */
   private String paneColor;
   private GridPane gridPane;     
   
   private GuiDirectoryLocation g_outputdir;
   private GuiScenarioCombo g_outputscenname;
   private GuiPropertyCombo g_opmrunenv;
   
   public InputPaneGeneral(String color) {
      paneColor = color;
      initialize();
   }
   
   private void initialize() {
      //pane
      gridPane = new GridPane();
      gridPane.setPadding(new Insets(10, 10, 10, 10)); //top, right, bottom, left
      if (Objects.equals(paneColor,"unchanged")==false) {
         gridPane.setStyle("-fx-background-color: "+paneColor+"");
      }
      
      //gui-components + listeners
      g_outputdir = new GuiDirectoryLocation(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR));
      
      // The scenario combo gets the output-directory property and its field, plus the ".jaldavo" and
      // "_last_run_settings.xml" suffixes, so it works against the directory chosen above.
      g_outputscenname = new GuiScenarioCombo(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTSCENNAME),
            PropertyFactory.getProperty(JaldavoProperties.IOUTPUTDIR),g_outputdir,".jaldavo","_last_run_settings.xml");
      // The scenario combo also gets the silent-overwrite property, held apart from its
      // constructor arguments.
      g_outputscenname.setSilentOverwriteProp(PropertyFactory.getProperty(JaldavoProperties.ISCENSILENTOVERWRITE));
      
      g_opmrunenv = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IOPMRUNENV));
      // The visible choices come from the dialog's shared run-environment option texts, so the
      // indices stored in the property follow that array's order.
      g_opmrunenv.setSwitchoptions(JaldavoDialog.opmRunEnvironmentOptionsTexts);      
      
      //layout: GridPane
      int irow=1;
      // Post-increment gives each entry its own row: header on row 1, directory on 2, scenario
      // name on 3, run environment on 4.
      PanelsUtil.add2GridRowLine(gridPane, "GENERAL SETTINGS",1,irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_outputdir, 1, irow++, "long");
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_outputscenname, 1, irow++, "long"); 
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_opmrunenv, 1, irow++, "long"); 
      
      //scrollbars     
      ScrollPane scrollPane = new ScrollPane();  
      scrollPane.setFitToWidth(true);
      scrollPane.setContent(gridPane); 
      if (Objects.equals(paneColor,"unchanged")==false) {
         gridPane.setStyle("-fx-background-color: "+paneColor+"");
      }
   }
   
   /**
    * Returns the grid itself; the scroll pane made in initialize is not reachable from outside.
    */
   public GridPane getPane() {
      return gridPane;
   }

   public GuiScenarioCombo getScenarioCombo() {
      return g_outputscenname;
   }
   
   
}
