package tno.geoenergy.gui;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.gridview.RawGridViewControl;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * Main window of a JavaFX program. The program, the preferences and the main stage are static, so
 * widgets reach them without a handle on the window.
 */
public abstract class MainDialogFX {
	private static final Logger logger = LoggerFactory.getLogger(MainDialogFX.class);

	public static Preferences prefs = Preferences.userNodeForPackage(MainDialogFX.class);
	public static Stage mainStage;
	protected static MainProgramFX mainprogram;
	/** The widget built last for each property; the widgets register themselves on construction. */
	private static final Map<Property, GuiProperty> guiProperties = new IdentityHashMap<>();

	protected MainDialogFX(Stage stage, MainProgramFX mp) {
		mainStage = stage;
		mainprogram = mp;
	}

	public static MainProgramFX getMainprogram() {
		return mainprogram;
	}

	/** Registers the widget that shows property p (replacing an earlier one). */
	public static void register(Property p, GuiProperty gp) {
		guiProperties.put(p, gp);
	}

	/** Forgets all widgets, before the tabs are built anew. */
	protected static void clearGuiProperties() {
		guiProperties.clear();
	}

	/** Copies the values of the registered widgets into the properties. */
	public void updateProjectFromGUI() {
		for (Property p : PropertyFactory.getALLPROPERTIES()) {
			GuiProperty gp = guiProperties.get(p);
			if (gp != null)
				PropertyFactory.setGuiProperty(p, gp);
		}
	}

	/** Shows the properties in the registered widgets. */
	public void updateGUIFromProject() {
		for (Property p : PropertyFactory.getALLPROPERTIES()) {
			GuiProperty gp = guiProperties.get(p);
			if (gp != null)
				gp.updateValuesFromProperty(p);
		}
	}

	/** The flow tab switched the alternative flow modelling (custom deck) on or off. */
	public abstract void setAlternativeFlowModeling(boolean alternative);

	/** The scenario chosen in the general pane: its folder and name, both null for none. */
	public abstract void setScenarioBaseFileWithoutExt(File scenarioDir, String scenarioName);

	public abstract void createNewScenarioFolder(String scenarioName);

	public abstract void loadProject(File file);

	/**
	 * Shows a modal alert owned by the main stage and returns the button pressed.
	 */
	public Optional<ButtonType> setAlert(String message, String header, Alert.AlertType type) {
		Alert alert = new Alert(type);
		alert.initOwner(mainStage);
		alert.setTitle(mainStage == null ? "" : mainStage.getTitle());
		alert.setHeaderText(header == null || header.isEmpty() ? null : header);
		alert.setContentText(message);
		alert.setResizable(true);
		return alert.showAndWait();
	}

	/**
	 * Shows a grid or voxet file in the Swing grid viewer. A name with "*" (an Eclipse property)
	 * skips the existence check.
	 */
	public void makeRawGridView(String filename) {
		if (filename == null || (!new File(filename).isFile() && !filename.contains("*"))) {
			setAlert("file does not exist\n" + filename, "Read file error", Alert.AlertType.ERROR);
			return;
		}
		SwingUtilities.invokeLater(() -> {
			try {
				new RawGridViewControl(filename, null, null, null, null, true);
			} catch (Exception e) {
				logger.error("Ex", e);
				JOptionPane.showMessageDialog(null, "cannot show\n" + filename + "\n" + e.getMessage(), "Read file error",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
