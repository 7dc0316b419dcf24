/*
 * Holds one polyline or polygon as float vertex arrays with a label and a closed flag; GridGraph
 * reads the fields directly to draw dashed edges.
 */
package tno.geoenergy.gui.gridview;

public class DisplayPolygon
{
  float[] vertex_x = null;

  public float[] getVertex_x ()
  {
    return vertex_x;
  }

  public float[] getVertex_y ()
  {
    return vertex_y;
  }

  public String getLabel ()
  {
    return label;
  }

  float[] vertex_y = null;
  String label = "";
  boolean closed = false;

  public DisplayPolygon ()
  {

  }

  public DisplayPolygon (double[] v_x, double[] v_y, int istart, int iend, String name, boolean closed)
  {
    // Both indices are inclusive, so istart 2 and iend 5 copy four vertices.
    int n = iend - istart + 1;
    vertex_x = new float[n];
    vertex_y = new float[n];
    for (int i = 0; i < n; i++)
    {
      vertex_x[i] = (float) v_x[istart + i];
      vertex_y[i] = (float) v_y[istart + i];
    }
    label = name;
    this.closed = closed;
  }
}
