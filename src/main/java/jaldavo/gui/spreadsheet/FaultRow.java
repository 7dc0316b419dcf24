/*
 * Defines the row type for an optional table of faults in a spreadsheet. Five parallel static
 * arrays, all indexed by column position and so required to have the same length, describe the
 * columns: titles, defaults, combo choices, format codes, and grid and editable flags. The base
 * Row constructor takes these arrays. The list constructor then overwrites each column value in
 * order, and any trailing column the list does not reach falls back to its default.
 */
package jaldavo.gui.spreadsheet;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import tno.geoenergy.gui.componentfx.spreadsheetutil.Row;

public class FaultRow
    extends Row
{
    private final static String             myTitle             = "faults (optional)";
    private final static String[]           myColNames          =
        { "fault name",
          "shape file",
          " porosity\n[fraction]",
          "permeability\n     [mD]",
          "rock matrix thermal\n  conduct [W/Km]" };

    private final static String[]           myDefaultValues     =
        { "fault 1",
          "select shape file..",
          "0.01",
          "0.01",
          "4.0" };

    private final static String[][]         myComboOptions      =
        { {},
          {},
          {},
          {},
          {} };

    private final static int[]              myFormats           =
        { 5,
          3,
          1,
          1,
          1 };

    /**
     * Only the shape file column is flagged here; what the flag changes is decided by Row.
     */
    private final static boolean[]          isGridColumns       =
        { false,
          true,
          false,
          false,
          false };

    private final static boolean[]          isEditableColumns   =
        { true,
          true,
          true,
          true,
          true };

    public FaultRow()
    {
        super( myTitle, myColNames, myDefaultValues, myComboOptions, myFormats, isGridColumns, isEditableColumns );
    }

    public FaultRow(
            List< String > values )
    {
        // this() must run first so that Row has created colProperties before the loop writes into
        // it. A two-element list, for example, sets columns 0 and 1 and resets columns 2 to 4 to
        // "0.01", "0.01" and "4.0".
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
        return new FaultRow( defaultValues );
    }

    @Override
    public Row newRow(
            List< String > values )
    {
        return new FaultRow( values );
    }

}
