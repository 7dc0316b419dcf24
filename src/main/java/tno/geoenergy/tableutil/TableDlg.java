/*
 * Shows the text data of a TableFD in an editable modal Swing table and writes the edits back when
 * the user presses OK. The constructor binds the data through connectdata, which subclasses may
 * override, and initialize then sizes the undo buffers and builds the table model, column editors
 * and buttons. showDialog blocks until OK or CANCEL hides the dialog, and only after OK does
 * updateData copy every cell into the data so that SaveFile can store it. When table dimensions
 * may change, a right-click menu copies, pastes and deletes rows with one level of undo, and keeps
 * nrows equal to the row count of the model.
 */
package tno.geoenergy.tableutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableDlg extends JDialog
{
    private final static Logger logger = LoggerFactory.getLogger( TableDlg.class );



    JTextField LengthField = null;

    JTable table;
    SimpleTableModel tableModel;
    /**
     * The table behind the dialog; connectdata sets it before initialize reads it.
     */
    protected TableFD data;

    Object StoredObject;
    Object UndoObject;
    /**
     * UndoVector holds the last deleted row and StoredVector the copied row, each sized to ncols.
     */
    Object UndoVector[];
    Object StoredVector[];
    boolean RowStored = false;

    /**
     * CanUndo marks a pending undo, DeleteUndo or InsertUndo tells which action it reverses, and
     * lr holds that row index.
     */
    boolean CanUndo = false;
    boolean FieldUndo = false;
    boolean InsertUndo = false;
    boolean DeleteUndo = false;

    private JPopupMenu tablePopup;

    int lc = 0;
    int lr = 0;
    /**
     * nrows tracks row inserts and deletes so that updateData knows how many rows to copy.
     */
    int ncols, nrows;

    Object m_project;

    JScrollPane tablePane;

    /**
     * Set only by the OK and CANCEL buttons and read by showDialog after the modal dialog closes.
     */
    private boolean ok = false;

    private boolean changeTableDimensions = false;

    JScrollPane VelocityTablePane;

    public TableDlg( Frame aParent, Object myProject, String title, boolean changeTableDimensions )
    {
        super( aParent, title, true );
        this.changeTableDimensions = changeTableDimensions;
        m_project = myProject;
        // connectdata must run before initialize, which takes its row and column counts from data.
        connectdata( myProject );
        initialize();
    }

    public void connectdata( Object myProject )
    {
        data = (TableFD) myProject;
    }

    public boolean showDialog()
    {
        // The dialog is modal, so this call returns only after a button hides it.
        setVisible(true);
        if( ok )
        {
            updateData();
            data.SaveFile();
        }
        return ok;
    }

    private void initialize()
    {
        // Requires at least one row, because the column count is taken from row 0.
        nrows = data.getData().length;
        ncols = data.getData()[0].length;

        UndoVector = new Object[ncols];
        StoredVector = new Object[ncols];

        // The popup exists only in this mode, and the mouse listener below is attached only in
        // this mode too, so tablePopup is never shown while it is null.
        if( changeTableDimensions )
            tablePopup = maketablePopup();

        JPanel Panel1 = new JPanel();
        JPanel buttonPanel = new JPanel();

        JButton OK = new JButton("OK");
        OK.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Ends any edit in progress so the typed value reaches the model before OK is
                // recorded.
                if( table.getCellEditor() != null )
                    table.getCellEditor().stopCellEditing();
                ok = true;
                setVisible( false );
            }
        } );
        buttonPanel.add( OK );


        JButton CANCEL = new JButton("CANCEL");
        CANCEL.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                ok = false;
                setVisible( false );
            }
        } );
        buttonPanel.add( CANCEL );

        MakeTable();

        tablePane = new JScrollPane( table );

        MouseListener mltable = new MouseAdapter()
        {
            public void mouseReleased( MouseEvent e )
            {
                // A right-button release opens the row menu at the click point.
                if( ( e.getModifiers() & e.BUTTON3_MASK ) == e.BUTTON3_MASK )
                {
                    tablePopup.show( e.getComponent(), e.getX(), e.getY() );
                }
            }
        };

        if( changeTableDimensions )
            table.addMouseListener( mltable );

        Panel1.setLayout( new BorderLayout() );
        Panel1.add( tablePane, BorderLayout.CENTER );
        Panel1.add( buttonPanel, BorderLayout.SOUTH );

        // For example, 2 columns and 10 rows give 240 by 440 pixels.
        Panel1.setSize( new Dimension( (1 + ncols) * 80, (1 + nrows) * 40 ) );

        getContentPane().add( Panel1 );
        pack();
    }

    private void MakeTable()
    {
        Object data2[][] = data.getTableModelData( );

        tableModel = new SimpleTableModel( data2, data.getColNames() );
        tableModel.setEditable( data.getEditable() );

        table = new JTable( tableModel );

        // Category columns get a combo box editor filled from the list at the same index in
        // getCategories(); all other columns keep the default editor.
        for (int j=0;j<ncols;j++)
        {
            if ( data.getColTypes()[j] == TableFD.CATEGORY )
            {
                if( data.getCategories()[j] != null )
                {
                    TableColumnModel tcm = table.getColumnModel();
                    TableColumn tc = tcm.getColumn( j );
                    setUpComboColumn( tc, data.getCategories()[j] );
                } else
                {
                    logger.debug( "no categories specified in class" );
                }
            }
        }

        packTable( table, 2 );

        table.revalidate();
    }

    /**
     * Copies every cell as text into data. Without dimension changes it writes into the existing
     * data array in place; with them it builds a new nrows by ncols array so that inserted or
     * deleted rows fit.
     */
    public void updateData()
    {
        String dlgData[][] = data.getData( );
        if( changeTableDimensions )
            dlgData = new String[nrows][ncols];
        for (int j=0;j<ncols;j++)
        {
            for (int i=0;i<nrows;i++)
            {
                dlgData[i][j]= tableModel.getValueAt(i,j).toString();
                data.setData( dlgData );
            }
        }
    }

    /**
     * The combo box lists the categories in order and becomes the column's cell editor, while the
     * cells themselves show plain text with a tooltip.
     */
    public void setUpComboColumn( TableColumn interColumn, Vector categories )
    {
        JComboBox comboBox = new JComboBox();
        for (int i=0;i<categories.size();i++)
        {
            comboBox.addItem( categories.elementAt(i) );
        }
        interColumn.setCellEditor( new DefaultCellEditor(comboBox) );
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setToolTipText("Click for combo box");
        interColumn.setCellRenderer(renderer);

        // The header tooltip is set only when this column has its own header renderer of type
        // DefaultTableCellRenderer.
        TableCellRenderer headerRenderer = interColumn.getHeaderRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer)
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Click the field to see a list of choices");
    }

    /**
     * Sets the preferred width of each column to the widest of its header and all its cells plus
     * margin on both sides; a widest cell of 60 with margin 2 gives 64. Auto-resize is turned off
     * so these widths are kept.
     */
    private void packTable( JTable table, int margin )
    {
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        for ( int i=0; i < table.getColumnCount(); i++ )
        {
            TableColumn col = table.getColumnModel().getColumn( i );
            TableCellRenderer renderer = col.getHeaderRenderer();
            if( renderer == null )
                renderer =  table.getTableHeader().getDefaultRenderer();

            Component comp = renderer.getTableCellRendererComponent(
                    table, col.getHeaderValue(), false, false, 0, 0 );
            int width = comp.getPreferredSize().width;

            for ( int r=0; r<table.getRowCount(); r++ )
            {
                renderer = table.getCellRenderer( r, i );
                comp = renderer.getTableCellRendererComponent(
                        table, table.getValueAt(r, i), false,
                        false, r, i);
                width = Math.max( width, comp.getPreferredSize().width );
            }

            width += 2 * margin;
            col.setPreferredWidth( width );
        }
    }

    private JPopupMenu maketablePopup()
    {
        JMenuItem menuFieldUndo = new JMenuItem( "Undo" );
        menuFieldUndo.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Only the most recent delete or paste can be undone, and CanUndo is cleared after
                // one undo.
                if( CanUndo )
                {
                    if( DeleteUndo )
                    {
                        // Puts the deleted row back at its old index.
                        tableModel.insertRow( lr, UndoVector );
                        DeleteUndo = false;
                        nrows++;

                    }

                    if( InsertUndo )
                    {
                        // Removes the pasted row, which still sits at the index where it was
                        // inserted.
                        tableModel.removeRow( lr );
                        nrows--;
                        InsertUndo = false;
                    }
                    CanUndo = false;
                }
            }
        } );
        JMenuItem menuRowDelete = new JMenuItem( "Delete Row" );
        menuRowDelete.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                int rr = table.getSelectedRow();
                if( rr >= 0 )
                {
                    // The row's values are saved before removal so that Undo can restore them.
                    for (int cc=0;cc<ncols;cc++)
                    {
                        UndoVector[cc]= table.getValueAt(rr,cc);
                    }

                    tableModel.removeRow( rr );
                    nrows--;
                    lr = rr;
                    CanUndo = true;
                    DeleteUndo = true;
                    InsertUndo = false;
                }
            }
        } );
        JMenuItem menuRowCopy = new JMenuItem( "Copy Row" );
        menuRowCopy.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                int rr = table.getSelectedRow();
                if( rr < 0 )
                    return;
                for (int cc=0;cc<ncols;cc++)
                {
                    // Copies only the values; paste later inserts them at the selected row.
                    StoredVector[cc]= table.getValueAt(rr,cc);
                }
                RowStored = true;
            }
        } );
        JMenuItem menuRowPaste = new JMenuItem( "Paste Row" );
        menuRowPaste.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                int rr = table.getSelectedRow();
                if( rr < 0 || !RowStored )
                    return;
                lr = rr;
                // Inserts the copied values at the index of the selected row.
                tableModel.insertRow( rr, StoredVector );
                CanUndo = true;
                InsertUndo = true;
                DeleteUndo = false;
                nrows++;
            }
        } );
        JPopupMenu Popup = new JPopupMenu("Table Menu");

        Popup.add(menuRowCopy );
        Popup.add(menuRowPaste );
        Popup.add(menuRowDelete );
        Popup.add(menuFieldUndo );

        return Popup;
    }

}
