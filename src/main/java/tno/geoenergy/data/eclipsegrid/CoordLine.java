package tno.geoenergy.data.eclipsegrid;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.properties.Grid2DProperty;

/**
 * The Class CoordLine.
 */
public class CoordLine implements Serializable {
  
  private static final Logger logger = LoggerFactory.getLogger(CoordLine.class);
  
  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = 1L;

    /** The end points of the line. */
    public Point3d p1 = null, p2 = null;

    public Point3d getP1() {
      return p1;
    }

    public Point3d getP2() {
      return p2;
    }
    
    /**
     * Set by the section splitting below; the six-argument constructor leaves it NOT_SPECIFIED.
     */
    public enum Position {NOT_SPECIFIED, ABOVE, BELOW, ON_GRID};
    
    public Position position;
    
    /**
     * Instantiates a new coord line.
     *
     * @param x1 the x1
     * @param y1 the y1
     * @param z1 the z1
     * @param x2 the x2
     * @param y2 the y2
     * @param z2 the z2
     */
    public CoordLine(double x1, double y1, double z1, double x2, double y2, double z2){
      this(x1, y1, z1, x2, y2, z2, Position.NOT_SPECIFIED);
    }
    
    public CoordLine(double x1, double y1, double z1, double x2, double y2, double z2, Position position){
      p1 = new Point3d(x1, y1, z1);
      p2 = new Point3d(x2, y2, z2);
      this.position = position;
    }

    /**
     * Gets the coordLine intersection.
     *
     * @param z the z
     * @return the coordLine intersection
     */
    public Point3f getCoordLineIntersection(double z) {
        // interpolation of intersect point on CoordLine
        Point3f p0 = new Point3f(p1);
        Point3f r = new Point3f(p2);
        r.sub(p0);
        // Fraction of the way from p1 to p2, e.g. p1.z 1000, p2.z 2000 and z 1500 give 0.5. The
        // result is in float precision.
        float p = (float) ((z - p1.z) / (p2.z - p1.z));
        r.scaleAdd(p, p0);
        return r;
    }
    
    /**
     * Gets the coordLine intersection at depth z, stored in r.
     *
     * @param z the z
     * @param r the point receiving the result
     * @return r
     */
    public Point3d getCoordLineIntersection(double z, Point3d r) {
      // Lines whose ends differ by no more than 0.001 in z count as collapsed and return p1.
      if (Math.abs(p1.z - p2.z) > 0.001){
        // interpolation of intersect point on CoordLine
        Point3d p0 = p1;
        // r serves as scratch: it is cleared and then holds p2 - p1 before scaling. p0 is p1
        // itself and is only read.
        r.set(0, 0, 0); r.add(p2);
        r.sub(p0);
        float p = (float) ((z - p1.z) / (p2.z - p1.z));
        r.scaleAdd(p, p0);
      } else {
        // the line has no extent in z, no interpolation is possible
        r.set(p1.x, p1.y, p1.z);
        // The mismatch is only logged; p1 is still returned.
        if (Math.abs(z-p1.z)>0.001){
          logger.debug(" serious error CoordLine.getCoordLineIntersection() collapsed line not corresponding to z (p1,p2, z) "+p1+p2+z);          
        }
      }
      return r;
    }
    /**
     * Static method for returning the four coordlines of a grid cell centered by i and j.
     *
     * @param i the i
     * @param j the j
     * @param coordLine the coord line
     * @param resultinput optional array to fill, a new one is created when null
     * @return the cell coord lines
     */
    static public CoordLine[] getCellCoordLines(int i, int j, CoordLine[][] coordLine, CoordLine[] resultinput) {
      // A passed array is reused and needs at least 4 slots. coordLine must have i+1 and j+1 in
      // range.
      CoordLine [] result = resultinput;
      if (result==null){
        result = new CoordLine[4];   
      }
        result[0] = coordLine[i][j];
        result[1] = coordLine[i + 1][j];
        // The slots go round the cell: 0 (i,j), 1 (i+1,j), 2 (i+1,j+1), 3 (i,j+1).
        result[3] = coordLine[i][j + 1];
        result[2] = coordLine[i + 1][j + 1];
        return result;
    }
    
    /**
     * writes the coordLine in 2Dmap (zmap) ascii format.
     *
     * @param fname the fname
     * @param inverse_y the inverse_y
     */
    public void writeZmap(String fname, boolean inverse_y){
        PrintStream ps = null;
        int pillarcount=0;
        try {
            // Writes to fname plus ".dat", replacing any existing file. An open failure is only
            // logged.
            ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(fname + ".dat")));
                if (inverse_y){
                    // inverse_y negates y. z is always written negated, and the third column is
                    // always 0.
                    ps.println(p1.x + " " + (-p1.y) + " " + pillarcount +" "+ (-1.0*p1.z));
                    ps.println(p2.x + " " + (-p2.y) + " " + pillarcount +" "+ (-1.0*p2.z));
                } else {
                    ps.println(p1.x + " " + p1.y + " " + pillarcount +" "+ (-1.0*p1.z));
                    ps.println(p2.x + " " + p2.y + " " + pillarcount +" "+ (-1.0*p2.z));
                }
            ps.close();
        } catch (FileNotFoundException e) {
            logger.error("Ex", e);
        }

    }
    /**
     * writes the coordLine in 2Dmap (zmap) ascii format.
     *
     * @param fname the fname
     * @param eg the eg
     */
    public void writeZmap(String fname, EclipseGrid eg){
        PrintStream ps = null;
        int pillarcount=0;
        try {
            // Writes the same output as writeZmap(fname, false).
            ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(fname + ".dat")));
            ps.println(p1.x + " " + p1.y + " " + pillarcount +" "+ (-1.0*p1.z));
            ps.println(p2.x + " " + p2.y + " " + pillarcount +" "+ (-1.0*p2.z));
            ps.close();
        } catch (FileNotFoundException e) {
            logger.error("Ex", e);
        }
    }

  /**
   * Checks whether both end points coincide with those of cl2.
   *
   * @param cl2 the other line
   * @return true if both end points are within a small distance
   */
  public boolean equalsLine(CoordLine cl2) {
    // Absolute tolerance of 1e-5. Ends are compared p1 with p1 and p2 with p2, so a reversed line
    // does not match.
    double tiny = 0.00001;
    return (p1.distance(cl2.p1)<tiny && p2.distance(cl2.p2)<tiny);
  }

  /**
   * Splits the line into sections above and below the value.
   *
   * @param value the z value
   * @return the sections with set position
   */
  public List<CoordLine> getAboveAndBelowValueSections(double value) throws InvalidParameterException {
    List<CoordLine> sections = new ArrayList<CoordLine>();
    // A product of zero or more means no strict crossing, so there is no split. With p1.z 900,
    // p2.z 1100 and value 1000 the product is -10000, and the line is split at z 1000.
    if ((p1.z-value)*(p2.z-value) >= 0){
      // p1 and p2 are both on the same side of the value
      sections.add(getAboveBelowDefaultValueSection(p1, p2, value));
    } else {
      // The intersection is computed in double precision, with z set exactly to the value.
      Point3d intersectionPoint = new Point3d();
      intersectionPoint.interpolate(p1, p2, (value - p1.z) / (p2.z - p1.z));
      intersectionPoint.z = value;
      sections.add(getAboveBelowDefaultValueSection(p1, intersectionPoint, value));
      sections.add(getAboveBelowDefaultValueSection(intersectionPoint, p2, value));
    }
    return sections;
  }

  /**
   * Splits the line into sections above and below the grid's default value plus margin.
   *
   * @param grid the grid
   * @param margin the margin
   * @return the sections with set position
   * @throws NotImplementedException when the grid values are used
   */
  public List<CoordLine> getAboveAndBelowGridSections(Grid2DProperty grid, double margin) throws NotImplementedException {
    // Only the grid's single default value is supported.
    if(grid.isUsegrid()) {
      throw new NotImplementedException("'getAboveAndBelowGridSections' in 'CoordLine.java' is not implemented for using grid values.");
    }
    return getAboveAndBelowValueSections(grid.getDefaultValue()+margin);
  }

  /**
   * Creates a section between two points that lie on the same side of the value.
   *
   * @param point1 the first point
   * @param point2 the second point
   * @param value the z value
   * @return the section with set position
   * @throws InvalidParameterException when the points lie on different sides of the value
   */
  private static CoordLine getAboveBelowDefaultValueSection(Point3d point1, Point3d point2, double value) throws InvalidParameterException {
    // Rejects a section only when its ends lie strictly on opposite sides; touching the value is
    // allowed.
    if ((point1.z-value)*(point2.z-value) < 0) {
      throw new InvalidParameterException("Trying to create invalid section in 'Coordline.getAboveBelowValueSection()'");
    }
    Position position;
    // Exact equality, so a section only counts as ON_GRID when both ends are exactly at the value.
    if (point1.z == point2.z && point1.z == value) {
      position = Position.ON_GRID;
    } else if (Math.min(point1.z, point2.z) < value) {
      position = Position.ABOVE;
    } else {
      position = Position.BELOW;
    }
    return new CoordLine(point1.x, point1.y, point1.z, point2.x, point2.y, point2.z, position);
  }
}
