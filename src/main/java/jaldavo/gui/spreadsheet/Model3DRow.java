/*
 * Describes a seventeen-column layer row of a 3D model table and supplies a three-layer starting
 * stack for a new project. Column metadata lives in parallel static arrays indexed by column
 * position. The base Row takes these arrays in its constructor and creates colProperties, which
 * the list constructor then fills. Column 2 is the only combo column, offering "thickness" or
 * "base" to match the fourth column's "thickness/base" header.
 */
package jaldavo.gui.spreadsheet;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;

public class Model3DRow
    extends Row
{
    private final static String MY_TITLE = "model layers";
    private final static String[] myColNames = { "layer name",
            "vertical\n  cells",
            "geometry\n  option",
            "thickness\n/base [m]",
            "actnum",
            " initial (surface)\ntemperature [°C]",
            "gradient\n [°C/km]",
            " porosity\n[fraction]",
            "net to gross\n  [fraction]",
            "perm x\n [mD]",
            "perm y\n [mD]",
            "perm z\n [mD]",
            "rock matrix thermal\n  conduct [W/Km]",
            "  water thermal\nconduct [W/Km]",
            "salinity\n [ppm]",
            "rock matrix heat\ncapacity [J/kgK]",
            " rock matrix\ndens [kg/m3]"
    };

    /**
     * Generic layer defaults. They serve both for new rows and as the fallback for short value
     * lists, so the array must keep one entry per column.
     */
    private final static String[] myDefaultValues = { "default layer",
            "20",
            "thickness",
            "100",
            "1",
            "11",
            "34",
            "0.12",
            "0.9",
            "400",
            "400",
            "40",
            "4.0",
            "0.6",
            "70000",
            "1000",
            "2700"
    };

    /**
     * Top and bottom defaults match each other except for the name. Compared with the generic
     * layer they have fewer vertical cells (7 vs 20), are thicker (175 vs 100) and have lower
     * permeabilities (20, 20, 2 vs 400, 400, 40).
     */
    private final static String[] myDefaultValuesAbove = { "top layer",
            "7",
            "thickness",
            "175",
            "1",
            "11",
            "34",
            "0.12",
            "0.9",
            "20",
            "20",
            "2",
            "4.0",
            "0.6",
            "70000",
            "1000",
            "2700"
    };

    private final static String[] myDefaultValuesBelow = { "bottom layer",
            "7",
            "thickness",
            "175",
            "1",
            "11",
            "34",
            "0.12",
            "0.9",
            "20",
            "20",
            "2",
            "4.0",
            "0.6",
            "70000",
            "1000",
            "2700"
    };

    /**
     * Only column 2 lists choices; every other inner array is empty.
     */
    private final static String[][] myComboOptions = { {
            },
            {
              },
            {
                    "thickness", "base"
            },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              },
            {
              }
    };

    private final static int[] myFormats = { 5,
            3,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            1,
            1,
            1,
            1,
            1
    };

    /**
     * Columns 3 through 13 are flagged as grid columns. Name, cell count, geometry option,
     * salinity, heat capacity and density (columns 0 to 2 and 14 to 16) are not.
     */
    private final static boolean[] isGridColumns = { false,
            false,
            false,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false
    };

    private static final boolean[] isEditableColumns = { true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true
    };

    public Model3DRow()
    {
        super( MY_TITLE, myColNames, myDefaultValues, myComboOptions, myFormats, isGridColumns, isEditableColumns );
    }

    public Model3DRow(
            List< String > values )
    {
        // After this() builds the columns, each one is overwritten, either from the list or from
        // myDefaultValues. For example, ["sand"] renames column 0 and resets columns 1 to 16 to
        // the generic layer defaults.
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
        return new Model3DRow( defaultValues );
    }

    @Override
    public Row newRow(
            List< String > values )
    {
        return new Model3DRow( values );
    }

    /**
     * Builds the stack in a fixed order: index 0 is the top layer, 1 the generic layer and 2 the
     * bottom layer. Each row is a fresh list filled element by element, so editing a returned row
     * leaves the static arrays untouched.
     */
    public static List< List< String >> getNewProjectValues()
    {
        List< List< String >> list = new ArrayList<>();
        list.add( new ArrayList<>() );
        list.add( new ArrayList<>() );
        list.add( new ArrayList<>() );
        for ( String s : myDefaultValuesAbove )
            list.get( 0 ).add( s );
        for ( String s : myDefaultValues )
            list.get( 1 ).add( s );
        for ( String s : myDefaultValuesBelow )
            list.get( 2 ).add( s );
        return list;
    }
}
