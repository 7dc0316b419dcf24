package tno.geoenergy.gui.component;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.properties.PropertyFactory;

/**
 * Adds or removes the last well: the GUI values go into the project first, then the number of
 * wells changes, the per-well properties are resized and the well fields rebuilt.
 */
public class GuiWellButton implements ActionListener {

	public JButton waddbutton = new JButton("Add well");
	public JButton wrembutton = new JButton("Remove well");
	Frame parent;

	public GuiWellButton(Frame parent) {
		this.parent = parent;
		waddbutton.addActionListener(this);
		wrembutton.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MainDialog.getMainprogram().updateProjectFromGUI();
		if (e.getSource() == waddbutton)
			PropertyFactory.setITYPEVECTOR(PropertyFactory.getITYPEVECTOR() + 1);
		if (e.getSource() == wrembutton)
			PropertyFactory.setITYPEVECTOR(PropertyFactory.getITYPEVECTOR() - 1);
		PropertyFactory.updateVector();
		MainDialog.getMainprogram().getDialog().refreshWells();
	}
}
