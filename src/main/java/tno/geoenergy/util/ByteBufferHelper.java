/*
 * Wraps a FileChannel with a 64 KiB heap buffer for sequential binary writing and reading of
 * big-endian primitives. The put methods append to the buffer and flush it through flipwrite
 * whenever the next value would not fit, so the last partial buffer reaches the channel only when
 * the caller calls flipwrite itself. The get and skip methods refill the buffer through
 * clearreadremaining, which first moves the channel back over the unread bytes, so a value that
 * straddles the buffer end is read whole. Offset counts the bytes consumed by the get and skip
 * methods. Strings are stored as an int length followed by one int per byte.
 */
package tno.geoenergy.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ByteBufferHelper {
    private ByteBuffer buffer;
    private FileChannel channel;
    private long offset =0;
    /**
     * Capacity of each instance's buffer and of the skip scratch array: 0x10000 is 65536 bytes.
     */
    static int LENGTHBUF=0x10000;
    static int MAXLENGTHBUF=0x7FFFFFF7;
    /**
     * Shared by all instances; the skip methods copy bytes into it only to move past them.
     */
    static  byte[] skipbuf = new byte[LENGTHBUF];
    
    public ByteBufferHelper(FileChannel channel) throws IOException{
        this.channel=channel;
        buffer = ByteBuffer.allocate(LENGTHBUF);   
    }


    public static void main(String[] args) {
    }


    public ByteBuffer getBuffer() {
        return buffer;
    }
    
    /**
     * Flip limits the buffer to the bytes written so far, and clear readies it for the next puts.
     */
    public void flipwrite() throws IOException {
        buffer.flip();
        channel.write(buffer);
        buffer.clear();
    }

    public void clearread() throws IOException {
        buffer.clear();
        channel.read(buffer);
        // Position is reset to 0 rather than flipped, so the limit stays at capacity whatever the
        // read returned.
        buffer.position(0);
    }
    
    public void clearreadremaining() throws IOException {
        // rewind the channel over the unread bytes so they are read again
        long pos=channel.position();
        // Example: channel at 65536 with 3 unread bytes moves back to 65533, so those 3 bytes
        // start the refilled buffer.
        channel.position(pos-buffer.remaining());
        buffer.clear();
        channel.read(buffer);
        buffer.position(0);   
    }

    public void putLong(long l) throws IOException {
        // Flushing first keeps a value from being split across two writes.
        if (buffer.remaining() < 8) {
            flipwrite();
        }
        buffer.putLong(l);    
        
    }

    public void putInt(int l) throws IOException {
        if (buffer.remaining() < 4) {
            flipwrite();
        }
        buffer.putInt(l);    
        
    }
    public void putFloat(float l) throws IOException {
        if (buffer.remaining() < 4) {
            flipwrite();
        }
        buffer.putFloat(l);    
        
    }
    public void putDouble(double l) throws IOException {
        if (buffer.remaining() < 8) {
            flipwrite();
        }
        buffer.putDouble(l);    
        
    }
    
    public void putBytes(byte bytes[]) throws IOException {
        // Flushing empties the buffer, so an array fits only if it is no longer than the buffer's
        // capacity.
        if (buffer.remaining() < bytes.length) {
            flipwrite();
        }
        buffer.put(bytes);    
        
    }
    

    public void putString(String l) throws IOException {
        // Each byte is widened to a full int, so "ab" takes 4 + 2 * 4 = 12 bytes; getBytes uses
        // the platform default charset.
        byte b[]=l.getBytes();
        putInt(b.length);
        for (int k=0;k<b.length;k++ ) {
            putInt(b[k]);
        }
    }

    public int getInt() throws IOException {
        if (buffer.remaining()<4) {
            clearreadremaining();
           }
        offset=offset+4;
        return buffer.getInt();
    }

    public long getLong() throws IOException  {
        if (buffer.remaining()<8) {
            clearreadremaining();
           }
        offset=offset+8;
        return buffer.getLong();
    }

    public float getFloat() throws IOException  {
        if (buffer.remaining()<4) {
            clearreadremaining();
           }
        offset=offset+4;
        return buffer.getFloat();
    }
    public byte getByte()  {
        offset=offset+1;
        return buffer.get();
    }
    public double getDouble() throws IOException {
        if (buffer.remaining()<8) {
            clearreadremaining();
           }
        offset=offset+8;
        return buffer.getDouble();
    }
 
    /**
     * Consumes n * 4 bytes in chunks no larger than what is left in the buffer; for n = 20000 it
     * moves past 80000 bytes over at least two refills.
     */
    public void skipFloat(int n) throws IOException {

        int m=0;
        int totalremain=n*4;
        while (totalremain>0){
            // A refill happens only when the buffer is empty, so the rewind in clearreadremaining
            // moves back by zero bytes here.
            if (buffer.remaining() < 1) {
                
                clearreadremaining();
            }

            m=Math.min(buffer.remaining(),totalremain);
            buffer.get(skipbuf,0,m);
            totalremain=totalremain-m;
        }
        offset = offset + n * 4;
    }
    public void skipInt(int n) throws IOException {

        int m=0;
        int totalremain=n*4;
        while (totalremain>0){
            if (buffer.remaining() < 1) {
                
                clearreadremaining();
            }

            m=Math.min(buffer.remaining(),totalremain);
            buffer.get(skipbuf,0,m);
            totalremain=totalremain-m;
        }
        offset = offset + n * 4;
    }
    
    /**
     * Reverses putString: an int count, then one int per character cast back to a byte, with
     * offset advanced by (nk + 1) * 4.
     */
    public String getString() throws IOException {
        
        
        if (buffer.remaining()<4) {
            clearreadremaining();
           }
        int nk=buffer.getInt();
        // The refill makes the nk ints that follow available after the length int.
        if (buffer.remaining()<nk*4) {
            clearreadremaining();
           }        
        byte[] b=new byte[nk];
        for (int k=0;k<nk;k++) {
         b[k]=(byte)buffer.getInt();
        }
        offset=offset+(nk+1)*4;
        return new String(b);
    }

    /**
     * Maps each raw byte to one char through getByte, which also advances offset by one per byte.
     */
    public String getStringBytes(int nrBytes) throws IOException {
        if (buffer.remaining()<nrBytes) {
            clearreadremaining();
        }
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<nrBytes;i++)
        {
            sb.append(new Character((char) getByte()));
        }
        return sb.toString();
    }
    public long getOffset() {
        return offset;
    }


    public void setOffset(long offset) {
        this.offset = offset;
    }
    
    
}
