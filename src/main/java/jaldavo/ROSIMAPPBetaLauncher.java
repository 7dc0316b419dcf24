package jaldavo;

public class ROSIMAPPBetaLauncher {

  /**
   * Not an Application subclass itself; it forwards the arguments unchanged.
   */
  public static void main(String[] args) {
    ROSIMAPPBeta.main(args); // call the actual main method
  }

}
