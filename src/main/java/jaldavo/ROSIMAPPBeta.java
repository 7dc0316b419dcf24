/*
 * Launches the desktop application with the shared beta flag set.
 */
package jaldavo;

public class ROSIMAPPBeta extends ROSIMAPP {

  public ROSIMAPPBeta() {
    isBetaVersion = true;
  }

  public static void main(String[] args) {	    
    launch(args);
  }

  
}
