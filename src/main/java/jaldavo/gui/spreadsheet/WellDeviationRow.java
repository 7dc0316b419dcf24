/*
 * Describes a five-column deviation-survey row and supplies new-project data for two tables. After
 * this() lets Row build the columns, the list constructor delegates to the inherited setValues.
 * getNewProjectValues starts both tables from either the 3000 m default point or a row of zeros,
 * depending on its flag.
 */
package jaldavo.gui.spreadsheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;

public class WellDeviationRow
    extends Row
{
    private final static String     myTitle             = "well trajectory (deviation survey)";
    private final static String[]   myColNames          =
        { " vertical depth\n(below RKB) [m]",
          "X offset [m]",
          "Y offset [m]",
          "Z [m]",
          "MD [m]"
    };

    /**
     * The default point lies 3000 m down with no offsets, so the depth, Z and MD columns all hold
     * 3000.
     */
    private final static String[]   myDefaultValues     =
        { "3000",
          "0",
          "0",
          "3000",
          "3000"
    };

    private final static String[][] myComboOptions  =
        { {},
          {},
          {},
          {},
          {}
    };

    private final static int[]      myFormats       =
        { 1,
          1,
          1,
          1,
          1
    };

    private final static boolean[]  isGridColumns      =
        {
          false,
          false,
          false,
          false,
          false
        };
        
    /**
     * Only depth and the two offsets can be edited; Z and MD get their values from defaults or
     * from the list passed in.
     */
    private final static boolean[]  isEditableColumns  =
        {
          true,
          true,
          true,
          false,
          false
        };
        
    private final static String[] topRowValues =
        { "0",
          "0",
          "0",
          "0",
          "0"
        };

    public WellDeviationRow()
    {
        super( myTitle, myColNames, myDefaultValues, myComboOptions, myFormats, isGridColumns, isEditableColumns );
    }

    public WellDeviationRow(
            List< String > values )
    {
        this();
        setValues( values );
    }

    @Override
    public Row defaultRow()
    {
        return new WellDeviationRow( defaultValues );
    }

    @Override
    public Row newRow(
            List< String > values )
    {
        return new WellDeviationRow( values );
    }

    /**
     * Starts from the 3000 m default row rather than the zero row.
     */
    public static Vector< List< List< String > > > getNewProjectValues()
    {
        return getNewProjectValues( false );
    }
    
    /**
     * Builds a Vector of two tables with one row each, both rows holding the same values chosen by
     * topRow. true gives [0,0,0,0,0] in each row, and false gives [3000,0,0,3000,3000].
     */
    public static Vector< List< List< String > > > getNewProjectValues( boolean topRow )
    {
        Vector< List< List< String >> > list = new Vector<>();
        list.add( new ArrayList<>() );
        list.get( 0 ).add( new ArrayList<>() );
        list.add( new ArrayList<>() );
        list.get( 1 ).add( new ArrayList<>() );
        String[] values;
        if (topRow)
            values = topRowValues;
        else
            values = myDefaultValues;
        // Each loop fills its own list, so the two rows are separate list objects even though they
        // share the String elements.
        for ( int i = 0; i < values.length; i++ )
            list.get( 0 ).get( 0 ).add( values[ i ] );
        for ( int i = 0; i < values.length; i++ )
            list.get( 1 ).get( 0 ).add( values[ i ] );
        return list;
    }

}
