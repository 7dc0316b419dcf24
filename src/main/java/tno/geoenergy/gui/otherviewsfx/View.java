/*
 * Contract for views that build their plot as a JavaFX Region.
 */
package tno.geoenergy.gui.otherviewsfx;

import javafx.scene.layout.Region;

public interface View {

  public Region getPlot();

}
