package tno.geoenergy.data.eclbin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.data.eclipsegrid.EclipseGridWriter;
import tno.geoenergy.data.eclipsegrid.faults.FaultFace;
import tno.geoenergy.staircase.FaultCorners;
import tno.geoenergy.staircase.FaultFacesCorner;
import tno.geoenergy.staircase.FindandSmoothFaults;
import tno.geoenergy.staircase.ProcessStairCaseCorners;
import tno.geoenergy.util.ByteBufferHelper;

/**
 * Reads and writes Eclipse binary files as framed records. Each keyword is a 16-byte header record
 * followed by data records, and each record is enclosed by its byte length before and after.
 */
public class EclBinIO {
    private static final Logger logger = LoggerFactory.getLogger(EclBinIO.class);


    /**
     * Byte length of a keyword header record: 8-byte name, 4-byte count and 4-byte type give 16.
     * Each header is framed by this value as its leading and trailing marker.
     */
    public static final int HEADERNEXTLINE = 16;
    /**
     * Maximum values per data record. It is a sanity bound when reading and the chunk size when
     * writing.
     */
    public static final int MAXBUFFERVALUELENGTH = 1000;
    /**
     * bytesize is the width of one value in a data record. CHAR values are 8-byte strings.
     */
    public enum IOType {
        INTE(4), DOUB(8), LOGI(4), CHAR(8), REAL(4), MESS(0);
        public int bytesize;
        IOType(int size)
        {
            this.bytesize=size;
        }
    }


    /**
     * Incremented by readKeyword for each XCON keyword.
     */
    public static int counter = 0;
    private static boolean EOF = false;
    private static long filesizebytes = 0;


    /**
     * Read and print Eclipse Binary file
     *
     * @param filePath  File path
     * @throws IOException      If the file works with input, and not found or cannot be read
     */
    public static void printFileToConsole(String filePath) throws IOException
    {
        printFileToConsole(filePath, Integer.MAX_VALUE);
    }
    /**
     * Logs each byte as a character, up to the smaller of the file size and bytesToPrint.
     */
    public static void printFileToConsole(String filePath,int bytesToPrint) throws IOException
    {
        FileInputStream inputStream = null;
        FileChannel channel = null;
        File f = new File(filePath);

        inputStream = new FileInputStream(f);
        channel = inputStream.getChannel();
        ByteBufferHelper buffer = new ByteBufferHelper(channel);


        buffer.clearread();
        int itemsOnLine = 100;
        for (int i = 0; i < channel.size()&& i<bytesToPrint; i++) {
            logger.debug((char) buffer.getByte() + " ");
        }

        channel.close();
        inputStream.close();
    }


    /**
     * Read Eclipse Binary file
     *
     * @param file                  File object
     * @param eclKeywordContainer   Container or keywords from Eclipse EGRID files
     * @throws IOException          If the file works with input, and not found or cannot be read
     */
    public static void readEclFile(File file, EclBinKeywordContainer eclKeywordContainer) throws IOException {

        // EOF is static and is left true by the previous file, so it must be reset or the loop
        // would run only once.
        EOF=false;
        FileInputStream inputStream = null;
        FileChannel channel = null;
        logger.debug("Reading '"+ file.getName() +"': ");

        inputStream = new FileInputStream(file);

        channel = inputStream.getChannel();
        try {


        // Used as the container key. For example, "case.unrst" and "CASE.UNRST" both map to
        // "UNRST".
        String fileExtension = FilenameUtils.getExtension(file.getPath()).replaceAll(" ", "").toUpperCase();

        // readKeyword compares offsets against this static size. Because of that, readKeyword only
        // works correctly inside readEclFile, and only one file can be read at a time.
        filesizebytes = file.length();
        ByteBufferHelper buffer = new ByteBufferHelper(channel);


        buffer.clearread();

        // The first int is the leading length marker of the first header record. Every readKeyword
        // call then ends by consuming the leading marker of the next header, so this marker is
        // skipped only once.
        int headerInt = buffer.getInt(); //skip header
        logger.debug("skip header: "+headerInt);


        logger.debug("Reading "+fileExtension+" size (bytes): " + filesizebytes + " keywords:");
        int reportStep =-1;
        boolean newSeq =true;

        while (!EOF) {
            EclBinKeyword eclKeyword = readKeyword(buffer);
            // Each SEQNUM or SEQHDR starts a new step. In UNSMRY the first MINISTEP after SEQHDR
            // shares that step and each later MINISTEP opens another. For example, SEQHDR,
            // MINISTEP, PARAMS, MINISTEP, PARAMS map to steps 0, 0, 0, 1, 1.
            if (eclKeyword.name.contains("SEQNUM") || eclKeyword.name.contains("SEQHDR")){
                reportStep++;
                newSeq = true;
            }
            if (eclKeyword.name.contains("MINISTEP")) {
                if (newSeq){
                    newSeq = false;
                }
                else {
                    reportStep++;
                }
            }

            // Keywords before any sequence marker are stored as step 0, the same step as the first
            // sequence.
            if (reportStep<0) {
                eclKeywordContainer.addKeyword(eclKeyword, fileExtension, 0);
                logger.debug(eclKeyword.name.replaceAll(" ", "") + ",");
            }
            else {
                eclKeywordContainer.addKeyword(eclKeyword, fileExtension, reportStep);
                // Only the first two steps are logged, to keep debug output short.
                if (reportStep<2) {
                    logger.debug(eclKeyword.name.replaceAll(" ", "") + ",");
                }
            }
        }

        logger.debug("number of sequences: " +(reportStep+1));

        } finally {
            channel.close();
            inputStream.close();
        }
    }

    /**
     * Read Eclipse Binary top-level keyword
     *
     * @param buffer file buffer to read
     * @return Eclipse Binary top-level keyword with header and values (values array of native types)
     * @throws IOException  If the file works with input, and not found or cannot be read
     */
    public static EclBinKeyword readKeyword(ByteBufferHelper buffer) throws IOException {

        String keywordname = buffer.getStringBytes(8);
        // Counts XCON headers over all reads since class load. It is static and never reset, and
        // used only in the log line.
        if (keywordname.startsWith("XCON"))
            counter++;
        logger.debug("keywordname:"+keywordname+", "+counter);

        int numOfValues=buffer.getInt();
        // Enum valueOf throws IllegalArgumentException if the 4 type characters do not exactly
        // match one of the IOType names.
        IOType eclFormat= IOType.valueOf(buffer.getStringBytes(4));
        int start_block=buffer.getInt();
        if (start_block!=HEADERNEXTLINE)
            logger.debug("unexpected file reading -start- at position " +buffer.getOffset());
        EclBinKeyword eclKeyword = new EclBinKeyword(keywordname,eclFormat,numOfValues);

        // Reaching the file size right after a header means this keyword has no data records and
        // is the last in the file.
        if (filesizebytes==buffer.getOffset()) {
            EOF = true;
        }
        else {

            int index=0;

            int remNum = numOfValues;
            while (remNum > 0) {
                int bufferLength = buffer.getInt();
                // Value count of this record. For example, a 4000-byte REAL record holds 1000
                // values.
                int bufNum = (bufferLength / eclFormat.bytesize);
                // This check only logs. Reading continues with whatever count the marker gives.
                if (bufNum > MAXBUFFERVALUELENGTH | bufNum < 1) {
                    logger.debug("unexpected file reading -bufsize- at position " + buffer.getOffset());
                }
                for (int i = 0; i < bufNum; i++) {
                    switch (eclFormat) {
                        case INTE:
                            eclKeyword.addValue(buffer.getInt(), 0,index);
                            break;
                        case LOGI:
                            // Any nonzero int reads as true. The writer emits true as all bits set
                            // (-1).
                            eclKeyword.addValue((buffer.getInt()!=0), 0,index);
                            break;
                        case DOUB:
                            eclKeyword.addValue(buffer.getDouble(), 0,index);
                            break;
                        case REAL:
                            eclKeyword.addValue(buffer.getFloat(), 0,index);
                            break;
                        case CHAR:
                            eclKeyword.addValue(buffer.getStringBytes(8), 0,index);
                            break;
                    }
                    index++;
                }
                // The trailing length marker must repeat the leading one.
                int bufferLength_end = buffer.getInt();
                if (bufferLength != bufferLength_end)
                    logger.debug("unexpected file reading -buffsize end- at position " + buffer.getOffset());
                remNum -= bufNum;
            }

            // The final keyword has no following header, so reaching the file size here ends the
            // loop instead of reading another marker.
            if (filesizebytes==buffer.getOffset())
                EOF=true;
            else {
                // Reads the leading marker of the following keyword's header. This is why
                // readKeyword begins directly with the 8-byte name.
                int endblock = buffer.getInt();
                if (endblock != HEADERNEXTLINE)
                    logger.debug("unexpected file reading -end- at position " + buffer.getOffset());
            }

        }


        return eclKeyword;
    }


    /**
     * Writes Eclipse Binary file
     *
     * @param file                  File object
     * @param eclKeywordContainer   Container of keywords from Eclipse EGRID files
     * @throws IOException          If the file works with input, and not found or cannot be read
     */
    public static boolean writeEclFile(File file, EclBinKeywordContainer eclKeywordContainer) throws IOException {
        String fileExtension = FilenameUtils.getExtension(file.getPath()).replaceAll(" ", "").toUpperCase();
        // Files without sequence keywords are written as a single step 0.
        int nrOfReportSteps=1; // INIT,EGRID,
        EclBinKeyword keyword = null;
        switch (fileExtension) {
            case "UNSMRY" :
                keyword = eclKeywordContainer.findKeyword("MINISTEP", "UNSMRY");
                if (keyword!=null) {
                    // The step count is the number of per-step value arrays stored for MINISTEP
                    // (or SEQNUM for UNRST). Every keyword in the file is written once per step.
                    nrOfReportSteps=keyword.valuesInteger.size();
                }
                break;
            case "UNRST" :
                keyword = eclKeywordContainer.findKeyword("SEQNUM", "UNRST");
                if (keyword!=null) {
                    nrOfReportSteps=keyword.valuesInteger.size();
                }
                break;
        }

        List<EclBinKeyword> fileKeywordsList = eclKeywordContainer.getKeywords(fileExtension);
        // Returns before the output stream is opened, so no file is created or truncated.
        if (fileKeywordsList.size() == 0) // file does not exists
            return false;

        logger.debug("Writing '" + file.getName() + "': ");

        FileOutputStream outputStream = new FileOutputStream(file);
        FileChannel channel = outputStream.getChannel();
        ByteBufferHelper buffer = new ByteBufferHelper(channel);
        boolean written = false;
        try {

        for (int reportStep=0; reportStep<nrOfReportSteps; reportStep++) {
            for (EclBinKeyword eclKeyword : eclKeywordContainer.getKeywords(fileExtension)) {
                // a keyword is written only at the steps it has values (SEQHDR only where a report starts)
                if (!eclKeyword.hasValues(reportStep))
                    continue;
                if (reportStep<2)
                    logger.debug(eclKeyword.name.replaceAll(" ","") + ",");
                // Leading marker of each header (the first is the int that readEclFile skips). No
                // marker follows the last keyword: the reader stops when the offset reaches the
                // file size, so an extra int would be read as another header.
                buffer.putInt(HEADERNEXTLINE);
                writeKeyword(buffer,eclKeyword,reportStep);
            }
        }

        buffer.flipwrite();
        written = true;
        } finally {
            channel.close();
            outputStream.close();
            if (!written) {
                file.delete();
            }
        }

        return true;
    }


    /**
     * Write Eclipse Binary top-level keyword
     *
     * @param buffer    file buffer to write
     * @param eclKeyword Eclipse Binary top-level keyword with header and values (values array of native types)
     * @throws IOException  If the file works with input, and not found or cannot be read
     */
    public static void writeKeyword(ByteBufferHelper buffer, EclBinKeyword eclKeyword) throws IOException {
        writeKeyword(buffer, eclKeyword, 0);
    }
    public static void writeKeyword(ByteBufferHelper buffer, EclBinKeyword eclKeyword, int reportStep) throws IOException {
        // The reader takes exactly 8 bytes for the name. A name of any other byte length shifts
        // every later field. All IOType names are 4 letters, matching the 4-byte type read.
        buffer.putBytes(eclKeyword.name.getBytes());
        buffer.putInt(eclKeyword.numOfValues);
        buffer.putBytes(eclKeyword.format.toString().getBytes());

        buffer.putInt(HEADERNEXTLINE);

        int remNum = eclKeyword.numOfValues;
        int index=0;

        int wsize=eclKeyword.format.bytesize;
        while (remNum > 0) {
            // Data goes in records of at most 1000 values. For example, 2500 INTE values become
            // records of 1000, 1000 and 500 values, with length markers 4000, 4000 and 2000 bytes.
            int bufferLength = eclKeyword.numOfValues>MAXBUFFERVALUELENGTH?MAXBUFFERVALUELENGTH*wsize : eclKeyword.numOfValues *wsize;
            int bufNum = (bufferLength / wsize);
            // For the last, shorter record, the length shrinks to the values still remaining.
            bufferLength = bufNum > remNum ? remNum * wsize : bufferLength;
            bufNum = (bufferLength / wsize);
            buffer.putInt(bufferLength);
            for (int i = 0; i < bufNum; i++) {
                switch (eclKeyword.format) {
                    case INTE:
                        try {
                            buffer.putInt(eclKeyword.valuesInteger.get(reportStep)[index]);
                        }
                        catch (Exception e) {
                            // a missing value is written as zero, so the record keeps its length
                            logger.debug(e.getMessage());
                            buffer.putInt(0);
                        }


                        break;
                    case LOGI:
                        buffer.putInt((eclKeyword.valuesBoolean.get(reportStep)[index] ? 0xffffffff : 0));
                        break;
                    case DOUB:
                        buffer.putDouble(eclKeyword.valuesDouble.get(reportStep)[index]);
                        break;
                    case REAL:
                        buffer.putFloat(eclKeyword.valuesFloat.get(reportStep)[index]);
                        break;
                    case CHAR:
                        // A null string at this step falls back to step 0's string at the same
                        // index.
                        if (eclKeyword.valuesString.get(reportStep)[index]!=null)
                            buffer.putBytes(eclKeyword.valuesString.get(reportStep)[index].getBytes());
                        else
                            buffer.putBytes(eclKeyword.valuesString.get(0)[index].getBytes());
                        break;
                }
                index++;
            }
            buffer.putInt(bufferLength);
            remNum -= bufNum;
        }
    }



    /**
     * Read all Eclipse Binary files
     *
     * @param egridFile EGRID file whose path is the base for the other file paths
     * @param eclKeywordContainer Container of Eclipse Binary keywords
     * @throws IOException If the file works with input, and not found or cannot be read
     */
    public static void readAllEclFiles(File egridFile, EclBinKeywordContainer eclKeywordContainer) throws IOException {
        if (!egridFile.exists()) {
            throw new IOException("File not found: " + egridFile.getPath());
        }

        // Only the upper-case suffix is replaced. For example, "dir/CASE.EGRID" becomes
        // "dir/CASE." and then "dir/CASE.INIT".
        String fileBasePath = egridFile.getPath().replace(".EGRID", ".");
        for (String extension : EclBinKeywordContainer.EGRID_EXTENSIONS) {
            File file = new File(fileBasePath + extension);
            if (file.exists()) {
                readEclFile(file, eclKeywordContainer);
            }
        }
    }


    /**
     * Write all Eclipse Binary files
     *
     * @param egridFile EGRID file whose path is the base for the other file paths
     * @param eclKeywordContainer Container of Eclipse Binary keywords
     * @throws IOException If the file works with input, and not found or cannot be read
     */
    public static void writeAllEclFiles(File egridFile, EclBinKeywordContainer eclKeywordContainer) throws IOException {
        String fileBasePath = egridFile.getPath().replace(".EGRID", ".");
        for (String extension : EclBinKeywordContainer.EGRID_EXTENSIONS) {
            File file = new File(fileBasePath + extension);
            // No keywords for this extension. A file already at this path is removed so it does
            // not remain beside the newly written set.
            if (!writeEclFile(file, eclKeywordContainer)) {
                // did not write a file, so delete it.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Print all Eclipse Binary keywords
     *
     * @param eclKeywordContainer Container of Eclipse Binary keywords
     */
    public static void printAllKeywords(EclBinKeywordContainer eclKeywordContainer) {

        printAllKeywords(eclKeywordContainer,1000,100,3, null);
    }

    /**
     * Print all Eclipse Binary keywords
     *
     * @param eclKeywordContainer Container of Eclipse Binary keywords
     * @param maxKeywordsToPrint  Max number of keywords to print
     * @param maxValuesToPrint Max number of values to print
     */
    public static void printAllKeywords(EclBinKeywordContainer eclKeywordContainer,int maxKeywordsToPrint, int maxValuesToPrint, int maxReportStepsToPrint, List<String> keywordsToPrint) {
        logger.debug("Print Keywords:");

        int iKeyword = 0;
        int iFile=0;
        // iFile assumes getAllKeywords returns its lists in the same order as EGRID_EXTENSIONS.
        for (List<EclBinKeyword> eclFileKeywords : eclKeywordContainer.getAllKeywords()) {
            logger.debug("\n==========================================================================================" +
                    "  "+EclBinKeywordContainer.EGRID_EXTENSIONS[iFile]+"  ==========================================================================================");

            for (EclBinKeyword eclKeyword : eclFileKeywords) {
                // A null list prints every keyword, subject to maxKeywordsToPrint.
                if (keywordsToPrint != null && !keywordsToPrint.contains(eclKeyword.name)) {
                    // skip this keyword
                } else {
                    // The limit counts keywords across all files, not per file.
                    if (iKeyword < maxKeywordsToPrint) {
                            logger.debug(eclKeyword.toString(maxValuesToPrint,maxReportStepsToPrint));
                        iKeyword++;
                    }

                }
            }
            iFile++;
        }
    }



    private static void testIO() throws IOException {
        String inFileDirPath = "C:\\Users\\user\\OneDrive - Company\\PROJECTS\\ROSIM\\";
        String inFile="OUTPUT\\newProject.jaldavo\\newProject_STATIC_MODEL\\NEWPROJECT_STATIC_MODEL.EGRID";

        EclBinKeywordContainer eclKeywordContainer = new EclBinKeywordContainer();
        boolean appendTimeSteps = false;

        // Read the EGRID, GRID, INIT and UNRST files and store all the keywords
        EclBinIO.readAllEclFiles(new File(inFileDirPath,inFile), eclKeywordContainer);
        // Create a TimeStep and put some wel data in it
        if (appendTimeSteps) {
            float fys = 3.1536e7f;
            eclKeywordContainer.appendTimeStepWithLastValues(LocalDate.of(2021,1,1));
            float[] flowRateWells = {150, -250};
            float[] presWells = {100, 200};
            float[] tempWells = {40, 80};
            eclKeywordContainer.setWellDataLastReportStep(flowRateWells, presWells, tempWells, fys);

            // Create another TimeStep and put some wel data in it
            eclKeywordContainer.appendTimeStepWithLastValues(LocalDate.of(2022,1,1));
            float[] flowRateWells1 = {-150, 250};
            float[] presWells1 = {400, 600};
            float[] tempWells1 = {100, 150};
            eclKeywordContainer.setWellDataLastReportStep(flowRateWells1, presWells1, tempWells1, fys);
        }
        // Output Eclipse EGRID, INIT and UNRST files with additional time steps
        EclBinIO.writeAllEclFiles(new File(inFileDirPath,inFile.replace(".EGRID","_OUT.EGRID")), eclKeywordContainer);
        // Print all Keywords contained in EGRID, INIT and UNRST files to console
        List<String> keyWordsToPrintList = null;
        EclBinIO.printAllKeywords(eclKeywordContainer, 1000, 500, 1, keyWordsToPrintList);    }

    /**
     * Read Ecl Files to Java storage using geoenergy/data/eclbin/ to read binary files.
     *
     * @param egrid_file_path       path the EGRID file, like 'upscale\EOLGEREF.EGRID'
     * @return eclkeywords          the keywords in Java format
     * @throws IOException          if file not found
     */
    public static EclBinKeywordContainer readFullEgrid(String egrid_file_path) throws IOException {
        // EGRID must exist, since the read throws if it is missing. INIT and UNRST are read only
        // when present, in that order.
        File egrid_file = new File(egrid_file_path);
        File restart_file = new File(egrid_file_path.replace(".EGRID", ".UNRST"));
        File init_file = new File(egrid_file_path.replace(".EGRID", ".INIT"));
        EclBinKeywordContainer eclKeywordContainer = new EclBinKeywordContainer();
        EclBinIO.readEclFile(egrid_file, eclKeywordContainer);

        if(init_file.exists()) {
            EclBinIO.readEclFile(init_file, eclKeywordContainer);
        }
        if(restart_file.exists()) {
            EclBinIO.readEclFile(restart_file, eclKeywordContainer);
        }
        return eclKeywordContainer;
    }


    /**
     * General function to convert egrid file to grdecl format.
     *
     * @param egrid_file            path the EGRID file, like 'upscale\EOLGEREF.EGRID'
     * @param grdecl_file           path the ecl file to create, like 'upscale\EOLGEREF.GRDECL'
     * @param convert_delta         optional flag to create 'change' files. default=false
     * @param include_faults        in grdecl file
     * @param smooth_stairstep      in geometry
     * @param staticKeywords        like 'PORO', 'PERMX', 'ACTNUM'
     * @param dynamicKeywords       like 'PRESSURE', 'TEMPERATURE'
     * @throws IOException          if files not found
     */
    public static void convertEgrid2GrdEcl(String egrid_file, String grdecl_file, boolean convert_delta,
                                           boolean include_faults, boolean smooth_stairstep,
                                           String[] staticKeywords,String[] dynamicKeywords)
                                            throws IOException {

        EclBinKeywordContainer eclkeywords = readFullEgrid(egrid_file);

        EclipseGrid egr = new EclipseGrid();
        egr.readGeomFromEGRID(eclkeywords);
        egr.readPropertyFromEGRID(eclkeywords, staticKeywords); // i.e "PORO","PERMX","ACTNUM"
        egr.readSequencePropertyFromEGRID(eclkeywords, dynamicKeywords, convert_delta); // i.e "PRESSURE","TEMPERATURE"
        if (include_faults) {
            boolean LIMITFAULTSACTNUM =false;
            FindandSmoothFaults findfaults = new FindandSmoothFaults();
            findfaults.detectFaults(egr,LIMITFAULTSACTNUM);

            // Resets the traversal state before findFault is called repeatedly. Each call returns
            // the next fault until null.
            FaultFacesCorner.clearTraverse();

            ArrayList<FaultCorners> flist = new ArrayList<>();
            FaultCorners ff = FaultFacesCorner.findFault();
            if (ff!=null) {
                flist.add(ff);
            }

            while (ff != null) {
                ff = FaultFacesCorner.findFault();
                if (ff!=null) {
                    flist.add(ff);
                }
            }

            // If grdecl_file lacks a ".GRDECL" suffix (in any letter case), these names equal
            // grdecl_file itself.
            String rigrdecl = grdecl_file.replaceAll("(?i)(\\.GRDECL)$", "_RI$1");
            String faults_grdecl = grdecl_file.replaceAll("(?i)(\\.GRDECL)$", "_FAULTS$1");


            // The face list is built from flist before the staircase step runs.
            ArrayList<FaultFace> fflist = FindandSmoothFaults.FaultCornersToFaces(flist,egr.nz);
            if (smooth_stairstep) {
                int icount=0;
                int MAXNODESINSEGMENT = 5;
                for (FaultCorners f : flist) {
                    icount++;
                    logger.debug("fault id :"+icount);
                    if (f.size()>1) {
                        // Faults with a single corner are not split or processed.
                        ArrayList<FaultCorners> fsplit = f.splitFault(MAXNODESINSEGMENT);
                        for (FaultCorners fs : fsplit ) {
                            ProcessStairCaseCorners SCfixer = new ProcessStairCaseCorners(fs,egr);
                        }
                    }
                }
            }
            // Runs after the staircase step and before any writer is created.
            FindandSmoothFaults.calcBulkVolmes(egr);
            EclipseGridWriter egw = new EclipseGridWriter(rigrdecl, egr,0,fflist);
            FindandSmoothFaults.writefaults(faults_grdecl,egr,flist);
            egw = new EclipseGridWriter(grdecl_file, egr);
        } else {
            EclipseGridWriter egw = new EclipseGridWriter(grdecl_file, egr);
        }
        logger.debug("file converted");
    }

    /**
     * General function to export egrid properties to x,y,z formatted text file.
     *
     * @param egrid_file            path the EGRID file, like 'upscale\EOLGEREF.EGRID'
     * @param output_file          path the ascii file to create, like 'upscale\EOLGEREF.ASCII'
     * @param staticKeywords        like 'PORO','PERMX','ACTNUM'
     * @param dynamicKeywords       like 'PRESSURE','TEMPERATURE'
     * @throws IOException          if files not found
     */
    public static void export4diana(String egrid_file, String output_file, String[] staticKeywords,String[] dynamicKeywords) throws IOException {
        boolean convert_delta = false;

        EclBinKeywordContainer eclkeywords = readFullEgrid(egrid_file);

        EclipseGrid egr = new EclipseGrid();
        egr.readGeomFromEGRID(eclkeywords);
        egr.readPropertyFromEGRID(eclkeywords, staticKeywords); // i.e "PORO","PERMX","ACTNUM"
        egr.readSequencePropertyFromEGRID(eclkeywords, dynamicKeywords, convert_delta); // i.e "PRESSURE","TEMPERATURE"

        egr.saveXYZ(output_file, staticKeywords, dynamicKeywords);
    }

    public static void main(String[] args) throws IOException {
        testIO();
    }
}
