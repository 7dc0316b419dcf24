package tno.geoenergy.gui.componentfx;

import java.awt.Frame;
import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.tableutil.TableDlg;
import tno.geoenergy.tableutil.TableFD;

/**
 * The GuiPropertyTableFD allows to edit a filedependent table property
 */
public class GuiPropertyTableFD extends GuiPropertyField {
	private static final Logger logger = LoggerFactory.getLogger(GuiPropertyTableFD.class);

	protected static int ALLGEOM = -1;

	/**
	 * File chooser dialog
	 */
	protected FileChooser fc;

	public Button fcButton = new Button();

	public Button viewButton = new Button();

	public Label fileLabel = new Label();

	private TableFD tableFDclass = null;

	private Frame dialogOwner = null;

	public GuiPropertyTableFD(Property property, TableFD tableFDclass) {
		super(property, 5);
		this.tableFDclass = tableFDclass;
		nameLabel.setText(name);
		nameLabel.getStyleClass().add("input-text");

		fcButton.setText("choose file");
		fcButton.getStyleClass().add("input-button");
		fcButton.setOnAction(e -> getFileName());

		viewButton.setText("view");
		viewButton.setMaxWidth(Double.MAX_VALUE);
		viewButton.setOnAction(e -> onView());

		fileLabel.setText(toDisplayString(fileName));
		fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		// The raw fileName is shown here, and updatePropertyFromGui reads this text back into both
		// value and fileName.
		fileLabel.setText(fileName);
		nameLabel.setText(name);
		unitsLabel.setText(units);
		viewButton.setDisable(fileName.equals("none"));
		updateHightlighting();
		fileLabel.setTooltip(new Tooltip(fileLabel.getText()));
	}

	private void updateHightlighting() {
		// An item whose choose button is disabled is never marked as missing. setItemsEnabled
		// updates fcButton before calling this method.
		if (!fcButton.isDisabled() && toDisplayString(fileName).equals("")) {
			fileLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-ok");
			fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-missing");
		} else {
			fileLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-missing");
			fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");
		}
	}

	/**
	 * User has clicked the choose file button.
	 */
	public void getFileName() {

		fc = new FileChooser();

		File lastTableDir = new File(MainDialogFX.prefs.get("LAST_TABLE_DIR", "."));
		if (lastTableDir.exists()) {
			fc.setInitialDirectory(lastTableDir);
		}

		fc.setTitle("Select File for " + name);

		File file = fc.showOpenDialog(MainDialogFX.mainStage);
		// On cancel fileName is kept, but the label refresh and project sync below still run.
		if (file != null) {
			fileName = file.getPath();

			// Saved before the existence check, so a missing file still updates the remembered
			// directory.
			MainDialogFX.prefs.put("LAST_TABLE_DIR", file.getParent());

			try {
				if (file.exists() == false) {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("File not found");
					alert.setContentText(fileName + " could not be opened");

					alert.showAndWait();
					// "none" marks that no file is set, and it disables the View button.
					fileName = "none";
				}
			} catch (Exception e) {
				fileName = "none";
			}

		}
		fileLabel.setText(toDisplayString(fileName));

		MainDialogFX.getMainprogram().updateProjectFromGUI();
		MainDialogFX.getMainprogram().updateGUIFromProject();
	}

	/**
	 * The user pressed the view button
	 */
	public void onView() {
		// The project is updated first so the viewer sees the current settings.
		MainDialogFX.getMainprogram().updateProjectFromGUI();
		makeTableView(fileName);
	}

	/**
	 * The user pressed the view button, so a table viewer should be created.
	 */
	private void makeTableView(String filename) {
		try {
			File file = new File(filename);
			// Only an existing file opens the table dialog; otherwise an error alert is shown.
			if (file.exists()) {
				MainDialogFX.getMainprogram().updateProjectFromGUI();
				TableFD fd = tableFDclass.getTableFD(filename);
				// The table dialog gets a reused AWT Frame as its owner, not the JavaFX main stage.
				if (dialogOwner == null) {
					dialogOwner = new Frame();
				}
				TableDlg tabledialog = new TableDlg(dialogOwner, fd, filename, true);
				tabledialog.connectdata(fd);
				tabledialog.showDialog();
			} else {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("File not found");
				alert.setContentText(filename + " could not be opened");

				alert.showAndWait();
			}
		} catch (Exception e) {
			// Any failure while building the viewer is only logged.
			logger.error("Ex", e);
		}
	}

	/**
	 * Enables or disables editing of numerical values.
	 *
	 * @param enabled 'true' when inputs should be enabled;
	 */
	public void setItemsEnabled(Boolean enabled) {
		nameLabel.setDisable(!enabled);
		fcButton.setDisable(!enabled);
		fileLabel.setDisable(!enabled);
		if (enabled) {
			viewButton.setDisable(fileName.equals("none"));
		} else {
			viewButton.setDisable(!enabled);
		}
		updateHightlighting();
	}

	/**
	 * Updates the control enabled state, given the current state of resulting
	 * enabled and gui enabled toggles.
	 */
	@Override
	public void updateEnabled() {
		if (overridden) {
			setItemsEnabled(false);
		} else {
			setItemsEnabled(enabled);
		}
	}

	/** Update the value and file name from this component to the property. */
	@Override
	public void updatePropertyFromGui() {
		value = fileLabel.getText();
		fileName = fileLabel.getText();
	}

	/**
	 * Returns the enabled field of the item.
	 * 
	 * @return true when the name label is enabled.
	 */
	@Override
	public boolean isEnabled() {
		return !nameLabel.isDisabled();
	}
}
