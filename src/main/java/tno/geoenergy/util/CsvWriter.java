/*
 * Writes the text of StringBuffers to files as bytes in the platform default charset, in four
 * ways. The two write methods log I/O errors and return normally, while write2 and write3 pass
 * them to the caller. The main method builds a 50000 by 1000 table of random floats, writes it
 * once untimed, then logs how long write2 and write3 each take.
 */
package tno.geoenergy.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvWriter {

    private static final Logger logger = LoggerFactory.getLogger(CsvWriter.class); 
    
    /**
     * If the file cannot be opened, nothing is written and the method returns after logging.
     */
    public static void write(String fname, StringBuffer sb) {
        
        FileOutputStream StreamOut=null;
        File file = new File(fname);
        String Str=sb.toString();
        byte[] byteDataOut=Str.getBytes();

        try {
            StreamOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            logger.error("Ex",e);
            return;
        }
        try {
            StreamOut.write(byteDataOut);
        } catch (IOException e) {
            logger.error("Ex",e);
        }
        try {
            StreamOut.close();
        } catch (IOException e) {
            logger.error("Ex",e);
        }               
    }

    /**
     * Buffers are written in list order to one stream; a buffer that fails is logged and the rest
     * are still written.
     */
    public static void write(String fname, List<StringBuffer> sbl) {

        FileOutputStream StreamOut=null;
        File file = new File(fname);

        try {
            StreamOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            logger.error("Ex",e);
            return;
        }
        
        for (StringBuffer sb:sbl) {
            String Str=sb.toString();
            byte[] byteDataOut=Str.getBytes();
            try {
                StreamOut.write(byteDataOut);
            } catch (IOException e) {
                logger.error("Ex",e);
            }
        }
        try {
            StreamOut.close();
        } catch (IOException e) {
            logger.error("Ex",e);
        }               
    }    
    
    public static void write2(String fname, StringBuffer sb) throws IOException
    {
        String Str=sb.toString();
        // Files.write creates the file or truncates an existing one before writing.
        Files.write(Paths.get(fname),Str.getBytes());
    }     
    
    public static void write3(String fname, StringBuffer sb) throws IOException
    {
        // try-with-resources closes the writer even when the write fails.
        try (FileWriter fw = new FileWriter(fname)) {
            String Str=sb.toString();
            fw.write(Str);
        }
    } 
    
    public static void main(String[] args) throws IOException {
        int MAXLINES=50000;
        int MAXCOLUMNS=1000;
        String SEP=",";
        String path="D:\\temp\\test.csv";
        String path2="D:\\temp\\test2.csv";
        String path3="D:\\temp\\test3.csv";
        
        StringBuffer sb=new StringBuffer();
        Random ran=new Random();
        for (int line=0;line<MAXLINES;line++) {
            for (int c=0;c<MAXCOLUMNS;c++) {
                sb.append(ran.nextFloat()+SEP);
            }
            sb.append("\n");
        }

        // The first, untimed write goes to a separate file and is not part of either measurement.
        write(path3,sb);
        Date dNow = new Date( );
        long msecstart=dNow.getTime();        
        write2(path,sb);
        dNow = new Date( );
        long msecafter=dNow.getTime();
        write3(path2,sb);
        dNow = new Date( );
        long msecafter2=dNow.getTime();
        dNow = new Date( );
        dNow.getTime();
        // The first figure is the time of write2, the second that of write3.
        logger.debug("total writing time (mseconds) :"+(msecafter-msecstart));
        logger.debug("total writing time (mseconds) :"+(msecafter2-msecafter));
        

        
    }

}
