/*
 * Lets a numeric property be entered either as one scalar in the text field or as a 2D grid or 3D
 * voxet file, switched by a radio button that flips the inherited useGrid flag. The fields
 * useGrid, fileName, coupled, enabled and overridden come from the base class. updateUseGrid is
 * the central routine: it works out from useGrid and fileName which controls are disabled, then
 * refreshes the missing-file highlighting. Browse goes through getInput, which opens a file
 * chooser or, when there is a coupled component and options, builds fileName from the coupled file
 * name plus a "*" suffix.
 */
package tno.geoenergy.gui.componentfx;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * The GuiPropertyFieldButtonRadio allows to edit a numerical property either as
 * a single value or as a grid file.
 */
public class GuiPropertyFieldButtonRadio extends GuiPropertyField {
	private static final Logger logger = LoggerFactory.getLogger(GuiPropertyFieldButtonRadio.class);
	/**
	 * A value of -1 means no override. A value of 2 forces grid behaviour whatever
	 * PropertyFactory.getITYPEGEOM() returns: the "use grid" label, the 2D file filters, and the
	 * "*TOPGRID" suffix in getInput.
	 */
	private int geometry_override = -1;

	/**
	 * Stays empty until filled from outside, so getInput falls back to the file chooser.
	 * getSelector needs at least one entry because options[0] is its preselected choice.
	 */
	String[] options = new String[] {};

	public Button viewButton = new Button();

	public Button browseButton = new Button();

	public RadioButton useGridButton = new RadioButton();

	public Label fileLabel = new Label();

	public GuiPropertyFieldButtonRadio(Property property) {
		this(property, 1);
	}

	public GuiPropertyFieldButtonRadio(Property property, int format) {
		super(property, format);

		nameLabel.setText(name);

		useGridButton.setOnAction(e -> onUseGrid());

		browseButton.setText("Browse");
		browseButton.getStyleClass().add("input-button");
		browseButton.setOnAction(e -> getInput());

		viewButton.setText("View");
		viewButton.getStyleClass().add("input-button");
		viewButton.setOnAction(e -> onView());

		fileLabel.setText(toDisplayString(fileName));
		fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");

		// Run last, so the initial enabled states already follow the property's useGrid flag.
		updateUseGrid();
	}

	public GuiPropertyFieldButtonRadio(Property property, int format, GuiProperty cgp) {
		this(property, format);
		// cgp must be a GuiPropertyButtonRadio, otherwise the cast throws ClassCastException.
		coupled = (GuiPropertyButtonRadio) cgp;
	}

	public GuiPropertyFieldButtonRadio(Property property, int format, GuiProperty cgp, int geom) {
		this(property, format, cgp);
		geometry_override = geom;
	}

	/**
	 * Enables or disables editing of numerical values.
	 *
	 * @param enabled 'true' when inputs should be enabled;
	 */
	public void setItemsEnabled(Boolean enabled) {
		nameLabel.setDisable(!enabled);
		valueTextField.setDisable(!enabled);
		unitsLabel.setDisable(!enabled);
		browseButton.setDisable(!enabled);
		fileLabel.setDisable(!enabled);
		if (enabled) {
			viewButton.setDisable(fileName.equals("none"));
		} else {
			viewButton.setDisable(true);
		}
		if (enabled) {
			// Re-applies the useGrid rules that the lines above just cleared. For example, with
			// useGrid true the value text field is disabled again.
			updateUseGrid();
		}

		// If the geometry is neither 2 nor 3, the button text is left unchanged.
		if (PropertyFactory.getITYPEGEOM() == 2 || geometry_override == 2) {
			useGridButton.setText("use grid");
		} else if (PropertyFactory.getITYPEGEOM() == 3)
			useGridButton.setText("use voxet");

		useGridButton.setDisable(!enabled);
		updateHighlighting();
	}

	/**
	 * Updates the control enabled state, given the current state of resulting
	 * enabled and gui enabled toggles.
	 */
	@Override
	public void updateEnabled() {
		// An override disables every control, whatever the enabled flag says.
		if (overridden) {
			setItemsEnabled(false);
		} else {
			setItemsEnabled(enabled);
		}
	}

	@Override
	public void setVisible(Boolean b) {
		super.setVisible(b);
		browseButton.setVisible(b);
		useGridButton.setVisible(b);
		viewButton.setVisible(b);
		fileLabel.setVisible(b);
		updateHighlighting();
	}

	private void updateHighlighting() {
		// Marks the label as missing only in grid mode when the displayed file name is empty. In
		// scalar mode a missing file is never flagged.
		if (useGrid && toDisplayString(fileName).equals("")) {
			fileLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-ok");
			fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-missing");
		} else {
			fileLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-missing");
			fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");
		}
	}

	@Override
	public void updateUseGrid() {
		// Everything is re-enabled first so that the useGrid rules below fully decide the state.
		// The enabled flag is not consulted here.
		valueTextField.setDisable(false);
		useGridButton.setDisable(false);
		browseButton.setDisable(false);
		fileLabel.setDisable(false);

		if (PropertyFactory.getITYPEGEOM() == 2 || geometry_override == 2) {
			useGridButton.setText("use grid");
		} else if (PropertyFactory.getITYPEGEOM() == 3)
			useGridButton.setText("use voxet");

		valueTextField.setDisable(useGrid);
		useGridButton.setSelected(useGrid);
		// Examples: with useGrid true and fileName "none", View is disabled. With useGrid false,
		// View is disabled whatever the file.
		viewButton.setDisable(fileName.equals("none") || (!useGrid));
		browseButton.setDisable(!useGrid);
		fileLabel.setDisable(!useGrid);

		updateHighlighting();

		fileLabel.setTooltip(new Tooltip(fileLabel.getText()));
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
		try {
			useGridButton.setSelected(Boolean.valueOf(useGrid));
			fileLabel.setText(toDisplayString(fileName));

			updateHighlighting();

			fileLabel.setTooltip(new Tooltip(fileLabel.getText()));

			// A disabled name label is taken to mean the whole row is disabled, so every control
			// is disabled whatever useGrid is.
			if (nameLabel.isDisabled()) {
				useGridButton.setDisable(true);
				valueTextField.setDisable(true);
				unitsLabel.setDisable(true);
				fileLabel.setDisable(true);
				browseButton.setDisable(true);
				viewButton.setDisable(true);
			} else {
				valueTextField.setDisable(useGrid);
				fileLabel.setDisable(!useGrid);
				browseButton.setDisable(!useGrid);
				viewButton.setDisable(fileName.equals("none") || (!useGrid));
			}
		} catch (Exception e) {
			// Any exception skips the remaining updates and is only logged at debug level.
			logger.debug("no file for " + name);
		}
		// An enabled text field means the row is active in scalar mode, so the states are
		// recomputed through updateUseGrid.
		if (valueTextField.isDisabled() == false)
			updateUseGrid();
	}

	/**
	 * User has clicked the use grid/ use scalar button.
	 */
	public void onUseGrid() {
		useGrid = !useGrid;
		fileLabel.setText(toDisplayString(fileName));
		updateUseGrid();
	}

	/**
	 * Get an input via the button or combo selection
	 */
	public void getInput() {
		if (coupled == null || options.length <= 0) {
			getFileName();
		} else {
			if (geometry_override == 2) {
				// No dialog is shown. For example, a coupled fileName "model" gives
				// "model*TOPGRID".
				fileName = coupled.fileName + "*TOPGRID";
			} else {
				String res = getSelector();
				// getSelector returns "*name" or "none". "none" is stored as is so that it is
				// never appended to the coupled file name.
				if (!Objects.equals(res, "none"))
					fileName = coupled.fileName + res;
				else
					fileName = res;
			}
		}
		updateUseGrid();
	}

	/**
	 * User has clicked the input button.
	 */
	public void getFileName() {

		FileChooser fc = new FileChooser();

		// Starts in the directory remembered in preferences, falling back to "."; a directory that
		// no longer exists is ignored.
		File lastPropertyFileDir = new File(MainDialogFX.prefs.get("LAST_PROPERTYFILE_DIR", "."));
		if (lastPropertyFileDir.exists()) {
			fc.setInitialDirectory(lastPropertyFileDir);
		}
		fc.setTitle("Select File for " + name);

		ExtensionFilter filter2d = new ExtensionFilter("2D grids (*.asc, *.zmap, *.nc)", "*.asc", "*.zmap", "*.nc");
		ExtensionFilter filter3d = new ExtensionFilter("3D voxets (*.vo)", "*.vo");
		// Exactly one filter is added for geometry 2 or 3, and none otherwise.
		if (PropertyFactory.getITYPEGEOM() == 2 || geometry_override == 2) {
			fc.getExtensionFilters().add(filter2d);
		} else if (PropertyFactory.getITYPEGEOM() == 3)
			fc.getExtensionFilters().add(filter3d);

		File file = fc.showOpenDialog(MainDialogFX.mainStage);
		// Cancelling returns null and leaves the file name and project untouched.
		if (file != null) {
			fileName = file.getPath();
			MainDialogFX.prefs.put("LAST_PROPERTYFILE_DIR", file.getParent());
			try {
				if (file.exists() == false) {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("File not found");
					alert.setContentText(fileName + " could not be opened");

					alert.showAndWait();
					fileName = "none";
				}
			} catch (Exception e) {
				fileName = "none";
			}

			fileLabel.setText(toDisplayString(fileName));
			updateUseGrid();
			// Pushes the GUI into the project, then refreshes the GUI from the project so that the
			// other components see the new file.
			MainDialogFX.getMainprogram().updateProjectFromGUI();
			MainDialogFX.getMainprogram().updateGUIFromProject();
		}
	}

	/**
	 * User has clicked the selection dropdown.
	 */
	public String getSelector() {
		ChoiceDialog<String> dialog = new ChoiceDialog<String>(options[0], options);
		dialog.initOwner(MainDialogFX.mainStage);
		dialog.setTitle("Select Eclipse property");
		dialog.setContentText("Available properties:");

		Optional<String> result = dialog.showAndWait();
		String s = result.get();
		// An empty choice maps to "none". Otherwise the "*" prefix is the separator that getInput
		// relies on.
		if (s.length() > 0) {
			return "*" + s;
		} else {
			return "none";
		}
	}

	/**
	 * The user pressed the view button
	 */
	public void onView() {
		MainDialogFX md = MainDialogFX.getMainprogram().getDialog();
		md.makeRawGridView(fileName);
	}
}
