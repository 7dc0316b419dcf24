package tno.geoenergy.data;

import java.util.Vector;

import tno.geoenergy.tableutil.TableFD;

/**
 * A CSV table of points with a value: x, y, z (depth) and the value, after a header line.
 * The column set is static, so a table with more columns (as the voxet tool saves) is read
 * after colNames, colTypes and editable have been reassigned.
 */
public class InputXyzPropData extends TableFD
{
    public static String colNames[]          = {"X"           ,"Y"           ,"Z"           ,"Value"};
    public static int    colTypes[]          = {TableFD.DOUBLE,TableFD.DOUBLE,TableFD.DOUBLE,TableFD.DOUBLE};
    public static boolean editable[]         = {true          ,true          ,true          ,true};

    public int[] getColTypes()
    {return colTypes;}

    public String[] getColNames()
    {return colNames;}

    public boolean[] getEditable()
    {return editable;}

    /**
     * No column is CATEGORY, so null is enough here.
     */
    public Vector[] getCategories()
    {return null;}

    public InputXyzPropData( String fileName )
    {
        super( fileName, TableFD.CSV );
    }

    public TableFD getTableFD( String filename )
    {
        return new InputXyzPropData( filename );
    }
}
