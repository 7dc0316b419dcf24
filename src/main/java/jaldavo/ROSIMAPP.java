/*
 * Starts the JavaFX desktop application. start configures logging, sets the property XML separator
 * and creates the shared JALDAVO properties through JALDAVOBatch, then builds the main dialog on
 * the stage and shows it. getDialog, updateProjectFromGUI and updateGUIFromProject all delegate to
 * the static dialog, so they need start to have run first.
 */
package jaldavo;

import javafx.application.Application;
import javafx.stage.Stage;

import logging.Logger;
import logging.Slf4jLogConfiguration;
import logging.Slf4jLogger;

import org.slf4j.event.Level;

import jaldavo.gui.JaldavoDialog;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.gui.MainProgramFX;
import tno.geoenergy.properties.PropertyFactory;

/**
 * the MAIN JALDAVO application class: read user input and call JALDAVO processes
 *
 */
public class ROSIMAPP extends Application implements MainProgramFX {
  private Logger logger;
  private static JaldavoDialog dialog = null;
  /**
   * Shared flag: the beta subclass sets it in its constructor, and the batch run forces it true
   * during its calculation and restores it afterwards.
   */
  public static boolean isBetaVersion = false;

  public static final ApplicationInfo applicationInfo = new JaldaVoApplicationInfo();
  
  public static void createJaldavoProperties() {
    JALDAVOBatch.createJaldavoProperties();
  }
  
  public static void main(String[] args) {      
    launch(args);
  }
  
  @Override
  public void start(Stage stage) {
    try {
      
      Slf4jLogConfiguration slf4JLogConfiguration = new Slf4jLogConfiguration();
      slf4JLogConfiguration.configure(Level.DEBUG, "jaldavo.log", Level.INFO);
      
      // Set before the properties are created, as the batch entry point also does.
      PropertyFactory.setXMLSEPARATOR(";");
      
      createJaldavoProperties();
      
      logger = new Slf4jLogger();
      logger.initialize(this.getClass());
      
      stage.setWidth(1040); 
      stage.setHeight(1000);
      stage.setTitle(applicationInfo.getProductName());

      dialog = new JaldavoDialog(logger, slf4JLogConfiguration, stage, this, applicationInfo);
      stage.show();
      
      // On close, a calculation task that is still running is only logged here, not stopped; open
      // frames are then closed.
      stage.setOnHiding(event -> {
        if (dialog.getCalcTask() != null && dialog.getCalcTask().isRunning()) {
          logger.info("=====  Calculation aborted by application close  =====");
        }
        dialog.closeOpenJFrames();
        logger.info("----------  Exiting " + applicationInfo.getName() + "  ----------");
      });
    
    } catch (Exception e) {
      // Startup failures are caught so that start does not throw. If the logger was not created
      // yet, the stack trace goes to standard error.
      if (logger != null) {
        logger.error("E", e);
      } else {
        e.printStackTrace();
      }
    }
  }

  @Override
  public JaldavoDialog getDialog() {
    return dialog;
  }
  
  @Override
  public void updateProjectFromGUI() {
    dialog.updateProjectFromGUI();
  }

  @Override
  public void updateGUIFromProject() {
    dialog.updateGUIFromProject();
  }
  
}
