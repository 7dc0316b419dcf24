package tno.geoenergy.gui.component;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Listens to fracture-related buttons in the GUI, handles respective actions
 */

public class GuiFracButton implements ActionListener {
	//buttons
	public JButton waddbutton = new JButton("Add fracture set"); //adds a set of fractures
	public JButton wrembutton = new JButton("Remove fracture set"); //removes a set of fractures
	public JButton updatebutton = new JButton("Update"); //updates the project instance based on all values entered in the GUI
	/**
	 * Labelled "Yes". Its click pushes the GUI values to the project twice, then refreshes the
	 * fracture panel.
	 */
	public JButton copybutton = new JButton("Yes");
	Frame parent;

// Constructor: adds action listeners	
	public GuiFracButton(Frame parent) {
		this.parent = parent;
		waddbutton.addActionListener(this);
		wrembutton.addActionListener(this);
		updatebutton.addActionListener(this);
		copybutton.addActionListener(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Each source is tested on its own. Whichever button fired, the fracture panel is
		// refreshed at the end.
		if (e.getSource() == waddbutton) { // If clicked on "add fracture set" button
			// First, update GUI to program
			MainDialog.getMainprogram().updateProjectFromGUI();
			// Then update after adding fracture set
			PropertyFactory.setITYPEFRAC(PropertyFactory.getITYPEFRAC()+1);			
			// This runs after the GUI values were pushed to the project and after the count
			// changed, so edits typed before the click are taken in first.
			PropertyFactory.updateFrac();}

		if (e.getSource() == wrembutton) {// If clicked on "remove fracture set" button,
			// reduce nr of fracture sets by one
			MainDialog.getMainprogram().updateProjectFromGUI();
			// Same order as adding: push the GUI values first, then change the set count.
			PropertyFactory.setITYPEFRAC(PropertyFactory.getITYPEFRAC()-1);
			
			PropertyFactory.updateFrac();}
		
		if (e.getSource() == updatebutton) {
			// update GUI values to program
			MainDialog.getMainprogram().updateProjectFromGUI();}
		
		if (e.getSource() == copybutton) {
			// update GUI values to program, twice
			MainDialog.getMainprogram().updateProjectFromGUI();
			MainDialog.getMainprogram().updateProjectFromGUI();}
		
		// Refresh the fracture part of the GUI
		MainDialog.getMainprogram().getDialog().refreshFracs();
	}
}
