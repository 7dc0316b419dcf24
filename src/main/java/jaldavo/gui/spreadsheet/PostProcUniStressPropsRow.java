/*
 * Describes an eight-column row of per-layer rock and fault properties for post-processing.
 * Parallel static arrays give each column's title, default, combo choices, format code and flags.
 * Rows are built by the base Row constructor and then filled from a list, with any gaps taken from
 * the defaults. The new-project data holds a single row, whereas the title asks for as many rows
 * as the 3D model has layers.
 */
package jaldavo.gui.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;

public class PostProcUniStressPropsRow
    extends Row
{
    private final static String myTitle             = "layer properties (number of layers must match number of 3D static model layers)";
    private final static String[] myColNames        = { "Young's modulus\n         [GPa]",
            "poison's\n ratio [-]",
            "uniaxial thermal\n   expansion [-]",
            "Cohesion\n   [MPa]",
            "K0\n[-]",
            "K1\n[-]",
            "friction angle\n   [degrees]",
            "fault dip\n   [degrees]"
    };

    /**
     * Defaults are kept as strings, such as "1e-5", because every cell is a SimpleStringProperty;
     * this class never parses them.
     */
    private final static String[] myDefaultValues   =
            { "20",
              "0.25",
              "1e-5",
              "1",
              "0.6",
              "0.9",
              "30",
              "-1"
            };

    private final static String[][] myComboOptions = { {},
            {},
            {},
            {},
            {},
            {},
            {},
            {}
    };
            
    private final static int[] myFormats            = { 1,
            1,
            1,
            1,
            1,
            1,
            1,
            1
    };

    /**
     * No column is a grid column, and every column is editable.
     */
    private final static boolean[] isGridColumns = {  false,
            false,
            false,
            false,
            false,
            false,
            false,
            false
    };

    private final static boolean[] isEditableColumns = { true,
            true,
            true,
            true,
            true,
            true,
            true,
            true
    };
    
    public PostProcUniStressPropsRow()
    {
        super( myTitle, myColNames, myDefaultValues, myComboOptions, myFormats, isGridColumns, isEditableColumns );
    }

    public PostProcUniStressPropsRow(
            List< String > values )
    {
        // Values are copied by position. A list of eight or more sets every column and ignores any
        // extras; a list of seven leaves the fault dip at "-1".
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
        return new PostProcUniStressPropsRow( defaultValues );
    }
    
    @Override
    public Row newRow(
            List< String > values )
    {
        return new PostProcUniStressPropsRow( values );
    }

    /**
     * Returns one row copied from myDefaultValues: [[20,0.25,1e-5,1,0.6,0.9,30,-1]].
     */
    public static List<List<String>> getNewProjectValues()
    {
        List< List< String >> list = new ArrayList<>();
        list.add( new ArrayList<>() );
        for (int i = 0; i < myDefaultValues.length; i++)
            list.get( 0 ).add( myDefaultValues[i] );
        return list;
    }
    
}
