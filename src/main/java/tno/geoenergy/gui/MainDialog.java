package tno.geoenergy.gui;

import java.awt.Frame;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import tno.geoenergy.gui.gridview.RawGridViewControl;

/**
 * Main window of a Swing program. The program, the preferences and the last used directory are
 * static, so widgets reach them without a handle on the window.
 */
@SuppressWarnings("serial")
public class MainDialog extends JFrame {

	public static MainProgram mainprogram = null;
	public static Preferences prefs = Preferences.userNodeForPackage(MainDialog.class);
	public static String lastOutputDir = prefs.get("LAST_OUTPUT_DIR", ".");

	public MainDialog(String title) {
		super(title);
	}

	public static MainProgram getMainprogram() {
		return mainprogram;
	}

	/** The directory stored under LAST_OUTPUT_DIR, read anew on every call. */
	public static String getlastOutputDir() {
		lastOutputDir = prefs.get("LAST_OUTPUT_DIR", lastOutputDir);
		return lastOutputDir;
	}

	/** Shows a grid or voxet file in the grid viewer. */
	public void makeRawGridView(String filename, Frame f) {
		try {
			new RawGridViewControl(filename, null, null, null, null, true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(f, "cannot show\n" + filename + "\n" + e.getMessage(), "Read file error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Rebuilds the well fields after the number of wells changed. */
	public void refreshWells() {
	}

	/** Rebuilds the fracture fields after the number of fracture sets changed. */
	public void refreshFracs() {
	}
}
