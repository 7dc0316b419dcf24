/*
 * Builds the tab for the 3D static model: editable XY extent fields, read-only derived labels
 * (xmax, ymax, layer count nz, total cell count), a layer spreadsheet, a fault spreadsheet and an
 * optional custom GRDECL switch. initialize creates the components, couples them to the GRDECL
 * combo, lays them out, calls addListeners once, then wraps everything in a scroll pane and
 * inserts the tab at index 0 of the given TabPane. The derived labels form a chain: nx and ny
 * edits update xmax, ymax and the cell count, while layer changes rewrite the nz label, whose text
 * change then recomputes the cell count. Any parse failure shows "=====" and marks the label as
 * bad input.
 */
package jaldavo.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import jaldavo.gui.spreadsheet.FaultRow;
import jaldavo.gui.spreadsheet.Model3DRow;

import tno.geoenergy.gui.componentfx.GuiDirectoryLocation;
import tno.geoenergy.gui.componentfx.GuiFileLocation;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiPropertyField;
import tno.geoenergy.gui.componentfx.GuiPropertyFieldButtonRadio;
import tno.geoenergy.gui.componentfx.GuiPropertyLabel;
import tno.geoenergy.gui.componentfx.GuiSpreadsheet;
import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;
import tno.geoenergy.gui.panelutilfx.PanelsUtil;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.guicomponents.GuiProperty;

public class InputTab3DStaticModel {
   
   private final String tabText;
   private final String tabColor;

   /**
    * Editable grid-extent inputs; each listener reads their text directly.
    */
   private GuiPropertyField g_xmin,g_dx,g_nx,g_ymin,g_dy,g_ny;
   /**
    * Computed, read-only outputs; their label text is written only by the listeners and the layer
    * handler below.
    */
   private GuiPropertyLabel g_xmax,g_ymax,g_nz,g_nrgridcells;
   /**
    * Layer table; column 1 of each row holds that layer's cell count, which is summed into nz.
    */
   private GuiSpreadsheet<Row> g_model3Dlayers;
   
   /**
    * Kept so initialize can insert the finished tab at position 0.
    */
   private final TabPane tabPane; //needed to add this tab as the first tab
   private Tab tab;

   
   public InputTab3DStaticModel(TabPane tabPane, String tabText, String color) {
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
      //outer gridPane wrapping the inner one
      GridPane gridPaneInclSpreadsheet = new GridPane();
      gridPaneInclSpreadsheet.setPadding(new Insets(10, 10, 10, 10)); //top, right, bottom, left
      if (Objects.equals(tabColor,"unchanged")==false) {
         gridPaneInclSpreadsheet.setStyle("-fx-background-color: "+tabColor+"");
      }
      // The inner grid sits in column 1, row 1 of the outer grid.
      gridPaneInclSpreadsheet.add(gridPane, 1, 1);
      //gui-property-fields
      g_xmin = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IXMIN));
      g_dx = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IDX));
      g_nx = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.INX),3);
      
      g_ymin = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IYMIN));
      g_dy = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.IDY));
      g_ny = new GuiPropertyField(PropertyFactory.getProperty(JaldavoProperties.INY),3);  
      
      g_xmax = new GuiPropertyLabel(PropertyFactory.getProperty(JaldavoProperties.IXMAX));
      g_ymax = new GuiPropertyLabel(PropertyFactory.getProperty(JaldavoProperties.IYMAX));
      g_nz = new GuiPropertyLabel(PropertyFactory.getProperty(JaldavoProperties.INZ));
      
      g_nrgridcells = new GuiPropertyLabel(PropertyFactory.getProperty(JaldavoProperties.INUMBERGRIDCELLS));
      
      //GuiPropertyFields: 3D model
      GuiDirectoryLocation g_model3Ddir = new GuiDirectoryLocation(PropertyFactory.getProperty(JaldavoProperties.IMODEL3DDIR));
      GuiPropertyFieldButtonRadio g_model3Dtop = new GuiPropertyFieldButtonRadio(PropertyFactory.getProperty(JaldavoProperties.IMODEL3DTOPDEPTH));   
      // Passed to the layer spreadsheet and run when it fires an action: it sums column 1 over all
      // rows, e.g. rows "5" and "10" give nz 15. On a parse failure it marks nz and the cell count
      // as bad but leaves the label text unchanged, unlike nzListener.
      EventHandler<ActionEvent> updateNZEventHandler = new EventHandler<ActionEvent>() { 
         @Override
         public void handle(ActionEvent actionEvent) {
            try {
               List<Row> rows = g_model3Dlayers.spreadsheet.getTableView().getItems();
               int nz=0; 
               for(Row row : rows) {
                  nz += Integer.parseInt(row.getColProperty(1).getValue()); 
               }
               // Changing this text also triggers nrGridCellsListener, which addListeners has
               // registered on the nz label by the time any action fires.
               g_nz.valueLabel.setText(Integer.toString(nz));
               g_nz.setInputOk(true);
               // Marks the cell count as valid only if its label is not the "=====" failure
               // marker.
               g_nrgridcells.setInputOk(!"=====".equals(g_nrgridcells.valueLabel.getText()));
            } catch (Exception e) { //ex. not-int
               g_nz.setInputOk(false);
               g_nrgridcells.setInputOk(false);
            }
         }
      };
      g_model3Dlayers = new GuiSpreadsheet<>(PropertyFactory.getProperty(JaldavoProperties.IMODEL3DLAYERS),new Model3DRow(),updateNZEventHandler );
      // Both spreadsheets share the 3D model directory property and field, so grid and fault files
      // resolve against the same directory.
      g_model3Dlayers.setGridDirProperty(PropertyFactory.getProperty(JaldavoProperties.IMODEL3DDIR), g_model3Ddir);
      
      GuiSpreadsheet<Row> g_faultshapefiles = new GuiSpreadsheet<>(PropertyFactory.getProperty(JaldavoProperties.IMODEL3DFAULTS),new FaultRow());
      g_faultshapefiles.setGridDirProperty(PropertyFactory.getProperty(JaldavoProperties.IMODEL3DDIR), g_model3Ddir);
      
      GuiPropertyCombo g_usecustomgrdecl = new GuiPropertyCombo(PropertyFactory.getProperty(JaldavoProperties.IUSECUSTOMGRDECL));
      GuiFileLocation g_customgrdeclfile = new GuiFileLocation(PropertyFactory.getProperty(JaldavoProperties.ICUSTOMGRDECLFILE));
      
      //Deeper nested components: switching property
      g_usecustomgrdecl.coupleGuiProperty(g_customgrdeclfile,false); 
      GuiProperty[] customGrdeclLinked = {g_xmin,g_dx,g_nx,g_ymin,g_dy,g_ny,g_xmax,g_ymax,g_nz,
            g_nrgridcells,g_model3Ddir,g_model3Dtop,g_model3Dlayers,g_faultshapefiles};
      for(GuiProperty gp : customGrdeclLinked) { 
         g_usecustomgrdecl.coupleGuiProperty(gp, true);
      }
      
      //layout: GridPane
      int irow=1;
      // Holds 1, the same value the other header-line calls pass in this argument position.
      int headerfontsize = 1;
      PanelsUtil.add2GridRowLine(gridPane, "OPTIONAL CUSTOM GRDECL",1,irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_usecustomgrdecl, 1, irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_customgrdeclfile, 1, irow++, "long");
      
      PanelsUtil.add2GridRowLine(gridPane, "",1,irow++);
      PanelsUtil.add2GridRowLine(gridPane, "XY EXTENT",1,irow++);
      // X entries fill rows 6 to 10 (xmin, dx, nx, xmax, cell count), which leaves irow at 11
      // afterwards.
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_xmin, 1, irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_dx, 1, irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_nx, 1, irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_xmax, 1, irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_nrgridcells, 1, irow++);
      // second row of XY
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_ymin, 2, irow-5);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_dy, 2, irow-4);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_ny, 2, irow-3);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_ymax, 2, irow-2);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_nz, 2, irow-1);
      
      //layers
      PanelsUtil.add2GridRowLine(gridPane, "",1,irow++);
      PanelsUtil.add2GridRowLine(gridPane, "LAYERING",headerfontsize,irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_model3Dtop, 1, irow++);
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_model3Ddir, 1, irow++, "long");
      
      // The layer table gets 225 pixels and the fault table 125; both use the "long" width.
      int spreadsheetHeight=225; int smallspHeight=125; //set spreadsheet heights
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_model3Dlayers, 1, irow++, spreadsheetHeight, "long"); 
      PanelsUtil.add2GridRowGuiProperty(gridPane, g_faultshapefiles, 1, irow++, smallspHeight, "long"); 
      
      //listeners
      addListeners();
      
      //-------Tab creation-------
      //scrollbars     
      ScrollPane scrollPane = new ScrollPane();  
      scrollPane.setFitToWidth(true);
      scrollPane.setContent(gridPaneInclSpreadsheet); 

      //tab pane to be added to tab
      tab = new Tab();
      tab.setText(tabText); //set tab-text
      tab.setContent(scrollPane);
      if (Objects.equals(tabColor,"unchanged")==false) {
         tab.setStyle("-fx-base: "+tabColor+"");
      }
      // Index 0 makes this the first tab, ahead of any tabs added earlier.
      tabPane.getTabs().add(0, tab); //first tab
   }

   /**
    * Called once from initialize; calling it again would add duplicate listeners to the same
    * properties.
    */
   public void addListeners () {
      //compute other value in XY extent, case of invalid inputs or non-computable 
      DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance( Locale.ENGLISH)); 
      df.setMaximumFractionDigits(340);
      // Each change re-parses all three fields; a blank field, a non-number or a decimal in nx
      // throws, so xmax shows "=====".
      ChangeListener<String> xmaxListener = (observable, oldValue, newValue) -> {
         try {
            double xmin = Double.parseDouble(g_xmin.valueTextField.getText());
            double dx = Double.parseDouble(g_dx.valueTextField.getText());
            int nx = Integer.parseInt(g_nx.valueTextField.getText());
            g_xmax.valueLabel.setText(df.format(JaldavoProperties.autoXYZMAX(xmin, dx, nx)));
            g_xmax.setInputOk(true);
         }  catch (Exception e) {
            g_xmax.valueLabel.setText("=====");
            g_xmax.setInputOk(false);
         }
      };
      g_xmin.valueTextField.textProperty().addListener(xmaxListener);
      g_dx.valueTextField.textProperty().addListener(xmaxListener);
      g_nx.valueTextField.textProperty().addListener(xmaxListener);
      
      // Same pattern as xmax, applied to the Y fields.
      ChangeListener<String> ymaxListener = (observable, oldValue, newValue) -> {
         try {
            double ymin = Double.parseDouble(g_ymin.valueTextField.getText());
            double dy = Double.parseDouble(g_dy.valueTextField.getText());
            int ny = Integer.parseInt(g_ny.valueTextField.getText());
            g_ymax.valueLabel.setText(df.format(JaldavoProperties.autoXYZMAX(ymin, dy, ny)));
            g_ymax.setInputOk(true);
         }  catch (Exception e) {
            g_ymax.valueLabel.setText("=====");
            g_ymax.setInputOk(false);
         }
      };
      g_ymin.valueTextField.textProperty().addListener(ymaxListener);
      g_dy.valueTextField.textProperty().addListener(ymaxListener);
      g_ny.valueTextField.textProperty().addListener(ymaxListener);
      
      // Recomputes the whole sum for every change batch in the event; a non-integer cell writes
      // "=====", and that text makes the cell-count listener fail too.
      ListChangeListener <? super Row> nzListener = pChange -> {
         while (pChange.next()) {
            try {
               List<Row> rows = g_model3Dlayers.spreadsheet.getTableView().getItems();
               int nz=0; 
               for(Row row : rows) {
                  nz += Integer.parseInt(row.getColProperty(1).getValue()); 
               }
               g_nz.valueLabel.setText(Integer.toString(nz));
               g_nz.setInputOk(true);
            } catch (Exception e) { //ex. not-int
                  g_nz.valueLabel.setText("=====");
                  g_nz.setInputOk(false);
            }
         }  
      };
      // An ObservableList listener fires when rows are added, removed or replaced, but not when a
      // property inside an existing row changes unless the list has an extractor.
      g_model3Dlayers.spreadsheet.getTableView().getItems().addListener(nzListener);
      
      // Computes nx*ny*nz in int arithmetic, e.g. 100*100*15 gives 150000; a product past
      // Integer.MAX_VALUE wraps around without throwing.
      ChangeListener<String> nrGridCellsListener = (observable, oldValue, newValue) -> {
         try {
            int nx = Integer.parseInt(g_nx.valueTextField.getText());
            int ny = Integer.parseInt(g_ny.valueTextField.getText());
            // Reads the nz label rather than a field, so the "=====" marker makes this parse fail.
            int nz = Integer.parseInt(g_nz.valueLabel.getText());
            g_nrgridcells.valueLabel.setText(Integer.toString(nx*ny*nz));
            g_nrgridcells.setInputOk(true);
         }  catch (Exception e) {
            g_nrgridcells.valueLabel.setText("=====");
            g_nrgridcells.setInputOk(false);
         }
      };
      g_nx.valueTextField.textProperty().addListener(nrGridCellsListener);
      g_ny.valueTextField.textProperty().addListener(nrGridCellsListener);
      // Listening on the label's text links layer updates to the cell count.
      g_nz.valueLabel.textProperty().addListener(nrGridCellsListener);
   }
   
   public Tab getTab() {
      return tab;
   }

}
