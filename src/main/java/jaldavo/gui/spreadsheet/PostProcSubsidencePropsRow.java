/*
 * Describes a two-column row of per-layer compaction coefficients for subsidence post-processing
 * and supplies new-project data. The title requires one row per 3D model layer.
 * getNewProjectValues accordingly returns three rows, the same count as the stack that
 * Model3DRow.getNewProjectValues builds. The column arrays are parallel and indexed by column
 * position, and the list constructor fills any missing trailing values from the defaults.
 */
package jaldavo.gui.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;

public class PostProcSubsidencePropsRow
    extends Row
{
    private final static String myTitle             = "layer properties (number of layers must match number of 3D static model layers)";
    private final static String[] myColNames        = { "        compaction\ncoefficient [x1e-5/bar]",
            "thermal compaction\ncoefficient [x1e-5/K]"
    };

    private final static String[] myDefaultValues   =
            { "1",
              "1.67"
            };

    /**
     * Top and base keep the thermal coefficient of 1.67 but set the compaction coefficient to 0.
     * As a result, only the middle row starts with a nonzero compaction coefficient.
     */
    private final static String[] myDefaultValuesTop =
        { "0",
              "1.67"
            };

    private final static String[] myDefaultValuesBase =
        { "0",
              "1.67"
            };

    private final static String[][] myComboOptions  = { {},
                                                                  {},
                                                                };
        
    private final static int[] myFormats            = { 1,
                                                                1,
                                                              };

    private final static boolean[] isGridColumns = { false,
            false,
    };

    private final static boolean[] isEditableColumns = { true,
            true,
    };
    
    public PostProcSubsidencePropsRow()
    {
        super( myTitle, myColNames, myDefaultValues, myComboOptions, myFormats, isGridColumns, isEditableColumns );
    }

    public PostProcSubsidencePropsRow(
            List< String > values )
    {
        // Each column takes the list value at its position or, past the end of the list, the
        // default. For example, ["2"] gives compaction 2 and thermal 1.67.
        this();
        int i = 0;
        for ( SimpleStringProperty prop : colProperties ) {
            if ( i < values.size() )
                prop.setValue( values.get( i ) );
            else 
                prop.setValue( myDefaultValues[ i ] );
            i++;
        }
    }

    @Override
    public Row defaultRow()
    {
        return new PostProcSubsidencePropsRow( defaultValues );
    }
    
    @Override
    public Row newRow(
            List< String > values )
    {
        return new PostProcSubsidencePropsRow( values );
    }

    /**
     * Returns three rows in top, middle, base order: [[0,1.67],[1,1.67],[0,1.67]]. Each row is a
     * new list copied from its array.
     */
    public static List<List<String>> getNewProjectValues()
    {
        List< List< String >> list = new ArrayList<>();
        list.add( new ArrayList<>() );
        list.add( new ArrayList<>() );
        list.add( new ArrayList<>() );
        for (String s : myDefaultValuesTop)
            list.get( 0 ).add( s );
        for (String s : myDefaultValues)
            list.get( 1 ).add( s );
        for (String s : myDefaultValuesBase)
            list.get( 2 ).add( s );
        return list;
    }
    
}
