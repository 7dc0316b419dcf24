/*
 * Describes a six-column row of a flow constraints schedule and supplies starting data for a new
 * project. The column arrays are parallel and indexed by column position, and unlike the other
 * rows here no grid or editable flags are passed to Row. The list constructor hands its values to
 * the inherited setValues once this() has built the columns. getNewProjectValues builds two
 * one-row schedules, one from each default array.
 */
package jaldavo.gui.spreadsheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;

public class FlowProfileRow
    extends Row
{
    private final static String     myTitle          = "flow constraints schedule";
    private final static String[]   myColNames       =
        { "year",
          "month",
          "day",
          " target flow rate\n(+ve: inj) [m3/h]",
          " bhp min (prod)\nor max (inj) [Bar]",
          "injection temp\n(prod: -1) [°C]"
    };

    /**
     * Defaults for the first schedule: a positive rate, which the column title marks as injection,
     * and an injection temperature of 30.
     */
    private final static String[]   myDefaultValues  =
        { "2020",
          "1",
          "1",
          "300",
          "260",
          "30"
    };

    /**
     * Defaults for the second schedule: a negative rate, 175 in the pressure column and -1 in the
     * temperature column, the value the title reserves for production.
     */
    private final static String[]   myDefaultValues2 =
        { "2020",
          "1",
          "1",
          "-300",
          "175",
          "-1"
    };

    private final static String[][] myComboOptions   =
        { {},
          {},
          {},
          {},
          {},
          {}
    };

    private final static int[]      myFormats        =
        { 2,
          2,
          2,
          1,
          1,
          1
    };

    public FlowProfileRow()
    {
        super( myTitle, myColNames, myDefaultValues, myComboOptions, myFormats );
    }

    public FlowProfileRow(
            List< String > values )
    {
        this();
        setValues( values );
    }

    @Override
    public Row defaultRow()
    {
        return new FlowProfileRow( defaultValues );
    }

    @Override
    public Row newRow(
            List< String > values )
    {
        return new FlowProfileRow( values );
    }

    /**
     * Returns a two-element Vector with one single-row table each: element 0 is
     * [[2020,1,1,300,260,30]] and element 1 is [[2020,1,1,-300,175,-1]].
     */
    public static Vector< List< List< String > > > getNewProjectValues()
    {
        Vector< List< List< String > > > list = new Vector<>();
        // Each outer and inner list is added before get(0) or get(1) is called on it; otherwise
        // those calls would throw IndexOutOfBoundsException.
        list.add( new ArrayList<>() );
        list.get( 0 ).add( new ArrayList<>() );
        list.add( new ArrayList<>() );
        list.get( 1 ).add( new ArrayList<>() );
        for ( int i = 0; i < myDefaultValues.length; i++ )
            list.get( 0 ).get( 0 ).add( myDefaultValues[ i ] );
        for ( int i = 0; i < myDefaultValues2.length; i++ )
            list.get( 1 ).get( 0 ).add( myDefaultValues2[ i ] );
        return list;
    }

}
