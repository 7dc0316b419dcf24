package tno.geoenergy.data.eclipsegrid;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses set filename, call openFileOutput, append text to strBuff, and finish with
 * closeFileOutput. closeFileOutput flushes the rest of the buffer first.
 */
public class DeckWriter {

  /** The Constant logger. */
  private static final Logger logger = LoggerFactory.getLogger(DeckWriter.class);

  /** The streamout. */
  protected FileOutputStream StreamOut = null;
    
    /** The filename. */
    protected String filename = null;
    
    /** The str buff. */
    protected StringBuffer strBuff = null;

    /** The Constant NEXTLINE. */
    public final static String NEXTLINE = "\r\n";

    /**
     * Instantiates a new deck writer.
     */
    public DeckWriter() {
    }

    /**
     * Writes the deck to filename: opens and closes the file, so this base deck is empty.
     * Subclasses override it and fill strBuff in between.
     */
    public void writeFile() throws Exception {
      openFileOutput();
      closeFileOutput();
    }

    /**
     * Open the target file.
     * Initialize the StringBuffer strBuff.
     */
    protected void openFileOutput()    {

      logger.debug("writing opm/grdecl file " + filename); 
      try {
        // Replaces an existing file. On failure an UncheckedIOException is thrown.
        this.StreamOut = new FileOutputStream(this.filename);
      } 
      catch (IOException e) {
          logger.error("Error opening output file: " + this.filename);
          throw new UncheckedIOException("Error opening output file: " + this.filename, e);
      }
      this.strBuff = new StringBuffer();
    }

    /**
     * Completes the target file.
     */
    protected void closeFileOutput() {

      //Write remaining data to output
      this.appendStringBuffer();

      // Close the file
      try {
        this.StreamOut.close();
      } catch (IOException e) {
        logger.error("Ex", e);
      }

    }

    /**
     * Append string buffer.
     */
    protected void appendStringBuffer() {

      String Str = this.strBuff.toString();
      // Uses the platform default charset.
      byte[] byteDataOut = Str.getBytes();

      // Write the buffer to disk
      try {
        this.StreamOut.write(byteDataOut);
      } 
      catch (IOException e) {
        logger.error("Error writing to output file " + this.filename);
        throw new UncheckedIOException("Error writing to output file " + this.filename, e);
      }
      // A fresh buffer means each text is written only once.
      this.strBuff = new StringBuffer();
    }

}
