/*
 * Opens a TableFD in the table dialog with the row copy, paste, delete and undo menu enabled.
 */
package tno.geoenergy.tableutil;

import java.awt.Frame;

public class InputTableDialog extends TableDlg
{
    public InputTableDialog( Frame aParent, TableFD fd, String dialogname )
    {
        super( aParent, fd, dialogname, true );
    }

    public void connectdata( Object myProject )
    {
        data = (TableFD) myProject;
    }


}
