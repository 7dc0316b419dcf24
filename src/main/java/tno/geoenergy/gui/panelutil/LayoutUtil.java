/*
 * Swing helpers that wrap a component in a panel so that it keeps its preferred size instead of
 * stretching to fill the container.
 */
package tno.geoenergy.gui.panelutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class LayoutUtil {

  /**
   * Wrapping the content in WEST and then in NORTH pins it to the top-left corner at its preferred
   * width and height.
   */
  public static JPanel createNorthWestPanel(Component content) {
    JPanel westPanel = createWestPanel(content);
    JPanel northPanel = createNorthPanel(westPanel);
    return northPanel;
  }

  public static JPanel createNorthPanel(Component content) {
    JPanel northPanel = new JPanel(new BorderLayout());
    northPanel.add(content, BorderLayout.NORTH);
    return northPanel;
  }

  public static JPanel createWestPanel(Component content) {
    JPanel westPanel = new JPanel(new BorderLayout());
    westPanel.add(content, BorderLayout.WEST);
    return westPanel;
  }

  public static JPanel createFixedSizeCenteredPanel(Component content) {

    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    JPanel panel = new JPanel(gb);
    // With fill NONE and zero weights, the single cell keeps the content's preferred size and
    // GridBagLayout centres it in the panel.
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    gb.setConstraints(content, c);
    panel.add(content);

    return panel;
  }

}
