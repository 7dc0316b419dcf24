/*
 * Holds an ordered list of DataBlock entries, each a key with a start and end row; add builds an
 * entry from its parts, and getAsStringArray collects the keys in order.
 */
package tno.geoenergy.tableutil;

import java.util.Vector;

public class DataBlocks extends Vector
{
    public void add( String key, int irowstart, int irowend )
    {
        DataBlock db = new DataBlock( key, irowstart, irowend );
        this.add( db );
    }

    public DataBlock getDataBlock( int i)
    {
        return (DataBlock )get(i);
    }

    public String[] getAsStringArray()
    {
        // Stays null for an empty list, so callers get null rather than a zero-length array.
        String s[] = null;
        if ( size() > 0 )
        {
            s = new String[size()];
            for (int i=0;i<size();i++ )
                s[i] = getDataBlock(i).getKey();
        }
        return s;
    }



    public static void main( String argv[] )
    {

    }




}
