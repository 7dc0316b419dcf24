/*
 * Lets the user pick a scenario from a combo box. A scenario is a subdirectory of the output
 * directory whose name ends with scenDirExtension, and it is listed under that name without the
 * extension. fileName holds the chosen scenario name. updateComboOptions rebuilds the list from
 * disk and reselects that name, and onSelect passes the scenario folder to the main dialog. The
 * load-settings button is enabled only when the scenario folder holds fileName plus
 * settingsExtension. setSilentOverwriteProp must be called before updateValuesFromProperty or the
 * toggle handler, because both dereference that property.
 */
package tno.geoenergy.gui.componentfx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.gui.otherviewsfx.NewScenarioDialog;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.guicomponents.GuiProperty;

public class GuiScenarioCombo extends GuiProperty {

	/**
	 * Placeholder texts that are selected when nothing matches. They are never list entries, so
	 * onSelect treats them as no selection.
	 */
	public static final String NEWSCENTEXT = "--- add new scenario ---";
	public static final String SELECTSCENTEXT = "--- select scenario ---";

    /**
     * The initial "no"/"yes" entries are replaced by setSwitchoptions or by the first
     * updateComboOptions.
     */
    protected ObservableList<String> scenComboBoxData = FXCollections.observableArrayList("no", "yes");
	public ComboBox<String> scenComboBox = new ComboBox<String>(scenComboBoxData);

	public Label nameLabel = new Label("");
	public RadioButton silentOverwriteButton = new RadioButton();
	public Button newScenButton = new Button();
	public Button loadScenSettingsButton = new Button();

	protected Property outputDirProperty;
	protected String scenDirExtension;
	protected String settingsExtension;
	private Property silentOverwriteProp;
	
	public GuiScenarioCombo(final Property property, final Property outputDirProperty,
							GuiDirectoryLocation outputDirGuiItem, final String scenDirExtension, final String settingsExtension) {
		super(property);
		// Registers this component with the main dialog under its property.
		MainDialogFX.register(property, this);
		this.outputDirProperty = outputDirProperty;
		this.scenDirExtension = scenDirExtension;
		this.settingsExtension = settingsExtension;

		scenComboBox.getStyleClass().add("left-aligned");
		scenComboBox.setPrefWidth(Double.MAX_VALUE);
		scenComboBox.setOnAction(e -> onSelect());
		
		silentOverwriteButton.setText("silent overwrite");
		silentOverwriteButton.getStyleClass().add("input-button");
		silentOverwriteButton.setOnAction(e -> onToggleSilentOverwrite());

		newScenButton.setText("add new scenario");
		newScenButton.getStyleClass().add("input-button");
		newScenButton.setOnAction(e -> onNewScenario());

		loadScenSettingsButton.setText("load run settings");
		loadScenSettingsButton.getStyleClass().add("input-button");
		loadScenSettingsButton.setOnAction(e -> onLoadScenarioSettings());

		/* Control buttons and texts when the output directory location is changed */
		outputDirGuiItem.directoryLabel.textProperty().addListener(
				new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
						// A pick of a scenario folder itself is split up. For example, newValue
						// "/data/caseA" plus scenDirExtension sets the output directory to "/data"
						// and fileName to "caseA". The setText call fires this listener again with
						// "/data".
						if (newValue.endsWith(scenDirExtension)) {
							((StringProperty) outputDirProperty).setInput(new File(newValue).getParent());
							outputDirGuiItem.directoryLabel.setText(new File(newValue).getParent());
							fileName = new File(newValue).getName().substring(0,
									new File(newValue).getName().length() - scenDirExtension.length());
						}
						// Every directory change rebuilds the scenario list.
						updateComboOptions();
					}
				}
		);
	}

	public void setSilentOverwriteProp(Property silentOverwriteProp) {
		this.silentOverwriteProp = silentOverwriteProp;
	}

	public void setSwitchoptions(String[] options) {
		scenComboBoxData.clear();
		Collections.addAll(scenComboBoxData, options);
	}

	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);

		// The box is ticked only when the stored default value is exactly 1.0.
		silentOverwriteButton.setSelected(silentOverwriteProp.getDefaultValue() == 1.0);
		updateComboOptions();
		nameLabel.setText(name);
		
		updateEnablingLoadSettingsButton();
	}

	public void updateEnablingLoadSettingsButton() {
		// The settings file is expected at <output
		// dir>/<fileName><scenDirExtension>/<fileName><settingsExtension>.
		File outputDir = new File(outputDirProperty.getInput().toString(),
				fileName + scenDirExtension);
		loadScenSettingsButton.setDisable(!new File(outputDir, fileName + settingsExtension).exists());
	}

	public void updateComboOptions() {
		// Clearing and refilling the list can fire onSelect, which overwrites fileName. Restoring
		// it afterwards keeps the earlier choice.
		String prevFileName = fileName;
		// listFiles returns null when the path is not a readable directory. The list then stays
		// empty.
		final File[] fileList = (new File(outputDirProperty.getInput().toString())).listFiles();
		List<String> options = new ArrayList<String>();

		if (fileList != null) {
			for (final File file : fileList) {
				// Any directory whose name ends with the extension counts, and that trailing
				// extension is removed from the shown name.
				if (file.isDirectory() && file.getName().endsWith(scenDirExtension)) {
					options.add(file.getName().substring(0, file.getName().length() - scenDirExtension.length()));
				}
			}
		}

		Collections.sort(options);

		scenComboBoxData.remove(0, scenComboBoxData.size());
		scenComboBoxData.addAll(options);

		fileName = prevFileName;
		// Three outcomes: the previous name still exists and is shown in black; no scenarios exist
		// and the add prompt is shown in red; otherwise the select prompt is shown in red.
		if (scenComboBoxData.contains(fileName)) {
			scenComboBox.getSelectionModel().select(fileName);
			scenComboBox.getStyleClass().removeAll("red-text");
			scenComboBox.getStyleClass().addAll("black-text");
		} else if (scenComboBoxData.size() == 0) {
			scenComboBox.getSelectionModel().select(NEWSCENTEXT);
			scenComboBox.getStyleClass().removeAll("black-text");
			scenComboBox.getStyleClass().addAll("red-text");
		} else {
			scenComboBox.getSelectionModel().select(SELECTSCENTEXT);
			scenComboBox.getStyleClass().removeAll("black-text");
			scenComboBox.getStyleClass().addAll("red-text");
		}
	}

	/**
	 * User has clicked the Silent Overwrite button
	 */
	public void onToggleSilentOverwrite() {
        Optional<ButtonType> buttonType;
		// Only switching on asks for confirmation, and a refusal unticks the box. Switching off
		// stores 0.0 at once.
		if (silentOverwriteButton.isSelected()) {
			buttonType = MainDialogFX.getMainprogram().getDialog()
					.setAlert("When overwriting previous calculation results (static and dynamic) will be lost!", "", Alert.AlertType.CONFIRMATION);
			if ((buttonType.get() == ButtonType.OK)) {
				silentOverwriteProp.setDefaultValue(1.0);
			}
			else {
				silentOverwriteButton.setSelected(false);
			}
		}
		else {
			silentOverwriteProp.setDefaultValue(0.0);
		}
	}

	/**
	 * User has clicked the New Scenario button
	 */
	public void onNewScenario() {

		Optional<String> newScenName = (new NewScenarioDialog(
				new File(outputDirProperty.getInput().toString()), scenDirExtension)).getScenName();
		if (newScenName.isPresent()) {
			MainDialogFX.getMainprogram().getDialog()
					.createNewScenarioFolder(newScenName.get());
			// The new name is appended without re-sorting. Selecting it triggers onSelect, which
			// passes the new folder to the main dialog.
			scenComboBoxData.add(newScenName.get());
			scenComboBox.getSelectionModel().select(newScenName.get());
		}
	}

	/**
	 * User has clicked the Load Scenario Settings button
	 */
	public void onLoadScenarioSettings() {

        Optional<ButtonType> buttonType = MainDialogFX.getMainprogram().getDialog()
				.setAlert("Any unsaved changes will be lost. Continue?", "", Alert.AlertType.CONFIRMATION);
        // Loads only after OK, from the settings file inside the current scenario folder.
        if ((buttonType.get() == ButtonType.OK)) {
			File outputDir = new File(outputDirProperty.getInput().toString(),
					fileName + scenDirExtension);
			MainDialogFX.getMainprogram().getDialog()
					.loadProject(new File(outputDir, fileName + settingsExtension));
		}
	}

	/**
	 * User has selected a scenario in the combo box; the scenario output location
	 * is passed on to the main dialog.
	 */
	public void onSelect() {
		// With no scenario selected, value and fileName are cleared and the main dialog gets nulls.
		if (!scenComboBoxData.contains(scenComboBox.getSelectionModel().getSelectedItem())) {
			value = "";
			fileName = "";
			
			// Nulls tell the main dialog that no scenario is chosen.
			MainDialogFX.getMainprogram().getDialog().setScenarioBaseFileWithoutExt(null, null);
		}
		else {
			value = scenComboBox.getSelectionModel().getSelectedItem();
			fileName = scenComboBox.getSelectionModel().getSelectedItem();

			File outputDir = new File(outputDirProperty.getInput().toString(),
					fileName + scenDirExtension);

			MainDialogFX.getMainprogram().getDialog().setScenarioBaseFileWithoutExt(outputDir, fileName);

			// fileName equals the selected item, which the outer check found in the list, so this
			// recolours the combo black.
			if (scenComboBoxData.contains(fileName)) {
				scenComboBox.getStyleClass().removeAll("red-text");
				scenComboBox.getStyleClass().addAll("black-text");
			}
		}

		// Runs in both branches. With an empty fileName it looks for <output
		// dir>/<scenDirExtension>/<settingsExtension>.
		updateEnablingLoadSettingsButton();
	}
}
