/*
 * Builds the flow-modelling tab: a flow-simulator choice, an OPM mode combo, a custom OPM input
 * deck file and two output-option combos, each bound to a shared property. The simulator combo
 * controls the others through couplings: the mode depends on choices 1 and 2, the input file on
 * choice 2 only. The finished tab is added to the end of the given TabPane. The two-argument
 * constructor leaves the colors at their defaults.
 */
package jaldavo.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import tno.geoenergy.data.eclipsegrid.OpmDeckWriter;
import tno.geoenergy.gui.componentfx.GuiFileLocation;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;

public class InputTabFlowModelling {
   
   int fieldwith = 50;
   int fieldheight = 20;
   private String tabText; //TODO final?
   private String tabColor; //TODO final?

   //TODO add boolean add3Dmodel
   boolean is3D = false;
   
   private GuiPropertyCombo  g_flowsimulatoroption, g_opmmode, 
       g_outputresin3dmodel, g_outputresinwells;
   private GuiFileLocation g_opminputfile;
   
   private TabPane tabPane;
   private Tab tab;

   /**
    * Passes the "unchanged" marker, so no background or base style is applied.
    */
   public InputTabFlowModelling(TabPane tabPane, String tabText) {
       this(tabPane, tabText, "unchanged");
   }
   
   public InputTabFlowModelling(TabPane tabPane, String tabText, String color) {
      this.tabPane = tabPane;
      this.tabText = tabText;
      tabColor = color;
      initialize();
   }

   private void initialize() {
      //pane
      GridPane gridPane = new GridPane();
      gridPane.setPadding(new Insets(10, 10, 10, 10)); //top, right, bottom, left
      if (Objects.equals(tabColor,"unchanged")==false) {
         gridPane.setStyle("-fx-background-color: "+tabColor+"");
      }      
      //gui-components + listeners
      
      //flow simulator choice
      g_flowsimulatoroption = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IFLOWSIMULATOROPTION));
      g_flowsimulatoroption.setSwitchoptions(JaldavoDialog.FLOW_SIMULATOR_OPTIONS_TEXTS);; //perhaps better to use IDs  
      // Index 2 is also the only choice coupled to the custom input file below.
      g_flowsimulatoroption.setAlternativeFlowModelingIndex(2);

      //Flow simulator = OPM
      //swichters
      g_opmmode = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IOPMFLOWMODE));
      // OPM mode indices follow the order of the deck writer's mode texts.
      g_opmmode.setSwitchoptions(OpmDeckWriter.opmModesTexts);    
      g_opminputfile = new GuiFileLocation(PropertyFactory.getProperty(JaldavoProperties.ICUSTOMOPMINPUTFILE));
      // Couples the OPM mode to simulator choices 1 and 2.
      g_flowsimulatoroption.coupleGuiProperty(g_opmmode,Arrays.asList(new Integer[] {
            Integer.valueOf(1),Integer.valueOf(2)})); 
      //flowsimulatoroption -> opmmode
                  
      g_flowsimulatoroption.coupleGuiProperty(g_opminputfile,List.of(Integer.valueOf(2))); 
      //flowsimulatoroption -> opminputfile
      
      //Results extra output files
      g_outputresin3dmodel = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESIN3DMODEL));
      g_outputresinwells = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IOUTPUTRESINWELLS));
      
      //layout: GridPane
      int irow=1;
      PanelsUtil.add2GridRowLine(gridPane, "FLOW INPUT DECK",1,irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_flowsimulatoroption, 1, irow++, "long");
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_opmmode, 1, irow++, "long");

      //no linked properties: maybe automate this?
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_opminputfile, 1, irow++, "long");
      // Restricts the file chooser to OPM deck files ending in .DATA.
      String inputDeckExtensions[] = {"*.DATA"}; 
      g_opminputfile.addExtensionFilter("OPM input deck (*.DATA)", inputDeckExtensions);
      
      PanelsUtil.add2GridRowLine(gridPane, "",1,irow++);
      PanelsUtil.add2GridRowLine(gridPane, "OUTPUT",1,irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_outputresin3dmodel, 1, irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_outputresinwells, 1, irow++);
      
      //-------Tab creation-------
      //scrollbars     
      ScrollPane scrollPane = new ScrollPane();  
      scrollPane.setFitToWidth(true);
      scrollPane.setContent(gridPane);     
      
      //tab pane to be added to tab
      tab = new Tab();
      tab.setText(tabText); //set tab-text
      tab.setContent(scrollPane);
      if (Objects.equals(tabColor,"unchanged")==false) {
         tab.setStyle("-fx-base: "+tabColor+"");
      }
      // Appended at the end, unlike the static-model tab, which is inserted first.
      tabPane.getTabs().add(tab);
   }
   
   /**
    * Returns the same TabPane given to the constructor.
    */
   public TabPane getTabPane() {
      return tabPane;  //TODO do we need this?
   }
   
   public Tab getTab() {
      return tab;
   }

}
