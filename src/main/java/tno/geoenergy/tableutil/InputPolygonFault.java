/*
 * Reads a five-column fault table in which the third column, besides X and Y, gives each vertex a
 * polygon id, so one file can hold several fault traces. It reuses the coordinate arrays and
 * getPolygons of InputPolygon and changes only the column layout and initAfterRead. Because the
 * superclass constructor calls initAfterRead, this class's version runs during construction and
 * fills vert_id from the file.
 */
package tno.geoenergy.tableutil;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputPolygonFault extends InputPolygon
{
    private static final Logger logger = LoggerFactory.getLogger( InputPolygonFault.class );

    /**
     * These hide the superclass tables, and the overridden getters below make the table use all
     * five columns.
     */
    public static String colNames[]          = {"X"             ,"Y"             ,"Vert"  ,"dip"  ,"mult"};
    public static int    colTypes[]          = {TableFD.DOUBLE, TableFD.DOUBLE, TableFD.INT,TableFD.DOUBLE,TableFD.DOUBLE};
    public static boolean editable[]         = {true            , true           , true   ,true   ,true };

    public int[] getColTypes()
    {return colTypes;}

    public String[] getColNames()
    {return colNames;}

    public boolean[] getEditable()
    {return editable;}

    public Vector[] getCategories()
    {return null;}

    public InputPolygonFault( String fileName )
    {
        // Goes through the two-argument superclass constructor, which reads the CSV and then calls
        // the overridden initAfterRead.
        super( fileName, TableFD.CSV );
    }

    public TableFD getTableFD( String filename )
    {
        return new InputPolygonFault( filename );
    }

    public InputPolygonFault()
    {
        setReadwritemode( TableFD.CSV );
    }

    public void initAfterRead()
    {
        try
        {
            String s[][] = getData();

            vertex_x = new double[getNumberOfLines()];
            vertex_y = new double[getNumberOfLines()];
            vert_id  = new int[getNumberOfLines()];

            for (int i=0;i<getNumberOfLines();i++ )
            {
                vertex_x[i] = Double.parseDouble( s[i][0] );
                vertex_y[i] = Double.parseDouble( s[i][1] );

                // Vert must be a whole number; a value such as 1.5 throws and, like a bad
                // coordinate, stops parsing at that row.
                vert_id[i] = Integer.parseInt( s[i][2] );
            }
        }
        catch( Exception e )
        {
            logger.error( "Ex", e );
        }
    }

    public static void main( String argv[] )
    {
    }


}
