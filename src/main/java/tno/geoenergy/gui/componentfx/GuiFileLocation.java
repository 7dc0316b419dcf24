/*
 * Shows a file property as a name label, a filename label, a Browse button and a View button that
 * stays hidden until setShapefileFormat(true). getFileName runs a file chooser, optionally limited
 * by the filter from addExtensionFilter, and stores the path in fileName. It then updates the
 * project from the GUI and the GUI from the project. The View button hands fileName to the main
 * dialog's raw grid view and is disabled while fileName is empty or "none". Style classes mark the
 * filename label as missing or ok.
 */
package tno.geoenergy.gui.componentfx;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * To display information on a file's location.
 * */
public class GuiFileLocation extends GuiProperty {

    /**
     * Only one filter is kept: a later addExtensionFilter call replaces the earlier one, and null
     * means the chooser is unfiltered.
     */
    private FileChooser.ExtensionFilter extensionFilter;

    public Label nameLabel = new Label();
    public Label fileLabel = new Label();
    public Button fcButton = new Button();
    public Button viewButton = new Button();

    public GuiFileLocation(Property property) {
        super(property);
        MainDialogFX.register(property, this);
        nameLabel.setText(name);
        nameLabel.getStyleClass().add("input-text");
        fcButton.setText("Browse");
        fcButton.getStyleClass().add("input-button");
        fcButton.setOnAction(e -> getFileName());
        viewButton.setText("View");
        viewButton.getStyleClass().add("input-button");
        viewButton.setOnAction(e -> onView());
        viewButton.setVisible(false);
        fileLabel.setText(toDisplayString(fileName));
        fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");
    }


    @Override
    public void updateValuesFromProperty(Property p) {
        super.updateValuesFromProperty(p);
        fileLabel.setText(toDisplayString(fileName));
        nameLabel.setText(name);
        updateHightlighting();
        fileLabel.setTooltip(new Tooltip(fileLabel.getText()));
        // An empty or "none" fileName means there is nothing to view, so View is disabled.
        viewButton.setDisable(fileName.isEmpty() || fileName.equals("none"));
    }

    private void updateHightlighting() {
        // Clears all three classes before re-adding them to avoid duplicates. An empty display
        // string gets input-missing, and anything else gets input-ok.
        if(toDisplayString(fileName).isEmpty()){
            fileLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-ok");
            fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-missing");
        }
        else{
            fileLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-missing");
            fileLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");
        }
    }

    public void setShapefileFormat(boolean isShapefile) {
        viewButton.setVisible(isShapefile);
        // Visibility follows the shapefile flag, while the disabled state is recomputed from
        // fileName as in updateValuesFromProperty.
        viewButton.setDisable(fileName.isEmpty() || fileName.equals("none"));
    }

    public void getFileName() {

        // select a single file
        FileChooser fc;
        fc = new FileChooser();
        // The last used directory comes from preferences with "." as the default, and it is
        // applied only if it exists.
        File lastFileDir = (new File(MainDialogFX.prefs.get("LAST_FILE_DIR", ".")));
        if (lastFileDir.exists()) {
            fc.setInitialDirectory(lastFileDir);
        }
        fc.setTitle("Select File for " + name);
        if(extensionFilter != null) {
            fc.getExtensionFilters().add(extensionFilter);
        }

        // Returns null if the user cancels, which leaves every field unchanged.
        File file = fc.showOpenDialog(MainDialogFX.mainStage);

        if (file != null) {
            fileName = file.getPath();
            // Remembers the parent directory so that the next Browse opens beside this file.
            MainDialogFX.prefs.put("LAST_FILE_DIR", file.getParent());
            // check that the selected file exists
            try {
                // A chosen file that does not exist triggers an error alert and resets fileName to
                // "none". An exception during the check also resets it.
                if (!file.exists()) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("File not found");
                    alert.setContentText(fileName + " could not be opened");
                    alert.showAndWait();
                    fileName = "none";
                }
            } catch (Exception e) {
                fileName = "none";
            }
            fileLabel.setText(toDisplayString(fileName));
            // Updating the project from the GUI first pushes the new fileName into the property.
            // The GUI refresh then redraws from the project.
            MainDialogFX.getMainprogram().updateProjectFromGUI();
            MainDialogFX.getMainprogram().updateGUIFromProject();
        }
    }

    public void addExtensionFilter(String description, String[] extensions){
        extensionFilter = new FileChooser.ExtensionFilter(description, extensions);
    }

    @Override
    public void updateEnabled() {
        if (overridden) {
            nameLabel.setDisable(true);
            fcButton.setDisable(true);
            // When overridden, View still follows whether a file is set rather than being forced
            // off. When not overridden, it follows only enabled.
            viewButton.setDisable(fileName.isEmpty() || fileName.equals("none"));
            fileLabel.setDisable(true);
        } else {
            nameLabel.setDisable(!enabled);
            fcButton.setDisable(!enabled);
            viewButton.setDisable(!enabled);
            fileLabel.setDisable(!enabled);
        }
        updateHightlighting();
    }

    @Override
    public void updatePropertyFromGui() {
        fileName = fileLabel.getText();

    }

    @Override
    public boolean isEnabled() {
        return !nameLabel.isDisabled();
    }

    public void onView() {
        MainDialogFX md = MainDialogFX.getMainprogram().getDialog();
        // Passes the raw fileName, not the label's display string.
        md.makeRawGridView(fileName);
    }
}
