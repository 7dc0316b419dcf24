/*
 * Shows a directory property as a label with a Browse button. getDirectoryName opens a directory
 * chooser at the remembered preference directory and stores the chosen path in fileName. It then
 * has the main program update the project from the GUI and refresh the GUI from the project.
 * updateValuesFromProperty and updateHightlighting style the label as missing or ok from the
 * display string of fileName. updatePropertyFromGui copies the label text back into fileName.
 */
package tno.geoenergy.gui.componentfx;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.stage.DirectoryChooser;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/** To display information on a directory's location.
 *
 */
public class GuiDirectoryLocation extends GuiProperty {

	protected static int ALLGEOM=-1;
    private DirectoryChooser dc;

    public Label nameLabel = new Label();
    public Label directoryLabel = new Label();
    public Button dcButton = new Button();
	
	public GuiDirectoryLocation(Property property){
	    super(property);
	    MainDialogFX.register(property, this);
		nameLabel.setText(name);
		dcButton.setText("Browse");
        dcButton.getStyleClass().add("input-button");
        dcButton.setOnAction(e -> getDirectoryName());
        directoryLabel.setText(toDisplayString(fileName));
        directoryLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");
	}

	// no-op by default
    public void linkScenarioCombo( GuiScenarioCombo guiScenarioCombo ){

    }
	
	@Override
	public void updateValuesFromProperty(Property p) {
		super.updateValuesFromProperty(p);
        directoryLabel.setText(toDisplayString(fileName));
		nameLabel.setText(name);
        updateHightlighting();
        directoryLabel.setTooltip(new Tooltip(directoryLabel.getText()));
	}

    /**
     * All three classes are removed before being added back, so repeated updates do not pile up
     * duplicates. An empty display string gets input-missing in place of input-ok.
     */
    private void updateHightlighting() {
        if(toDisplayString(fileName).equals("")){
            directoryLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-ok");
            directoryLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-missing");
        }
        else{
            directoryLabel.getStyleClass().removeAll("input-filename", "label-like-textbox", "input-missing");
            directoryLabel.getStyleClass().addAll("input-filename", "label-like-textbox", "input-ok");
        }
    }

	public void getDirectoryName(){
		
		dc = new DirectoryChooser();
		// The saved directory defaults to "." when no preference exists, and it is only used as
		// the starting point if it exists on disk.
		File lastDirectoryDir = (new File(MainDialogFX.prefs.get("LAST_DIRECTORY_DIR",".")));
		if (lastDirectoryDir.exists()){
			dc.setInitialDirectory(lastDirectoryDir);
		}
		dc.setTitle("Select directory for " + name);

		// showDialog blocks until the chooser closes and returns null on cancel, in which case
		// nothing below runs.
		File file = dc.showDialog(MainDialogFX.mainStage);
				
		if (file != null) {
			fileName = file.getPath();
			// Saves the parent (or the root itself) so the next Browse opens beside this choice.
			MainDialogFX.prefs.put("LAST_DIRECTORY_DIR", file.getParent() != null ? file.getParent() : file.getPath());
			// check that the selected directory exists
			try{
				// A returned directory that does not exist raises an error alert and resets
				// fileName to "none". Any exception from the check also resets it to "none".
				if(!file.exists()){
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Directory not found");
					alert.setContentText(fileName + " could not be opened");
					alert.showAndWait();
					fileName="none";
				}
			} catch(Exception e){
				fileName="none";
			}
			directoryLabel.setText(toDisplayString(fileName));
			// The project is updated from the GUI first so that the new fileName reaches the
			// property. Only then is the GUI refreshed from the project.
			MainDialogFX.getMainprogram().updateProjectFromGUI();
			MainDialogFX.getMainprogram().updateGUIFromProject();
		}
	}
	
	@Override
	public void updateEnabled() {
		// Being overridden disables every control whatever enabled says. Highlighting is reapplied
		// in both cases.
		if(overridden) {
			nameLabel.setDisable(true);
			dcButton.setDisable(true);
			directoryLabel.setDisable(true);
		}
		else {
			nameLabel.setDisable(!enabled);
			dcButton.setDisable(!enabled);
			directoryLabel.setDisable(!enabled);
		}
		updateHightlighting();
	}

	@Override
	public void updatePropertyFromGui() {
		// This takes the label text, which holds the display string of fileName set earlier.
		fileName = directoryLabel.getText();
		
	}

	@Override
	public boolean isEnabled() {
		return !nameLabel.isDisabled();
	}


}
