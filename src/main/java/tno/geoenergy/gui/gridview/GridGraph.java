/*
 * Renders a 2D grid of floats as an indexed-color image inside an axis box, with tick labels, well
 * markers, polygon overlays and highlighted row or column lines, on screen or onto one printed
 * page. setData stores the buffer, then initGrid fills the tick fields from ScaleObject and
 * initSeisImage maps every sample to a palette index to build SeisImage; setScaling reruns both
 * once data exists. drawContent2D recomputes scale1 and scale2 from the current size on each
 * paint, and getXYvalue reuses them to turn mouse positions into grid units. World coordinates
 * from setscale, setWells and setPol are drawn with y flipped, so larger y sits higher.
 * GraphLegend reads SeisColorModel and the Z tick fields to draw the matching color bar.
 */
package tno.geoenergy.gui.gridview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.RepaintManager;

import tno.geoenergy.graphics.ColorPalette;

public class GridGraph extends JPanel implements Printable
{
  byte red[];
  byte green[];
  byte blue[];

  Color[] palette;

  /**
   * Indexed as tracebuf[trace][sample]; the NTR traces become image columns and the NSM samples
   * become image rows.
   */
  float[][] tracebuf;
  float[] m_x = null;    // x coordinate of well i
  float[] m_y = null;    // y coordinate of well i
  ArrayList<DisplayPolygon> xPoly = null;
  String[] m_wellNames = null;

  int numColors = 256;

  boolean DataAvailable = false;

  // Data information
  int NTR;  // Number of traces
  int NSM;  // Number of samples
  float zmin = 0;
  float zmax = 1;
  /**
   * Samples exactly equal to this value get pixel index 0.
   */
  float undef;

  // offsets for the scaling axis
  int xindent = 35;
  int yindent = 15;

  double xor = 0.0;
  double yor = 0.0;

  // scales for x,y and z axis
  double scale1;
  double scale2;
  double scale3;

  // information to draw the graphs
  double XTickMax, XTickMin;
  double YTickMax, YTickMin;
  double XTickDist, YTickDist;
  double ZTickMax, ZTickMin;
  double ZTickDist;
  int nTicksX, nTicksY, nTicksZ;

  boolean DisplaySingleTrace = true;
  int CurrentRecord = 0;
  /**
   * World x of grid column i is m_xorg + i * m_dx, and likewise for y.
   */
  float m_xorg = 0;
  float m_yorg = 0;
  float m_dx = 1;
  float m_dy = 1;

  private Image SeisImage;	// All the picture is drawn correctly in this image
  private byte[] SeisPixels;
  IndexColorModel SeisColorModel;

  String projectName = null;

  // Indicates whether we are printing
  boolean isPrinting = false;
  // does the data have cell-centered information (gridblock i,j is at i*dx+dx/2)
  boolean isCellCentered = false;

  // does the data have cell-centered information (gridblock i,j is at i*dx+dx/2)
  public boolean isCellCentered ()
  {
    return isCellCentered;
  }

  public void setCellCentered (boolean isCellCentered)
  {
    this.isCellCentered = isCellCentered;
  }

  // which line to display
  int m_icolumn = -1;
  /**
   * 1-based row to highlight, counted from the bottom; drawContent2D draws it only when above 0,
   * so the default -1 hides it, and m_icolumn works the same way for columns.
   */
  int m_jlineRow = -1;
  private boolean logscale = false;

  public boolean isLogscale ()
  {
    return logscale;
  }

  /**
   * Only sets the flag; zmin and zmax become log10 values only in setScaling, and the image is
   * rebuilt only by setScaling or setData.
   */
  public void setLogscale (boolean logscale)
  {
    this.logscale = logscale;
  }

  /**
   * Constructor
   */
  public GridGraph ()
  {
    setBackground (Color.white);
    ColorPalette cp = new ColorPalette (ColorPalette.COLORS);

    cp.setMinz (0.0f);
    cp.setMaxz (256.0f);
    cp.setStepz (1.0f);

    red = new byte[256];
    green = new byte[256];
    blue = new byte[256];

    cp.stretchScale ();
    palette = new Color[numColors];

    Color c = null;
    // Each of the 256 palette colors is split into channel bytes for the IndexColorModel.
    for (int i = 0; i < numColors; i++)
    {
      c = cp.getColor (i, false);
      c.getRGB ();
      palette[i] = c;
      red[i] = (byte) c.getRed ();
      green[i] = (byte) c.getGreen ();
      blue[i] = (byte) c.getBlue ();
    }

    // The last argument makes index 0 transparent, so undefined samples show the white panel
    // background.
    SeisColorModel = new IndexColorModel (8, 256, red, green, blue, 0);

  }

  public void setProjectName (String name)
  {
    projectName = name;
  }

  public void setScaling (float min, float max, boolean logscale, float undef)
  {
    this.logscale = logscale;

    zmin = min;
    zmax = max;
    this.undef = undef;
    // From here on zmin and zmax hold log10 values, which initSeisImage compares against log10 of
    // each sample.
    if (logscale)
    {
      zmax = (float) Math.log10 (zmax);
      zmin = (float) Math.log10 (zmin);
    }
    // Equal bounds would divide by zero in initSeisImage, so the range is widened, e.g. 5..5
    // becomes 5..6.
    if (zmax == zmin)
    {
      zmax = zmin + 1;
    }
    // Before any setData call only the range is stored; the image is built when data arrives.
    if (DataAvailable)
    {
      initGrid ();
      initSeisImage ();
    }
  }

  public void setData (float[][] data, int ntraces, int nsamples)
  {
    tracebuf = data;
    NTR = ntraces;
    NSM = nsamples;
    SeisPixels = new byte[NTR * NSM];
    DataAvailable = true;
    initGrid ();
    initSeisImage ();

  }

  /**
   * Sets isCellCentered before anything else; setscale reads that flag, so this overload must run
   * before setscale for the half-cell shift to apply.
   */
  public void setData (float[][] data, int ntraces, int nsamples,boolean cellCentered)
  {
    isCellCentered = cellCentered;
    tracebuf = data;
    NTR = ntraces;
    NSM = nsamples;
    SeisPixels = new byte[NTR * NSM];
    DataAvailable = true;
    initGrid ();
    initSeisImage ();
  }

  public void setscale (float xorg, float yorg, float dx, float dy)
  {
    // With cell centers given, the origin moves back half a cell: xorg 100 and dx 10 give m_xorg
    // 95, so cell 0 spans 95..105.
    if (isCellCentered)
    {
      m_xorg = xorg - dx / 2;
      m_yorg = yorg - dy / 2;
    }
    else
    {
      m_xorg = xorg;
      m_yorg = yorg;
    }
    m_dx = dx;
    m_dy = dy;
  }

  public void setWells (float[] x, float[] y, String[] wellNames)
  {
    // Arrays are kept by reference; drawContent2D walks m_x and indexes m_y and m_wellNames with
    // the same index, so both must be at least as long as x.
    m_x = x;
    m_y = y;
    m_wellNames = wellNames;
  }

  private void initGrid ()
  {
    // Copies each ScaleObject's GridMin, GridMax, GridInt and nGrids into the tick fields read by
    // drawContent2D and GraphLegend.
    ScaleObject grd1 = new ScaleObject (0, NTR, true);
    ScaleObject grd2 = new ScaleObject (0, NSM, true);
    ScaleObject grd3 = new ScaleObject (zmin, zmax, true);

    XTickMin = grd1.GridMin;
    XTickMax = grd1.GridMax;
    XTickDist = grd1.GridInt;
    nTicksX = grd1.nGrids;

    YTickMin = grd2.GridMin;
    YTickMax = grd2.GridMax;
    YTickDist = grd2.GridInt;
    nTicksY = grd2.nGrids;

    ZTickMin = grd3.GridMin;
    ZTickMax = grd3.GridMax;
    ZTickDist = grd3.GridInt;
    nTicksZ = grd3.nGrids;

  }

  private void initSeisImage ()
  {

    int index = 0;
    // Maps zmin..zmax onto indices 1..255: with zmin 0 and zmax 254 the scale is 1, so a value of
    // 100 gets index 101.
    float scale = (numColors - 2) / (zmax - zmin);
    // Calculate color pixels given the sample values
    for (int i = 0; i < NTR; i++)
    {
      for (int j = 0; j < NSM; j++)
      {
        // Row-major layout with rows NTR wide, matching the MemoryImageSource scan width below.
        index = i + j * NTR;
        // Pixel value 0 is reserved for undefined samples
        float sample;
        if (tracebuf[i][j] == undef)
        {
          sample = 0;
        }
        else
        {
          if (logscale)
            sample = (float) (Math.log10 (tracebuf[i][j]) - zmin) * scale + 1;
          else
            sample = (tracebuf[i][j] - zmin) * scale + 1;
          // Values below zmin are held at index 1 so they never collide with the undefined index
          // 0.
          if (sample < 1)
            sample = 1;
        }
        // clamp to the range of the color table
        SeisPixels[index] = sample >= 0 ? (sample <= 255 ? (byte) sample : (byte) -1) : 0;

      }
    }
    // Displays the image
    SeisImage = createImage (new MemoryImageSource (NTR, NSM, SeisColorModel, SeisPixels, 0, NTR));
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
   * @param g Graphics
   * @param pf PageFormat
   * @param pi page index
   * @return int
   * @throws PrinterException exception
   */
  public int print (Graphics g, PageFormat pf, int pi) throws PrinterException
  {

    // Makes drawContent2D size the plot from the clip set below instead of the panel size.
    isPrinting = true;

    // get the actual height and width available on the page (in pixels)
    Graphics2D g2 = (Graphics2D) g;

    // One line of font height is kept free below the plot for the footer.
    int fontHeight = g2.getFontMetrics ().getHeight ();
    int fontDesent = g2.getFontMetrics ().getDescent ();

    // page height minus a reserve space for the footer at bottom of plot
    double pageHeight = pf.getImageableHeight () - fontHeight;
    double pageWidth = pf.getImageableWidth ();

    // Define the total number of pages
    int totalNumPages = 1;

    // Only page 0 exists; isPrinting is reset before reporting that any other page is missing.
    if (pi >= totalNumPages)
    {
      isPrinting = false;
      return (Printable.NO_SUCH_PAGE);
    }

    // disable double buffering
    RepaintManager currentManager = RepaintManager.currentManager (this);
    currentManager.setDoubleBufferingEnabled (false);

    // Moves the origin to the printable corner; the footer baseline lands inside the reserved
    // strip under the clip.
    g2.translate (pf.getImageableX (), pf.getImageableY ());

    // page footer
    g2.drawString (" survey: " + projectName + " domain: Grid",
      0, (int) (pageHeight + fontHeight - fontDesent));

    // set the clipping area
    g2.setClip (0, 0, (int) pageWidth, (int) pageHeight);

    drawContent2D (g2);

    // re-enable double buffering
    currentManager.setDoubleBufferingEnabled (true);
    isPrinting = false;
    return (Printable.PAGE_EXISTS);

  }

  /**
   * Draws the seismic grid and vary trace density plot
   *
   * @param g Graphics context
   */
  public void drawContent2D (Graphics2D g)
  {

    Rectangle rect = g.getClipBounds ();

    int hgt = 1, wdt = 1;
    if (isPrinting)
    {
      wdt = rect.width;
      hgt = rect.height;
    }
    else
    {
      hgt = (int) getSize (null).getHeight ();
      wdt = (int) getSize (null).getWidth ();
    }

    // set the scales
    scale1 = (float) (wdt - 2 * xindent) / NTR;
    // Pixels per trace and per sample inside the indented box; width 570, xindent 35 and NTR 100
    // give 5 pixels per trace.
    scale2 = (float) (hgt - 2 * yindent) / NSM;
    scale3 = numColors / (zmax - zmin);

    Font MyFont = new Font ("SansSerif", Font.PLAIN, 10);
    g.setFont (MyFont);

    // offsets for the scaling axis
    yor = yindent;
    xor = xindent;

    // Without data only the overlays below are drawn.
    if (DataAvailable)
    {
      // draw seismic image
      g.drawImage (SeisImage, xindent, yindent, wdt - 2 * xindent,
        hgt - 2 * yindent, this);

      // grid color
      g.setColor (new Color (0x7f7f7f));
      // Draw Xaxis grid
      int xp, yp, xp1, yp1;
      String mstr;

      // The tick label is world x, truncated to int: m_xorg 1000, m_dx 25 and a tick at column 4
      // give 1100.
      for (int j = 0; j < nTicksX - 1; j++)
      {
        xp = (int) (xor + (scale1 * (j * XTickDist)));
        yp = (int) yor;
        yp1 = hgt - yindent;
        mstr = Integer.toString ((int) (m_xorg + m_dx * (XTickMin + XTickDist * j)));
        g.drawLine (xp, yp, xp, yp1);
        g.drawString (mstr, xp, yindent - 5);
      }
      // Draw Yaxis grid
      for (int j = 1; j < nTicksY - 1; j++)
      {
        yp = (int) (yor + scale2 * (j * YTickDist));
        xp = (int) xor;
        xp1 = wdt - xindent;
        // Labels count up from the bottom: NSM 100, tick row 20, m_yorg 0 and m_dy 10 give 800;
        // the loop starts at 1, skipping the tick on the top box edge.
        mstr = Integer.toString ((int) (m_yorg + m_dy * (NSM - (YTickMin + YTickDist * j))));
        // Draw scale lines and annotations
        g.drawLine (xp, yp, xp1, yp);
        // The same label is written in the left margin and just inside the right edge.
        g.drawString (mstr, xp - xindent + 5, yp);
        g.drawString (mstr, xp1 - 10, yp);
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

    if (m_x != null)
    {
      Color c = g.getColor ();
      g.setColor (new Color (255, 255, 255));
      for (int iwell = 0; iwell < m_x.length; iwell++)
      {
        // Draw well marker and name
        int xp = (int) (xor + scale1 * ((m_x[iwell] - m_xorg) / m_dx));
        // World y equal to m_yorg + m_dy * NSM lands on the top edge, m_yorg on the bottom.
        int yp = (int) (yor + scale2 * (m_dy * NSM - (m_y[iwell] - m_yorg)) / m_dy);
        g.drawLine (xp - 5, yp, xp + 5, yp);
        g.drawLine (xp, yp - 5, xp, yp + 5);
        g.drawString (m_wellNames[iwell], xp + 2, yp - 2);
      }
      g.setColor (c);
    }


    // Draws through the middle of row m_jlineRow counted from the bottom, at world offset row * dy
    // - dy / 2.
    if (m_jlineRow > 0)
    {
      g.setColor (new Color (0, 250, 250));
      int xp = (int) xor;
      int xp1 = wdt - xindent;
      int yp = (int) (yor + scale2 * (m_dy * NSM - (m_jlineRow * m_dy - m_dy / 2)) / m_dy);
      int yp1 = yp;
      g.drawLine (xp, yp, xp1, yp1);
    }

    if (m_icolumn > 0)
    {
      g.setColor (new Color (0, 250, 250));
      int yp = (int) yor;
      int yp1 = hgt - yindent;
      // Reduces to xor + scale1 * (m_icolumn - 0.5), the middle of the m_icolumn-th column from
      // the left.
      int xp = (int) (xor + scale1 * ((m_icolumn * m_dx - m_dx / 2) / m_dx));
      int xp1 = xp;
      g.drawLine (xp, yp, xp1, yp1);
    }


    if (xPoly != null)
    {
      Color c = g.getColor ();
      g.setColor (new Color (255, 255, 255));
      Stroke origStroke = g.getStroke ();
      // Dash pattern of 25 units drawn, 10 skipped.
      float dash[] = {25.0f, 10.0f};
      BasicStroke dashed = new BasicStroke (1.0f,
        BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER,
        10.0f, dash, 0.0f);
      g.setStroke (dashed);
      for (DisplayPolygon p : xPoly)
      {
        for (int ivertex = 0; ivertex < p.vertex_x.length; ivertex++)
        {
          // Draw polygon edge and label
          int xp = (int) (xor + scale1 * (p.vertex_x[ivertex] - m_xorg) / m_dx);
          int yp = (int) (yor + scale2 * (m_dy * NSM - (p.vertex_y[ivertex] - m_yorg)) / m_dy);
          int inext = (ivertex + 1) % p.vertex_x.length;
          // inext wraps to 0 only at the last vertex, so the closing edge is drawn only for closed
          // polygons; a single vertex draws nothing unless closed.
          if ((inext > ivertex) || p.closed)
          {
            int xp1 = (int) (xor + scale1 * (p.vertex_x[inext] - m_xorg) / m_dx);
            int yp1 = (int) (yor + scale2 * (m_dy * NSM - (p.vertex_y[inext] - m_yorg)) / m_dy);
            g.drawLine (xp, yp, xp1, yp1);
          }
          // The label sits beside the first vertex.
          if (ivertex == 0)
            g.drawString (p.label, xp + 2, yp - 2);
        }
      }
      // Restores color and stroke so later painting is not dashed.
      g.setColor (c);
      g.setStroke (origStroke);
    }
  }

  // computes the x,y position in the seismic section grid location
  public Point2D.Float getXYvalue (MouseEvent e)
  {

    // Returns grid units counted from the top-left, not world coordinates or flipped y: x 85, xor
    // 35 and scale1 5 give 10.0; the scales come from the latest paint.
    e.consume ();
    // retrieve pointer position when mouse was clicked
    int xp = e.getX ();
    int yp = e.getY ();

    float XVal = (float) ((xp - xor) / scale1);
    float YVal = (float) ((yp - yor) / scale2);
    Point2D.Float pnt = new Point2D.Float (XVal, YVal);
    return pnt;
  }

  public void setPol (ArrayList<DisplayPolygon> p)
  {
    this.xPoly = p;
  }

  public int getM_icolumn ()
  {
    return m_icolumn;
  }

  public void setM_icolumn (int mIcolumn)
  {
    m_icolumn = mIcolumn;
  }

  public int getM_jlineRow ()
  {
    return m_jlineRow;
  }

  public void setM_jlineRow (int mJlineRow, boolean inverse)
  {
    m_jlineRow = mJlineRow;
    // Turns a row counted from the top into the bottom-based index drawContent2D uses: NSM 100 and
    // row 1 give 100; NSM must already be set by setData.
    if (inverse) m_jlineRow = NSM - m_jlineRow + 1;
  }
}
