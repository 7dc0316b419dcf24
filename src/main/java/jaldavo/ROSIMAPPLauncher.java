package jaldavo;

public class ROSIMAPPLauncher {

  /**
   * Not an Application subclass itself; it forwards the arguments unchanged.
   */
  public static void main(String[] args) {
    ROSIMAPP.main(args); // call the actual main method
  }

}
