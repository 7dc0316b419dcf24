package quamevan.gui;

import quamevan.AquiferProject;

import java.util.Vector;

import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.properties.WellStringProperty;
import tno.geoenergy.tableutil.TableFD;

@SuppressWarnings("serial")
public class InputProfile extends TableFD {

	/**
	 * These arrays are static, so every InputProfile shares the same headers. updateWellNames
	 * replaces all three arrays.
	 */
	public  static String[] colNames={"timestep","Well 0","Well 1"};// 0 is time tijdstap ; 1+2*number of wells
	public  static int[]    colTypes={DOUBLE,DOUBLE,DOUBLE,};
	public  static boolean[]  editable={true,true,true,};
	
	@Override
	public int[] getColTypes() {
		return colTypes;
	}

	@Override
	public String[] getColNames() {
		return colNames;
	}
	@Override
	public boolean[] getEditable() {
		// This is a table where you can enable/disable specific cells from beeing edited
		return editable;
	}
	
	@Override
	public Vector[] getCategories() {// here: not used
		return null;
	}

	public InputProfile(String fileName) 
	{
		// The header array is taken at construction, so updateWellNames must run first for the
		// table to show current well names.
		super(fileName,CSV,colNames);
	}

	public static void updateWells() {
		MainDialog.getMainprogram().updateProjectFromGUI();
		updateWellNames();
	}

	public static void updateWellNames() {
		// Get well names from properties
		String[] wellnames = ((WellStringProperty)((AquiferProject)MainDialog.getMainprogram().getProject()).getWellNames()).getValues(); 
		// Update header for the two cols for each well in table
		colNames=new String[2*wellnames.length+1];
		colTypes=new int[2*wellnames.length+1];
		editable=new boolean[2*wellnames.length+1];
		// Example for wells A and B gives 5 columns: timestep, A-volrate, A-temp, B-volrate,
		// B-temp. Odd i uses well i/2, even i uses well i/2-1.
		for (int i = 0;i< 2*wellnames.length+1;i++) {// first colname = time; than for each well the names, first volrate, second temp
			if (i == 0) colNames[i] = "timestep";
			else if (i % 2 != 0)  colNames[i] = wellnames[i / 2] + "-volrate";
	        else                  colNames[i] = wellnames[(i / 2)-1] + "-temp";
			colTypes[i]=DOUBLE;
			editable[i]=true;
		}
	}

	@Override
	public TableFD getTableFD(String filename) {
		// Pushes the GUI values to the project and rebuilds the headers before the constructor
		// reads colNames.
		updateWells();
		// Get well names from properties
		String[] wellnames = ((WellStringProperty)((AquiferProject)MainDialog.getMainprogram().getProject()).getWellNames()).getValues(); 
		return new InputProfile(filename);
	}

    public InputProfile() {
        setReadwritemode(CSV);// default csv
    }
}
