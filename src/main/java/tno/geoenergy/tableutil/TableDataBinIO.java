/*
 * Writes and reads table rows in a compact binary file: an int row count, then the fields of each
 * row in column order, encoded by column type through ByteBufferHelper. writeData and readData
 * handle a whole table in one call. Alternatively, an instance opens a file and writes the count
 * header, callers append rows through its buffer with the static write, and closeFileForAppend
 * finishes the file. Reading needs the same colTypes that were used for writing, because the file
 * stores no column types.
 */
package tno.geoenergy.tableutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.util.ByteBufferHelper;

public class TableDataBinIO
{
    private final static Logger logger = LoggerFactory.getLogger( TableDataBinIO.class );

    /**
     * Reset to 0 by the constructor, writeData and readData, and incremented once per field
     * handled; it is shared by every call and instance.
     */
    static public int icount = 0;

    /**
     * Writes one row; only the first colTypes.length values are written, and extra values are
     * skipped without being counted.
     */
    public static void write( int[] colTypes, String values[], ByteBufferHelper buffer )  throws IOException
    {
        for (int i=0;i<values.length;i++ )
        {
            if ( i < colTypes.length )
            {
                if (  colTypes[i] == TableFD.DOUBLE )
                {
                    // DOUBLE columns are stored as 4-byte floats, so reading back gives float
                    // precision: 1.23456789 returns as 1.2345679.
                    float v = Float.parseFloat( values[i]);
                    buffer.putFloat( v );
                }else if (  colTypes[i] == TableFD.INT )
                {
                    // INT text is parsed as a float and rounded, so "3.6" is stored as 4 and "2"
                    // as 2.
                    float v = Float.parseFloat( values[i]);
                    buffer.putInt( Math.round(v) );
                }else if (  colTypes[i] == TableFD.STRING )
                {
                    buffer.putString( values[i] );
                }else if (  colTypes[i] == TableFD.BOOLEAN )
                {
                    // BOOLEAN and CATEGORY values are stored as text, in the same way as STRING.
                    buffer.putString( values[i] );
                } else if ( colTypes[i] == TableFD.CATEGORY ) {
                    buffer.putString( values[i] );
                }

                // Counted even for an unknown column type, which writes nothing.
                icount++;
            }
        }
    }

    /**
     * Writes a raw row of floats with no column types, so a reader must treat each field as
     * DOUBLE.
     */
    public static void write( float values[], ByteBufferHelper buffer )  throws IOException
    {
        for (int i=0;i<values.length;i++ )
        {
            buffer.putFloat( values[i] );
            icount++;
        }
    }


    /**
     * Writes one row of two DOUBLE columns into each of 200 files that are held open at once, then
     * closes them all.
     */
    public static void main( String argv[] )
    {
        String dirname = "d:/0-spool/";
        int coltypes[] = { TableFD.DOUBLE, TableFD.DOUBLE };
        int nsamp = 1;
        String data[] = {"0.1", "0.2"};

        // easy synthetic test
        // open 200 files
        TableDataBinIO t[] = new TableDataBinIO[200];
        for (int i=0;i<200;i++ )
        {
            try
            {
                t[i] = new TableDataBinIO ( dirname + " file" + i, nsamp );
            }   catch (IOException e) {
                logger.error( "Ex", e );
            }


        }

        // write to 200 files
        for (int i=0;i<200;i++ )
        {
            for (int j=0;j<nsamp ;j++ )
            {
                try
                {
                    write( coltypes, data, t[i].buffer );
                }  catch (IOException e) {
                    logger.error( "Ex", e );
                }
            }
        }

        // close 200 files
        for (int i=0;i<200;i++ )
        {
            try
            {
                t[i].closeFileForAppend();
            }   catch (IOException e) {
                logger.error( "Ex", e );
            }
        }
    }

    /**
     * Fills values in place from the buffer in colTypes order, and an unknown type leaves its
     * entry null; values needs at least colTypes.length slots.
     */
    private static void read( int colTypes[], String values[], ByteBufferHelper buffer )  throws IOException
    {
        for (int i=0;i<colTypes.length;i++ )
        {
            if (  colTypes[i] == TableFD.DOUBLE )
            {
                float v = buffer.getFloat( );
                // Numbers come back as text; for example, a stored 0.2f gives "0.2".
                values[i] = new String( "" + v );
            }else if (  colTypes[i] == TableFD.INT )
            {
                int ii = buffer.getInt( );
                values[i] = new String( "" + ii );
            }else if (  colTypes[i] == TableFD.STRING )
            {
                String s = buffer.getString();
                values[i] = s ;
            }else if (  colTypes[i] == TableFD.BOOLEAN )
            {
                String s = buffer.getString();
                values[i] = s ;
            } else if ( colTypes[i] == TableFD.CATEGORY ) {
                String s = buffer.getString();
                values[i] = s ;
            }

            icount++;
        }
    }

    File output = null;
    FileOutputStream outputStream = null;
    FileChannel channel = null;
    ByteBufferHelper buffer = null;

   /**
    * The nsamples header is written before any row, and readData reads exactly that many rows, so
    * callers must append that many rows before closing.
    */
   public TableDataBinIO( String fileName, int nsamples ) throws IOException
    {
        output = new File( fileName );
        outputStream = new FileOutputStream( output );
        channel = outputStream.getChannel();
        buffer = new ByteBufferHelper(channel);
        buffer.putInt( nsamples );
        icount = 0;
    }

    public void closeFileForAppend() throws IOException
    {
        // flipwrite runs while the channel is still open, since the buffer was built on that
        // channel; only then are the channel and stream closed.
        buffer.flipwrite();
        channel.close();
        outputStream.close();
    }

    public static void writeData( String data[][],String fileName, int colTypes[] ) throws IOException
    {
        File output = new File( fileName );
        FileOutputStream outputStream = new FileOutputStream( output );
        FileChannel channel = outputStream.getChannel();
        try
        {
            ByteBufferHelper buffer = new ByteBufferHelper(channel);
            int length = data.length;
            // The header is the row count; each row then takes the fields listed in colTypes.
            buffer.putInt( data.length );
            icount = 0;
            for (int i=0;i<data.length;i++ )
            {
                write( colTypes, data[i], buffer );
            }
            buffer.flipwrite();
        } finally {
            channel.close();
            outputStream.close();
        }
    }

    /**
     * Returns one String row per stored row, each with colTypes.length fields. If the file cannot
     * be opened it returns null; if reading fails partway, the error is logged and the later rows
     * stay filled with nulls.
     */
    public static String[][] readData( String fileName, int colTypes[] )
    {
        FileInputStream is = null;
        FileChannel channel = null;
        String data[][] = null;

        try
        {
            File f= new File( fileName );
            is = new FileInputStream( f );
            channel = is.getChannel();
            ByteBufferHelper buffer = new ByteBufferHelper(channel);
            buffer.clearread();
            int nlines = buffer.getInt();
            // The row count comes from the file header, while the column count comes from the
            // caller.
            data = new String[nlines][colTypes.length];

            icount = 0;
            for (int i=0;i<data.length;i++ )
            {
                read( colTypes, data[i], buffer );
            }
        } catch (IOException e) {
            logger.error( "Ex", e );
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    logger.error( "Ex", e );
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error( "Ex", e );
                }
            }
        }

        return data;
    }
}
