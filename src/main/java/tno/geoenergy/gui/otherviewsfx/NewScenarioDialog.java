/*
 * Shows a dialog that asks for a scenario name and lets it be confirmed only if it can serve as a
 * new file in the output directory. The constructor builds the grid and adds a text listener that
 * checks each edit and enables or disables the FINISH button. It also sets a result converter.
 * getScenName then shows the dialog and blocks until it closes.
 */
package tno.geoenergy.gui.otherviewsfx;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.util.FileUtil;

public class NewScenarioDialog {

  Stage mainStage;
  Dialog<String> dialog = new Dialog<>();
  private final static double descrWidth = 100.0;

  public NewScenarioDialog(File outputDir, String scenExtension) {

    dialog.setTitle("New Project");
    dialog.setResizable(true);
    dialog.initOwner(MainDialogFX.mainStage);

    Label dimDescr = new Label("Scenario name:");
    dimDescr.setMinWidth(descrWidth);
    dimDescr.setMaxWidth(descrWidth);

    final TextField scenTextField = new TextField("new scenario name");

    Label errorLabel = new Label();
    errorLabel.getStyleClass().addAll("error-label-left");

    scenTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
        // Selection is deferred with runLater so that it happens after the current focus event has
        // finished being handled.
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            if (scenTextField.isFocused() && !scenTextField.getText().isEmpty()) {
              scenTextField.selectAll();
            }
          }
        });
      }
    });

    // The checks run in order, and the first failing one sets the message, so a name with both an
    // illegal character and a dot reports only the illegal character. The listener runs only on
    // edits, so the initial text is never checked. It looks up the FINISH button, which exists
    // only after the button types are set below.
    scenTextField.textProperty().addListener((observable, oldValue, newValue) -> {
      Optional<String> firstIllegalCharacter = FileUtil.findFirstIllegalCharacterForFilename(newValue);

      if (firstIllegalCharacter.isPresent()) {
        dialog.getDialogPane().lookupButton(ButtonType.FINISH).setDisable(true);
        errorLabel.setText("Character '" + firstIllegalCharacter.get() + "' not allowed");
      } else if (newValue.contains(".")) {
        dialog.getDialogPane().lookupButton(ButtonType.FINISH).setDisable(true);
        errorLabel.setText("Character '.' not allowed");
      } else if (newValue.equals("")) {
        dialog.getDialogPane().lookupButton(ButtonType.FINISH).setDisable(true);
        errorLabel.setText("empty name not allowed");
      } else if (new File(outputDir, newValue + scenExtension).exists()) {
        dialog.getDialogPane().lookupButton(ButtonType.FINISH).setDisable(true);
        errorLabel.setText("scenario name already exists");
      } else {
        dialog.getDialogPane().lookupButton(ButtonType.FINISH).setDisable(false);
        errorLabel.setText("");
      }

    });

    GridPane gridPane = new GridPane();
    gridPane.setPadding(new Insets(10, 10, 10, 10));

    int rowNr = 0;

    gridPane.add(dimDescr, 0, rowNr);
    gridPane.add(scenTextField, 1, rowNr++);

    // The error label spans both columns of the second row.
    gridPane.add(errorLabel, 0, rowNr++, 2, 1);

    dialog.getDialogPane().setContent(gridPane);

    dialog.getDialogPane().getButtonTypes().setAll(ButtonType.FINISH, ButtonType.CANCEL);
    // FINISH yields the typed text. Cancelling or closing the dialog yields null, which
    // showAndWait turns into an empty Optional.
    dialog.setResultConverter(new Callback<ButtonType, String>() {

      @Override
      public String call(ButtonType buttonType) {
        if (buttonType == ButtonType.CANCEL) {
          return null;
        }
        if (buttonType == ButtonType.FINISH) {
          return scenTextField.getText();
        }
        return null;
      }
    });

  }

  public Optional<String> getScenName() {
    return dialog.showAndWait();
  }

}
