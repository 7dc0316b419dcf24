/*
 * Places a component in a GridBagLayout container at a given cell, span, weight, fill and anchor,
 * in a single call.
 */
package tno.geoenergy.gui.panelutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Adds a component to a container with a GridBagLayout at the given cell.
 */
public class GridBagAdder {

  public static void add(Container cont, Component comp, int gridx, int gridy, int gridwidth, int gridheight,
      double weightx, double weighty, int fill, int anchor) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = gridx;
    c.gridy = gridy;
    c.gridwidth = gridwidth;
    c.gridheight = gridheight;
    c.weightx = weightx;
    c.weighty = weighty;
    c.fill = fill;
    c.anchor = anchor;
    // Every component gets one pixel of space above and below and two at each side.
    c.insets = new Insets(1, 2, 1, 2);
    cont.add(comp, c);
  }
}
