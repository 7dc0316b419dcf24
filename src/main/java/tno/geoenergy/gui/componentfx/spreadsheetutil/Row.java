package tno.geoenergy.gui.componentfx.spreadsheetutil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The Class Row. This is a an equivalent object for a row in the 
 * {@link javafx.scene.control.TableRow} as used in a {@link javafx.scene.control.TableView} of 
 * a spreadsheet.
 */

public class Row {

	
	/** 
	 * The title of the row.
	 */
	protected String title;

	/** The list of column properties which hold the content of each cell in the row.*/
	protected List<SimpleStringProperty> colProperties;

	//PARAMS TO CORRECTLY CREATE THE SPREADSHEET
	/**
	 * If no value is given for a column, 
	 * the value for this column will equal the default value according to the defaultValues list.
	 */
	protected List<String> defaultValues;
	/**
	 * The options that are shown in a combobox whenever the column requires a dropdown button.
	 */
	protected List<ObservableList<String>> comboOptionsList;
	/**
	 * The prescribed entry format for each field.
	 */
	protected List<Integer> formatsList;
	
	/**
	 * Boolean for each column indicating whether the field in the column should be included in the grid.*
	 */
	protected List<Boolean> isGridColumnList;
	
	/**
	 * One flag per column for whether it may be edited. Every column is editable when no array is
	 * given.
	 */
	protected List<Boolean> isEditableColumnList;
	
	/**
	 * Instantiates a new row with a title and columns.
	 *
	 * @param myTitle title of the row
	 * @param myColNames names of the column elements in the row
	 * @param myDefaultValues default values of the column elements in the row
	 */
	public Row(String myTitle, String[] myColNames, String[] myDefaultValues, String[][] myComboOptions, int[] myFormats){
		// With no flag arrays, no column is a grid column and every column is editable.
		this(myTitle, myColNames, myDefaultValues, myComboOptions, myFormats, null, null);
	}
	
	/**
	 * Instatiates a new row with a title and columns and indicator whether a column should be included in the GUI grids.
	 *
	 * @param myTitle title of the row
	 * @param myColNames names of the column elements in the row
	 * @param myDefaultValues default values of the column elements in the row
	 * @param myComboOptions combobox options for the column elements
	 */
	public Row(String myTitle, String[] myColNames, String[] myDefaultValues, String[][] myComboOptions, int[] myFormats, boolean[] isGridColumns, boolean[] isEditableColumns){
		// Every array is indexed by column position, so each must have at least myColNames.length
		// entries. Only isGridColumns and isEditableColumns may be null.
		this.title = myTitle;
		this.colProperties = new ArrayList<SimpleStringProperty>();
		this.defaultValues = new ArrayList<String>();
		this.comboOptionsList = new ArrayList<ObservableList<String>>();
		this.formatsList = new ArrayList<Integer>();
		this.isGridColumnList = new ArrayList<Boolean>();
		this.isEditableColumnList = new ArrayList<Boolean>();
		//for each column name specified, an element is instantiated and added to the arrays.
		for (int i = 0; i < myColNames.length; i++) {
			// Each property starts with the column name as its value until setValues overwrites
			// it.
			colProperties.add(new SimpleStringProperty(myColNames[i]));
			defaultValues.add(myDefaultValues[i]);
			// An empty options array becomes a null entry, which marks a column without a
			// combobox. A non-empty array is copied into a new observable list.
			if(myComboOptions[i].length==0){
				comboOptionsList.add(null);
			}else{
				comboOptionsList.add(FXCollections.observableArrayList(myComboOptions[i]));
			}
			formatsList.add(myFormats[i]);
			if(isGridColumns!=null){
				isGridColumnList.add(isGridColumns[i]);
			}
			else{
				isGridColumnList.add(false);
			}
			if(isEditableColumns!=null){
				isEditableColumnList.add(isEditableColumns[i]);
			}
			else{
				isEditableColumnList.add(true);
			}
		}
	}
	
	public Row defaultRow(){
		return null;
	}

	public Row newRow(List<String> values){
		return null;
	}
	
	//SETTER
	/**
	 * Sets the values.
	 *
	 * @param values the values that will be set in order of the column properties
	 */
	protected void setValues(List<String> values) {
		int i = 0;
		for (SimpleStringProperty prop : colProperties) {
			// Missing trailing values take the column default. For example, 2 values for 4 columns
			// fill columns 2 and 3 with defaults. Extra values are ignored.
			if(i>=values.size())
				prop.setValue(defaultValues.get(i));
			else
				prop.setValue(values.get(i));
			i++;
		}
	}
	
	//GETTERS
	/**
	 * Gets the names list.
	 *
	 * @return the names list
	 */
	public List<String> getNamesList(){
		// Returns the current property values. These equal the column names only until values are
		// set.
		List<String> names = new ArrayList<String>();
		for(SimpleStringProperty prop : colProperties){
			names.add(prop.getValue());
		}
		return names;	
	}
	/**
	 * Getter for the combobox options
	 * 
	 * @return the combobox options for each column of this row
	 * 
	 */
	public List<ObservableList<String>> getComboOptionsList() {
		// The internal list itself is returned, so changes to it affect this row.
		return comboOptionsList;
	}
	
	/**
	 * Getter for the formats that determine the way the cells is
	 * edited and to which strings is committed
	 * @return the formats of the cells of this row
	 */
	public List<Integer> getFormatsList() {
		return formatsList;
	}
	
	/**
	 * Getter for the lists indicating which fields should be included in the GUI columns
	 * @return list of booleans that are ordered to match the order 
	 * of the colProperties and which indicate whether the field should be included
	 */
	public List<Boolean> getIsGridColumnsList() {
		return isGridColumnList;
	}
	
	public List<Boolean> getIsEditableColumnsList() {
		return isEditableColumnList;
	}
	/**
	 * Gets a specific column property at the position as specified by the index.
	 *
	 * @param colInt the column index at which the value shall be found
	 * @return the column property
	 */
	public StringProperty getColProperty(int colInt) {
		return colProperties.get(colInt);
	}
	
	/**
	 * Sets the column property in the list at the specified th integer column.
	 *
	 * @param colInt the column
	 * @param value the string property value to be set
	 */
	public void setColProperty(int colInt, String value){
		// This replaces the property object rather than setting its value. Anything bound to a
		// property obtained earlier from getColProperty does not see the new value.
		colProperties.set(colInt, new SimpleStringProperty(value));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		for(SimpleStringProperty prop : colProperties)
			output.append(prop.getValue()).append(" ");
		return output.toString();
	}
}
