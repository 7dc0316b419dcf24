/*
 * Lays out each kind of GUI property as one bordered row. Every add2GridRowGuiProperty overload
 * except the TabPane one builds a fresh sub-pane with GridAdder.newPane, adds the property's
 * controls left to right in fixed-width columns, and places that sub-pane in the caller's grid at
 * the given column and row. The shared width constants keep the rows of different property types
 * aligned. The String option parameter is never read; it only selects a different overload.
 */
package tno.geoenergy.gui.panelutilfx;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import tno.geoenergy.gui.componentfx.GuiDate;
import tno.geoenergy.gui.componentfx.GuiDirectoryLocation;
import tno.geoenergy.gui.componentfx.GuiFileLocation;
import tno.geoenergy.gui.componentfx.GuiPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiPropertyField;
import tno.geoenergy.gui.componentfx.GuiPropertyFieldButtonRadio;
import tno.geoenergy.gui.componentfx.GuiPropertyLabel;
import tno.geoenergy.gui.componentfx.GuiPropertyTableFD;
import tno.geoenergy.gui.componentfx.GuiScenarioCombo;
import tno.geoenergy.gui.componentfx.GuiSpreadsheet;
import tno.geoenergy.gui.componentfx.GuiTextArea;
import tno.geoenergy.gui.componentfx.GuiWellPropertyCombo;
import tno.geoenergy.gui.componentfx.GuiWellPropertyField;
import tno.geoenergy.gui.componentfx.GuiWellSpreadsheet;
import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;

public class PanelsUtil
{
	/**
	 * The fixed control widths of each column-spanning row add up to this, e.g. 275 + 550 + 75 for
	 * a directory row; gaps and padding come on top.
	 */
	public static final double totalWidth = 900;

	/**
	 * Name column width in most rows; 275 + valueTextFieldWidth + unitsLabelWidth = 450, half of
	 * totalWidth, so the value columns of stacked rows line up.
	 */
	public static final double nameLabelWidth = 275;
	public static final double nameLabelRadioWidth = 270;  //name label next to a combination of a radiobox 
															//and a field
	
	public static final double useGridButtonWidth = 75;		
	public static final double valueTextFieldWidth = 100;
	public static final double unitsLabelWidth = 75;
	public static final double buttonWidth = 75;

	public static final double scenComboWidth = 200;
	public static final double scenButtonWidth = 120;

	/**
	 * Holds the sub-pane built by the latest call; each overload overwrites it before filling it,
	 * so it is only meaningful until the next call.
	 */
	static GridPane pane;

	public PanelsUtil()
	{

	}

	// ------------------------------------------------------------------------------------
	
	
   
	public static void add2GridRowLine(GridPane gridPane, String text, int column, int row)
	{
		Label label = new Label(text);
		gridPane.add(label, column, row);
	}



	/**
	 * Same as the three-argument version, but the label spans two columns of the caller's grid so
	 * it can head a full-width row.
	 */
	public static void add2GridRowLine( GridPane gridPane, String text, int column, int row, String option )
	{
		Label label = new Label(text);
		GridPane.setColumnSpan(label, 2);
		gridPane.add(label, column, row);
	}



	/**
	 * Controls take 275 + 100 + 75 = 450 pixels, plus two 5-pixel gaps and 5 pixels of left
	 * padding from newPane.
	 */
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiPropertyField prop, int column, int row) 
	{	
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,      0, 0, nameLabelWidth  );
		GridAdder.addAbs(pane, prop.valueTextField, 1, 0, valueTextFieldWidth );
		GridAdder.addAbs(pane, prop.unitsLabel,     2, 0, unitsLabelWidth );
		gridPane.add(pane, column, row);
	}
  
  	
  
   	public static void add2GridRowGuiProperty(GridPane gridPane, GuiSpreadsheet<Row> prop, int column, int row, int height) 
	{
		pane = GridAdder.newPane();
		// The preferred height is set before adding so the VBox gets the caller's height; the
		// single column takes 100 percent of the sub-pane width.
		prop.getVBox().setPrefHeight(height);
		GridAdder.addPerc(pane, prop.getVBox(), 0, 0, 100);
		gridPane.add(pane, column, row);
	}
   
   	
   	
   	/**
   	 * Fixes the spreadsheet at the 450-pixel half-row width and lets the sub-pane cover nrOfRows
   	 * rows of the caller's grid, leaving the other column free beside it.
   	 */
   	public static void add2GridRowGuiProperty(GridPane gridPane, GuiSpreadsheet<Row> prop, int column, int row, int height, int nrOfRows) 
	{
		pane = GridAdder.newPane();
		prop.getVBox().setPrefHeight(height);
		GridAdder.addAbs(pane, prop.getVBox(), 0, 0, 450);
		GridPane.setRowSpan(pane, nrOfRows);    		
		gridPane.add(pane, column, row);
	}
  	
  	
  
  	public static void add2GridRowGuiProperty(GridPane gridPane, GuiSpreadsheet<Row> prop, int column, int row, int height, String option) 
	{
		pane = GridAdder.newPane();
		prop.getVBox().setPrefHeight(height);
		GridAdder.addPerc(pane, prop.getVBox(), 0, 0, 100);
		// Spanning two columns lets the 100-percent spreadsheet fill the whole row instead of one
		// column.
		GridPane.setColumnSpan(pane, 2);		
		gridPane.add(pane, column, row);
	}
   	
   

	/**
	 * A 200-pixel combo and three 120-pixel buttons follow the name, 835 pixels of controls,
	 * without a column span.
	 */
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiScenarioCombo prop, int column, int row, String option) 
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,           0, 0, nameLabelWidth     );
		GridAdder.addAbs(pane, prop.scenComboBox,        1, 0, scenComboWidth       );
		GridAdder.addAbs(pane, prop.silentOverwriteButton,   2, 0, scenButtonWidth );
		GridAdder.addAbs(pane, prop.newScenButton,       3, 0, scenButtonWidth );
		GridAdder.addAbs(pane, prop.loadScenSettingsButton,  4, 0, scenButtonWidth );
		gridPane.add(pane, column, row);
	}
	

	
	
	
	// ------------------------------------------------------------------------------------

	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiWellPropertyField prop, int tabIndex, int column, int row) 
	{
		// tabIndex picks the same position from each per-tab collection, so the name, field and
		// units collections must hold one entry per tab in the same order.
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabelsVector.get(tabIndex),   0, 0, nameLabelWidth     );
		GridAdder.addAbs(pane, prop.valueTextFieldsVector.get(tabIndex), 1, 0, valueTextFieldWidth    );
		GridAdder.addAbs(pane, prop.unitsLabelsVector.get(tabIndex),     2, 0, unitsLabelWidth     );
		gridPane.add(pane, column, row);
	}
	
	
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiWellPropertyField prop, int tabIndex, int column, int row, String option) 
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabelsVector.get(tabIndex),      0, 0, nameLabelWidth     );
		// Without a units column the value field widens to 175, keeping the row at 275 + 175 = 450
		// pixels.
		GridAdder.addAbs(pane, prop.valueTextFieldsVector.get(tabIndex), 1, 0, 175    );
		gridPane.add(pane, column, row);
	}
	

	
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiWellSpreadsheet<Row> prop, int tabIndex, int column, int row, int height) 
	{
		pane = GridAdder.newPane();
		// Only the spreadsheet of the selected tab is sized and added.
		prop.spreadsheetVector.get(tabIndex).getVBox().setPrefHeight(height);
		GridAdder.addPerc(pane, prop.spreadsheetVector.get(tabIndex).getVBox(), 0, 0, 100);
		gridPane.add(pane, column, row);
	}
	

	
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiWellPropertyCombo prop, int tabIndex, int column, int row)  
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabelsVector.get(tabIndex),    0, 0, nameLabelWidth    );
		// A 175-pixel combo with no units column gives the same 450-pixel row as the two-column
		// well field.
		GridAdder.addAbs(pane, prop.comboBoxesVector.get(tabIndex),    1, 0, 175   );
		gridPane.add(pane, column, row);
	}
	

	
	
	// ------------------------------------------------------------------------------------
	

   	public static void add2GridRowGuiProperty(GridPane gridPane, GuiPropertyFieldButtonRadio prop, int column, int row) 
	{
		pane = GridAdder.newPane();
		// The name column narrows to 195 so that the seven controls sum to 195 + 75 + 100 + 75 +
		// 305 + 75 + 75 = 900, matching totalWidth for this spanning row.
		GridAdder.addAbs(pane, prop.nameLabel,        0, 0, 195 );
		GridAdder.addAbs(pane, prop.useGridButton,    1, 0, useGridButtonWidth    );
		
		GridAdder.addAbs(pane, prop.valueTextField,   2, 0, valueTextFieldWidth  );
		GridAdder.addAbs(pane, prop.unitsLabel,       3, 0, unitsLabelWidth      );
		
		GridAdder.addAbs(pane, prop.fileLabel,        4, 0, 305);
		GridAdder.addAbs(pane, prop.browseButton,     5, 0, buttonWidth           );
		GridAdder.addAbs(pane, prop.viewButton,       6, 0, buttonWidth           );  		
		     
		GridPane.setColumnSpan(pane, 2);
		gridPane.add(pane, column, row);
	}
	
	
		

	// ------------------------------------------------------------------------------------
	
	
	// a one line text indication after a combo, like extension, warnings etc
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiPropertyLabel prop, int column, int row) 
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,  0, 0, nameLabelWidth     );
		// A label takes the 100-pixel value slot, so this read-only row aligns with editable field
		// rows above and below.
		GridAdder.addAbs(pane, prop.valueLabel, 1, 0, valueTextFieldWidth    );
		GridAdder.addAbs(pane, prop.unitsLabel, 2, 0, unitsLabelWidth     );
		gridPane.add(pane, column, row);
	}
	
	

	
	// ------------------------------------------------------------------------------------

	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiPropertyField prop, int column, int row, String option) 
	{	
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,      0, 0, nameLabelWidth  );
		// The text field widens to 180, so this two-column row is 455 pixels, 5 more than the
		// three-column rows.
		GridAdder.addAbs(pane, prop.valueTextField, 1, 0, 180 );
		gridPane.add(pane, column, row);
	}
	
	
	
	// ------------------------------------------------------------------------------------
	
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiFileLocation prop, int column, int row, String option) 
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,     0, 0, nameLabelWidth    );
		// 275 + 475 + 75 + 75 = 900, the full spanned width.
		GridAdder.addAbs(pane, prop.fileLabel,     1, 0, 475 );
		GridAdder.addAbs(pane, prop.fcButton,      2, 0, buttonWidth     );
		GridAdder.addAbs(pane, prop.viewButton,    3, 0, buttonWidth     );
		GridPane.setColumnSpan(pane, 2);
		gridPane.add(pane, column, row);
	}
	
	
	// ------------------------------------------------------------------------------------
	
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiDirectoryLocation prop, int column, int row, String option) 
	{	
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,      0, 0, nameLabelWidth  );
		// 275 + 550 + 75 = 900 for the single chooser button.
		GridAdder.addAbs(pane, prop.directoryLabel, 1, 0, 550           );
		GridAdder.addAbs(pane, prop.dcButton,        2, 0, buttonWidth     );
		GridPane.setColumnSpan(pane, 2);
		gridPane.add(pane, column, row);
	}
	
	
	
	// ------------------------------------------------------------------------------------
	
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiTextArea prop, int column, int row, String option)
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel, 0, 0, nameLabelWidth     );
		// The text area takes 625 so that 275 + 625 = 900.
		GridAdder.addAbs(pane, prop.textArea,  1, 0, 625);
		GridPane.setColumnSpan(pane, 2);		
		gridPane.add(pane, column, row);
	}

	
	// ------------------------------------------------------------------------------------

	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiPropertyCombo prop, int column, int row) 
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,    0, 0, nameLabelWidth    );
		GridAdder.addAbs(pane, prop.comboBox,     1, 0, valueTextFieldWidth     );
		// An empty label fills the units slot so the row keeps its 275, 100 and 75 pixel columns
		// and the combo lines up with the value fields of other rows.
		GridAdder.addAbs(pane, new Label(""),     2, 0, unitsLabelWidth     );
		gridPane.add(pane, column, row);
	}
	
	
	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiPropertyCombo prop, int column, int row, String option) 
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,       0, 0, nameLabelWidth     );
		// The combo widens to 175, giving 275 + 175 = 450 like the three-column rows.
		GridAdder.addAbs(pane, prop.comboBox,
														 
														 1, 0, 175        );
		gridPane.add(pane, column, row);
	}
	


	// ------------------------------------------------------------------------------------

	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiDate prop, int column, int row) 
	{
		pane = GridAdder.newPane();
		GridAdder.addAbs(pane, prop.nameLabel,     0, 0, nameLabelWidth     );
		GridAdder.addAbs(pane, prop.datePicker,    1, 0, valueTextFieldWidth    );
		// An empty units placeholder, as in the combo row, keeps the date picker aligned with
		// value fields.
		GridAdder.addAbs(pane, new Label(""),      2, 0, unitsLabelWidth     );
		gridPane.add(pane, column, row);
	}
	
	
	
	// ------------------------------------------------------------------------------------

	
	public static void add2GridRowGuiProperty(GridPane gridPane, GuiPropertyTableFD prop, int column, int row, String option) 
	{	
		pane = GridAdder.newPane();
		// Buttons come before the file label here, unlike the file location row; widths still sum
		// to 275 + 75 + 75 + 475 = 900.
		GridAdder.addAbs(pane, prop.nameLabel,  0, 0, nameLabelWidth    );
		GridAdder.addAbs(pane, prop.viewButton, 1, 0, buttonWidth     );
		GridAdder.addAbs(pane, prop.fcButton,   2, 0, buttonWidth     );
		GridAdder.addAbs(pane, prop.fileLabel,  3, 0, 475   );
		GridPane.setColumnSpan(pane, 2);
		gridPane.add(pane, column, row);
	}



	// ------------------------------------------------------------------------------------

	
	public static void add2GridRowGuiProperty(GridPane gridPane, TabPane wellTabs, int column, int row)
	{
		// The tab pane goes straight into the caller's grid without a bordered sub-pane, spanning
		// both columns; the static pane field is left unchanged.
		GridPane.setColumnSpan(wellTabs, 2);
		gridPane.add(wellTabs, column, row);
	}
}
