package tno.geoenergy.gui.gridview;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JPanel;

public class GraphLegend extends JPanel implements Printable
{
  GridGraph graph = null;
  int xindent = 35;
  int yindent = 25;
  double xor = 0.0;
  double yor = 0.0;
  byte[] Pixels;
  int columns;
  int rows;
  private Image LegImage; // All the picture is drawn correctly in this image

  /**
   * receives the gridgraph to create a legend for it.
   * @param graph parent
   */
  public void setGraph (GridGraph graph)
  {
    this.graph = graph;
    // drawLegend reads the graph's color model, so the graph has to be assigned before it runs.
    drawLegend ();
  }

  /**
   * creates the legend according to the specifications of the surrounding grid graph
   */
   public void drawLegend()
   {
     // One column of 255 rows. It is stretched to the panel when drawn, so only the top-to-bottom
     // order of the values matters.
     columns = 1;
     rows = 255;
     Pixels = new byte[rows*columns];
      
     int index = 0;
  
     for (int i=0; i<columns; i++) 
     {
      for (int j=0; j<rows; j++) 
      {
       index = i + j*columns;
        
       // Pixel value runs from the top color down to the bottom one
       float sample = (rows-j);

       Pixels[index] = sample>=0?(byte)sample:0;
       Pixels[index] = sample<=255?(byte)sample:-1;
      }
     }
  
      // Creates the image
      LegImage = createImage(new MemoryImageSource(columns,rows,graph.SeisColorModel,Pixels,0,columns));
   }
   
  public void drawContent2D (Graphics2D g)
  {
    Rectangle rect = g.getClipBounds ();

    int hgt = 1, wdt = 1;

    // Size follows the graph's printing flag: the clip bounds while the graph prints, the panel
    // size otherwise.
    if (graph.isPrinting)
    {
      wdt = rect.width;
      hgt = rect.height;
    }
    else
    {
      hgt = (int) getSize (null).getHeight ();
      wdt = (int) getSize (null).getWidth ();
    }

    Font MyFont = new Font ("SansSerif", Font.PLAIN, 10);
    g.setFont (MyFont);

    int xp, yp, xp1, yp1;
    String mstr;

    // offsets for the scaling axis
    yor = yindent;
    xor = xindent;

    // Nothing is drawn until the graph has data, because the tick values come from it.
    if (graph.DataAvailable)
    {
      // draw legend image
      g.drawImage (LegImage, xindent, yindent, wdt - 2 * xindent, hgt - 2 * yindent, this);

      // Draw color 
      g.setColor (new Color (0x7f7f7f));
      // Scale annotations
      for (int j = 0; j < graph.nTicksZ; j++)
      {
        xp = wdt - xindent + 5;
        // Tick j sits at fraction j/(nTicksZ-1) of the box height. A 200-pixel panel with 5 ticks
        // puts them at 25, 62, 100, 137 and 175.
        yp = (int) (yor + (hgt - yindent - yor) / (graph.nTicksZ - 1) * j);
        xp1 = (int) xor;
        // Labels count down from ZTickMax, so the top tick carries the largest value, as the pixel
        // ramp does.
        mstr = String.format("%.1f",graph.ZTickMax - graph.ZTickDist * j);
        g.drawLine (xp, yp, xp1, yp);
        g.drawString (mstr, xp + 5, yp);
      }

      // Draw scaling box
      yp = (int) yor;
      xp = (int) xor;
      yp1 = hgt - yindent;
      xp1 = wdt - xindent;
      g.drawLine (xp, yp, xp1, yp);
      g.drawLine (xp1, yp, xp1, yp1);
      g.drawLine (xp1, yp1, xp, yp1);
      g.drawLine (xp, yp1, xp, yp);      
      
    }
  }


  /**
   * Main procedure for drawing.
   *
   * @param g Graphics context
   */
  public void paintComponent (Graphics g)
  {
    super.paintComponent (g);
    Graphics2D g2 = (Graphics2D) g;
    drawContent2D (g2);
  }

  /**
   *
   * @param graphics Graphics
   * @param pageFormat PageFormat
   * @param pageIndex pageIndex
   * @return int (always PAGE_EXISTS)
   * @throws PrinterException exception
   */
  public int print (Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
  {
    return 0;
  }

}
