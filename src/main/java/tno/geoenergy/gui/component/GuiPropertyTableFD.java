/*
 * Lets the user choose a table file for a property and view it. The chosen path is kept in
 * fileName, which updatePropertyFromGui copies into value. A new choice is written through the
 * main program into the project and back into the GUI, which refreshes the caption and the view
 * button. Viewing asks the given TableFD for a reader of the file and shows it in a table dialog.
 */
package tno.geoenergy.gui.component;

import java.awt.Frame;
import java.awt.Label;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialog;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.guicomponents.GuiProperty;
import tno.geoenergy.tableutil.TableDlg;
import tno.geoenergy.tableutil.TableFD;

/**
 * A table file property (a string property holding the file name): the tablefd button chooses the
 * file, "view" opens it in a table dialog of the given TableFD type.
 */
public class GuiPropertyTableFD extends GuiProperty {
	private static final Logger logger = LoggerFactory.getLogger(GuiPropertyTableFD.class);

	public Label pname = new Label("");
	public JButton show = new JButton("view");
	public JButton tablefd = new JButton("choose file");
	private final TableFD tableFDclass;
	private final Frame parent;

	public GuiPropertyTableFD(Frame parent, TableFD tableFDclass) {
		this.parent = parent;
		this.tableFDclass = tableFDclass;
		tablefd.addActionListener(e -> getFileName());
		show.addActionListener(e -> onView());
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		pname.setText(name);
		// A null or "none" name shows "choose file", otherwise only the file's own name; the
		// tooltip keeps the full path.
		tablefd.setText(fileName == null || fileName.equals("none") ? "choose file" : new File(fileName).getName());
		tablefd.setToolTipText(fileName);
		updateEnabled();
	}

	@Override
	public void updatePropertyFromGui() {
		// The property's value is the file name itself.
		value = fileName;
	}

	/** Chooses the table file; "none" when it does not exist. */
	public void getFileName() {
		// Starts in the last table directory, or in the last output directory when none was
		// stored.
		JFileChooser fc = new JFileChooser(MainDialog.prefs.get("LAST_TABLE_DIR", MainDialog.getlastOutputDir()));
		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			fileName = fc.getSelectedFile().getPath();
			MainDialog.prefs.put("LAST_TABLE_DIR", fc.getSelectedFile().getParent());
			// A typed name of a missing file is reported and stored as "none".
			if (!fc.getSelectedFile().exists()) {
				JOptionPane.showMessageDialog(parent, "file does not exist\n" + fileName);
				fileName = "none";
			}
			// The project is updated first so the new name reaches the property, then the GUI is
			// refreshed from it; cancelling the chooser skips both.
			MainDialog.getMainprogram().updateProjectFromGUI();
			MainDialog.getMainprogram().updateGUIFromProject();
		}
	}

	/** Opens the table file in a table dialog. */
	public void onView() {
		// The GUI is copied into the project before the check; a null name or a missing file shows
		// an error and opens nothing.
		MainDialog.getMainprogram().updateProjectFromGUI();
		if (fileName == null || !new File(fileName).exists()) {
			JOptionPane.showMessageDialog(parent, "file does not exist\n" + fileName, "Read file error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			TableFD fd = tableFDclass.getTableFD(fileName);
			TableDlg dlg = new TableDlg(parent, fd, fileName, true);
			dlg.connectdata(fd);
			dlg.showDialog();
		} catch (Exception e) {
			// Read or display errors are only logged; the user sees no message.
			logger.error("Ex", e);
		}
	}

	@Override
	public void updateEnabled() {
		boolean b = enabled && !overridden;
		pname.setEnabled(b);
		tablefd.setEnabled(b);
		// View is enabled only when a file name other than "none" is set.
		show.setEnabled(b && fileName != null && !fileName.equals("none"));
	}

	@Override
	public boolean isEnabled() {
		return enabled && !overridden;
	}

	@Override
	public void setVisible(Boolean b) {
		pname.setVisible(b);
		show.setVisible(b);
		tablefd.setVisible(b);
	}
}
