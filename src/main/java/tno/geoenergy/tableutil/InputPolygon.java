/*
 * Reads a two-column CSV table of X and Y coordinates and turns it into polygons for display. Once
 * the table is loaded, initAfterRead parses every row into parallel vertex arrays and gives each
 * vertex id 0. getPolygons then walks the ids, cuts the vertex list into runs of equal id, and
 * wraps each run through subPolygon as a DisplayPolygon. Subclasses override initAfterRead to fill
 * vert_id from the file, and the constructors rely on that override being the one that runs.
 */
package tno.geoenergy.tableutil;

import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.gridview.DisplayPolygon;

public class InputPolygon extends TableFD 
{
    private static final Logger logger = LoggerFactory.getLogger( InputPolygon.class);

    public static String colNames[]          = {"X coordinate"                  ,"Y coordinate"};
    public static int    colTypes[]          = {TableFD.DOUBLE                  ,TableFD.DOUBLE};
    public static boolean editable[]         = {true                            ,true};

    /**
     * Parallel arrays with one entry per table row; vert_id groups consecutive vertices into
     * separate polygons. All three stay null until initAfterRead runs.
     */
    int   vert_id[] = null;
    double vertex_x[] = null;
    double vertex_y[] = null;

    public int[] getColTypes()
    {return colTypes;}

    public String[] getColNames()
    {return colNames;}

    public boolean[] getEditable()
    {return editable;}

    /**
     * No column has a category type, so there are no combo lists.
     */
    public Vector[] getCategories()
    {return null;}

    public InputPolygon( String fileName )
    {
        super( fileName, TableFD.CSV );
        initAfterRead();
    }

    public InputPolygon( String fileName, int readmode )
    {
        super( fileName, TableFD.CSV );
        initAfterRead();
    }

    public TableFD getTableFD( String filename )
    {
        InputPolygon p = new InputPolygon( filename );
        p.initAfterRead();
        return p;
    }

    /**
     * Builds an empty table with no vertex arrays, so initAfterRead must run before getPolygons.
     */
    public InputPolygon()
    {
        setReadwritemode( TableFD.CSV );
    }

    public void initAfterRead()
    {
        try
        {
            // If a coordinate fails to parse, the loop stops at that row, the exception is logged,
            // and the remaining entries stay 0.
            String s[][] = getData();

            vertex_x = new double[getNumberOfLines()];
            vertex_y = new double[getNumberOfLines()];
            vert_id  = new int[getNumberOfLines()];

            for (int i=0;i<getNumberOfLines();i++ )
            {
                vertex_x[i] = Double.parseDouble( s[i][0] );
                vertex_y[i] = Double.parseDouble( s[i][1] );

                // Every vertex gets id 0, so getPolygons returns the whole list as one polygon
                // named with the plain name.
                vert_id[i] = 0;
            }
        }
        catch( Exception e )
        {
            logger.error( "Ex", e );
        }
    }

    public DisplayPolygon subPolygon( int istart, int iend, String name, boolean closed )
    {
        // Indices refer to the shared coordinate arrays; getPolygons passes inclusive end indices.
        DisplayPolygon p = new DisplayPolygon( vertex_x, vertex_y, istart, iend, name, closed );
        return p;
    }


    /**
     * Appends one polygon per run of equal consecutive vert_id values to aslist, or to a new list
     * when aslist is null. An id above 0 is appended to the name, and id 0 keeps the plain name.
     * Example: ids 1,1,1,2,2 with name F give F1 over vertices 0..2 and F2 over 3..4.
     */
    public ArrayList<DisplayPolygon> getPolygons( ArrayList<DisplayPolygon> aslist, String name, boolean closed )
    {
        if ( aslist == null )
            aslist = new ArrayList<DisplayPolygon>();

        int istart = 0;
        int idstart = 0;
        for (int i=0;i<vert_id.length;i++ )
        {
            if ( i == 0 )
            {
                istart = 0;
                idstart = vert_id[istart];
            }
            else
            if ( idstart != vert_id[i] )
            {
                String namedisplay = name;
                if ( idstart > 0 )
                    namedisplay = namedisplay+idstart;

                DisplayPolygon p = subPolygon( istart, i-1, namedisplay, closed );
                aslist.add( p );

                istart = i;
                idstart = vert_id[i];
            }
        }

        // The last run is added only if it holds at least two vertices, so an empty table or a
        // final single-vertex run adds nothing.
        int iend = vert_id.length-1;
        if ( istart < iend )
        {
            String namedisplay = name;
            if ( idstart > 0 )
                namedisplay = namedisplay+idstart;

            DisplayPolygon p = subPolygon( istart, iend, namedisplay, closed );
            aslist.add( p );
        }

        return aslist;
    }


    public static void main( String argv[] )
    {
    }


}
