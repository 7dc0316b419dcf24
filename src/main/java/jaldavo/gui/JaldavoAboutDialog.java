/*
 * Shows a modal "About" box built from an ApplicationInfo object. A single private init call
 * creates an information Alert owned by the main stage and builds its labels and two resource
 * images from that object's getters. It stacks them in a single-column grid and blocks until the
 * user closes the alert.
 */
package jaldavo.gui;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import tno.geoenergy.ApplicationInfo;

public class JaldavoAboutDialog {
    
    /**
     * Construction both builds and shows the dialog, so the constructor only returns once the user
     * has dismissed it.
     */
    public JaldavoAboutDialog(Stage mainStage, ApplicationInfo applicationInfo) {
        init(mainStage, applicationInfo);
    }
    
    private void init(Stage mainStage, ApplicationInfo applicationInfo) {
        
        // Set up the dialog pane
        final Alert about = new Alert(Alert.AlertType.INFORMATION);
        about.initOwner(mainStage);
        about.setTitle("About " + applicationInfo.getProductName());
        // A null header and graphic remove the Alert's default header band and information icon,
        // leaving the grid below as the only content.
        about.setHeaderText(null);
        about.setGraphic(null);
        about.getDialogPane().setPrefSize(400,400);
        
        // Icon line 1
        Image jaldavoImage = new Image(getClass().getResource(applicationInfo.getLogoPngPath()).toExternalForm());
        Label jaldavoIconLine = new Label();
        jaldavoIconLine.setGraphic(new ImageView(jaldavoImage));
        
        // Version label
        Label versionLbl = new Label("Version " + applicationInfo.getVersion());
        
        // Description label
        Label helpText = new Label(applicationInfo.getAboutText());
        helpText.setWrapText(true);
        
        // Authors label
        Label authors = new Label(applicationInfo.getAuthors());
        
        // Icon line 2
        Image tnoImage = new Image(getClass().getResource(applicationInfo.getIconSloganPath()).toExternalForm());
        Label tnoIconLine = new Label();
        tnoIconLine.setGraphic(new ImageView(tnoImage));
        
        // Copyright label
        Label copyRight = new Label(applicationInfo.getCopyright());
        
        // Grid
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(15);
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.add(jaldavoIconLine, 0, 0, 1, 1);
        grid.add(versionLbl, 0, 1, 1, 1);
        // The description and the authors each span two rows (2–3 and 4–5), which is why the
        // second icon line starts at row 6.
        grid.add(helpText, 0, 2, 1, 2);
        grid.add(authors, 0, 4, 1, 2);
        grid.add(tnoIconLine, 0, 6, 1, 1);
        grid.add(copyRight, 0, 7, 1, 1);
        
        about.getDialogPane().setContent(grid);
        about.showAndWait();
    }

}
