/*
 * Asks the user for an existing output directory through a modal dialog and returns it as an
 * Optional. The constructor builds the layout with Finish disabled. The Browse handler opens a
 * DirectoryChooser via getOutputDirectory and, once a real directory is picked, calls setInputOK
 * to enable Finish and restyle the path label. getProject shows the dialog and returns what the
 * result converter produced. The most recently chosen directory is stored in preferences under
 * LAST_OUTPUT_DIR.
 */
package jaldavo.gui;

import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import tno.geoenergy.gui.MainDialogFX;

public class NewJaldavoProjectDialog {
    Stage mainStage;
    Preferences prefs;
    Dialog<File> dialog;    
    
    File outputDir;
    Label outputDirLabel;
    Label errorLabel;    
    
    /**
     * The path label gets the width left after the description and the button: 450 − 100 − 75 =
     * 275.
     */
    private static final double totalWidth = 450;
    private static final double descrWidth = 100;
    private static final double buttonWidth = 75;
    
    public NewJaldavoProjectDialog(Stage mainStage, Preferences prefs) {
        this.mainStage = mainStage;
        this.prefs = prefs;
        dialog = new Dialog<>();
        
        dialog.setTitle("New Project");
        dialog.setResizable(true);
        dialog.initOwner(mainStage);
        
        // Project directory
        Label projectDirDescr = new Label("Output Directory:");
        projectDirDescr.setMinWidth(descrWidth);
        projectDirDescr.setMaxWidth(descrWidth);
        outputDirLabel = new Label("");
        // Long paths are shortened in the middle, so both the drive or root and the final folder
        // stay visible.
        outputDirLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        outputDirLabel.setMinWidth(totalWidth - descrWidth - buttonWidth);
        outputDirLabel.setMaxWidth(totalWidth - descrWidth - buttonWidth);
        outputDirLabel.getStyleClass().addAll("label-like-textbox", "input-missing");
        Button outputDirButton = new Button("Browse");
        outputDirButton.setMaxWidth(Double.MAX_VALUE);
        // The label is only updated when the chooser returned a directory, and Finish is only
        // enabled when that path is an existing directory.
        outputDirButton.setOnAction((e) -> {
            outputDir = getOutputDirectory();
            if (outputDir != null) {
                outputDirLabel.setText(outputDir.getPath());
                if (outputDir.isDirectory()) setInputOK();
            }
        });
        outputDirButton.setMinWidth(buttonWidth);
        outputDirButton.setMaxWidth(buttonWidth);
        
        // Error label
        errorLabel = new Label("Select output (results) directory");
        errorLabel.setMinWidth(totalWidth);
        errorLabel.setMaxWidth(totalWidth);
        errorLabel.getStyleClass().add("error-label");
        
        // Lay out grid
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10, 10, 10, 10));
        int rowNr = 0;
        gridPane.add(projectDirDescr, 0, rowNr);
        gridPane.add(outputDirLabel, 1, rowNr);
        gridPane.add(outputDirButton, 2, rowNr);
        rowNr++;
        gridPane.add(new Label(), 0, rowNr);
        rowNr++;
        // The separator spans four columns and the error label three, so both run under the full
        // three-column row above.
        gridPane.add(new Separator(), 0, rowNr, 4, 1);
        rowNr++;
        gridPane.add(errorLabel, 0, rowNr, 3, 1);
        dialog.getDialogPane().setContent(gridPane);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.FINISH, ButtonType.CANCEL);
        // Finish starts disabled and is only enabled by setInputOK after a valid directory is
        // chosen.
        dialog.getDialogPane().lookupButton(ButtonType.FINISH).setDisable(true);
        
        dialog.setResultConverter(new Callback<ButtonType, File>() {
            @Override
            public File call(ButtonType buttonType) {
                // Cancel, closing the window, or a directory that vanished after selection all
                // produce null, which showAndWait reports as an empty Optional.
                if (buttonType == ButtonType.CANCEL) {
                    return null;
                } else if (buttonType == ButtonType.FINISH){
                    if (outputDir != null && outputDir.isDirectory()) {
                        return outputDir;
                    }
                }
                return null;
            }
        });
    }
    
    /**
     * The "input-missing" class is swapped for "input-ok", and the tooltip shows the full path
     * that the ellipsis may hide.
     */
    private void setInputOK() {
        dialog.getDialogPane().lookupButton(ButtonType.FINISH).setDisable(false);
        outputDirLabel.getStyleClass().removeAll("label-like-textbox", "input-missing");
        outputDirLabel.getStyleClass().addAll("label-like-textbox", "input-ok");
        outputDirLabel.setTooltip(new Tooltip(outputDirLabel.getText()));
        errorLabel.setText("");
    }
    
    private File getOutputDirectory() {
        DirectoryChooser dc = new DirectoryChooser();
        // The start folder is read from MainDialogFX.prefs, but the choice is written to the prefs
        // passed to the constructor; the default "." is the working directory, used only if it
        // exists.
        File lastProjectDir = new File(MainDialogFX.prefs.get("LAST_OUTPUT_DIR", "."));
        if (lastProjectDir.exists())
            dc.setInitialDirectory(lastProjectDir);
        dc.setTitle("Select project directory");
        File file = dc.showDialog(mainStage);
        if (file != null) {
            prefs.put("LAST_OUTPUT_DIR", file.getPath());
        }
        return file;
    }
    
    /**
     * Blocks until the dialog closes, then returns the result converter's value wrapped in an
     * Optional.
     */
    public Optional<File> getProject() {
        return dialog.showAndWait();
    }
    
}
