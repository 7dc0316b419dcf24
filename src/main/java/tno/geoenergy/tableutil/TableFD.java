package tno.geoenergy.tableutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialog;

/**
 * A general File Data class; it reads, writes and stores the data of datafiles,
 * which have a 2-Dimensional structure (rows and columns) into a String Matrix.
 * The file can be a binary, ASCII or CSV file.
 */
public class TableFD 
{
	private static final Logger logger = LoggerFactory.getLogger(TableFD.class);
	
	private boolean[] editable = null;
	protected FileInputStream StreamIn;
	protected byte[] byteDataIn;
	protected String StringIn;
	protected String filename;
	protected String m_file=null; 
	protected String newline = "\n";
	private TableDataBinIO tableDataBinIO=null;
	
	public static int INT=1;
	public static int DOUBLE=2;
	public static int STRING=3;
	public static int BOOLEAN=4;
	public static int CATEGORY=5;
	
	public static int BINARY=1;
	public static int ASCII=2;
	public static int CSV=3;

	//by default do not try incremental save
	protected boolean incrementalsave = false;

	//whether the file is binary, csv or ascii, this int determines that:
	protected int readwritemode = BINARY;
	
	protected String[][] m_data;


	
	//special columns, used in various subclasses:
	
	//indicating the name/index of the column which contains the x-values:
	public static int XCOLUMN=1;
	//indicating the name/index of the column which contains the y-values:
	public static int YCOLUMN=2;	
	//indicating the name/index of the column which contains the z-values:
	public static int ZCOLUMN=3;	
	//indicating the name/index of the column which contains selection boolean if this is set to > -1
	public static int SELCOLUMN=4;
	//indicating the name/index of a column which contains a number which is used to identify a line uniequely:
	public static int LINECOLUMN=5;


	//col tmodel has column options, but by default, all must be doubles!
	public int[] colTypes = null;

	//number of columns per line of data. Must at least be equal to the length of getColNames()[]
	int numberOfColumns = 0;
	//total number of lines of data:
	int numberOfLines = 0;
	
	//default; if instantiated with column names, the constructor changes this value:
	public String[] colNames = null;
			

	/**
	 * CATEGORIES is static and shared by all instances; getCategories returns the same array.
	 */
	protected static final Vector CATEGORIES[] = {
		new Vector()
		};
	static {

		CATEGORIES[0].addElement("U"); //non faulting
		CATEGORIES[0].addElement("G"); //faulting

	}


	
	/**
	 * set editable columns, so that some columns can't be changed by the user.
	 * @param editable boolean array, as long as there are columns!
	 */
	public void setEditable(boolean[] editable) {
		this.editable = editable;
	}
	
	public String[] getColNames() {
		return colNames;
	}
	
	public Vector getColNamesVector() {
		String[] cn = getColNames();
		Vector v = new Vector();
		for (int i = 0; i < cn.length; i++) {
			v.add(cn[i]);
		}
		return v;
	}
	
	public int[] getColTypes() {
		return colTypes;
	}

	
	public Vector[] getCategories() {
		return CATEGORIES;
	}
	
	public boolean[] getEditable() {
		return editable;
	}
	
	public TableFD() {
		if (getColNames() != null) {
			this.numberOfColumns = getColNames().length;
		} else
			numberOfColumns = 0;
	}
	
	public void setFilename(String f) {
		filename = f;
		// filename and m_file both hold the path and are set together.
		m_file = new String(f);
	}
	
	
	/**
	 * read an ASCII file with whitespace separated columns
	 */	
	public void readdataAscii()
	{
		File file=new File(filename);
		try {
			StreamIn=new FileInputStream(file);
		} catch (IOException e) {
			logger.error("Ex",e);
			logger.debug("File Open Error");
			return;
		}

		
		int nbytes=(int)file.length();
		byteDataIn=new byte[nbytes];

		try{
			// A single read may return fewer bytes than asked for, hence the loop. It stops at end
			// of stream, leaving any unread bytes zero.
			for(int toRead=nbytes, position=0;toRead>0;){
				int read=StreamIn.read(byteDataIn,position,toRead);
				if(read<=0){
					logger.debug("Failed reading " + filename);
					break;
				}
				position+=read;
				toRead-=read;
			}
		}
		catch(IOException e){
			logger.error("Ex",e);
		}

		try{
			StreamIn.close();
		}
		catch(IOException e){
			logger.error("Ex",e);
		}

		// Bytes are decoded with the platform default charset.
		String Str=new String(byteDataIn,0,nbytes);
		StringTokenizer StrTok=new StringTokenizer(Str,newline);
		StringTokenizer strTok2 = null;
		setNumberOfLines(StrTok.countTokens());
		m_data = new String[getNumberOfLines()][getNumberOfColumns()];
		int line = 0, col = 0;
		try
		{
			for(line=0;line<getNumberOfLines();line++) {

				String tmpStr=StrTok.nextToken();
				strTok2=new StringTokenizer(tmpStr);
				
				for(col=0; col<getNumberOfColumns(); col++) {
					 // Tokens beyond numberOfColumns are ignored. Too few tokens throws, and the
					 // read fails with the line and column where it stopped.
					 m_data[line][col]=strTok2.nextToken();
				}
				
			}
		}catch(Exception e){
logger.error("Ex",e);
			logger.debug("problem reading line " + line + " column " + col);
			logger.error("Ex",e);
			throw new IllegalStateException("problem reading line " + line + " column " + col + " of " + filename, e);
		}
	}

	

	public void readdataCSV()
	{
		File file=new File(filename);
		try {
			StreamIn=new FileInputStream(file);
		} catch (IOException e) {
			logger.error("Ex",e);
			logger.debug("File Open Error");
			return;
		}

		
		int nbytes=(int)file.length();
		byteDataIn=new byte[nbytes];

		try{
			for(int toRead=nbytes, position=0;toRead>0;){
				int read=StreamIn.read(byteDataIn,position,toRead);
				if(read<=0){
					logger.debug("Failed reading " + filename);
					break;
				}
				position+=read;
				toRead-=read;
			}
		}
		catch(IOException e){
			logger.error("Ex",e);
		}

		try{
			StreamIn.close();
		}
		catch(IOException e){
			logger.error("Ex",e);
		}

		String Str=new String(byteDataIn,0,nbytes);
		StringTokenizer StrTok=new StringTokenizer(Str,newline);
		StringTokenizer strTok2 = null;
		//first line is column names, remove from number of lines:
		setNumberOfLines(StrTok.countTokens()-1);

		if (numberOfColumns != 0)
			m_data = new String[getNumberOfLines()][getNumberOfColumns()];
		int line = 0, col = 0;
		try
		{
			// The line counter starts at -1 so that the header row is consumed first. When column
			// names were given beforehand, the header is skipped without comparing it to those
			// names.
			for(line=-1;line<getNumberOfLines();line++) {

				String tmpStr=StrTok.nextToken();
				// StringTokenizer merges adjacent delimiters, so it is only used for the header.
				// Data rows are split with split(",", -1), which keeps empty fields. A row with too
				// few fields throws, and every row from there on stays null.
				strTok2=new StringTokenizer(tmpStr, ",");
				String[] fields=tmpStr.split(",", -1);

				
				if (line < 0 && getNumberOfColumns() == 0) {
					//this is the first line of the file, the column names! a new TableFD with this constructor
					//makes a new instance with column names
					numberOfColumns = strTok2.countTokens();
					colNames = new String[numberOfColumns];
					// Every column read from a CSV header is DOUBLE.
					colTypes = new int[numberOfColumns];
					
					editable = new boolean[numberOfColumns];
					
					for(col=0; col<getNumberOfColumns(); col++) {
						 colTypes[col] = DOUBLE;
						 editable[col] = true;
						 colNames[col] = strTok2.nextToken();
					 }
					m_data = new String[getNumberOfLines()][getNumberOfColumns()];

				}
				
				
				if (line >= 0) {
				for(col=0; col<getNumberOfColumns(); col++) {
					String d = fields[col];
					// Only "\n" splits lines, so a CRLF file leaves "\r" at the end of the last
					// field; trim() removes it.
					m_data[line][col]=d.trim();
				} // foreach col
				}
				
			} //foreach line
		} //try-file reading
		catch(Exception e){
logger.error("Ex",e);
			String error = "problem reading line " + line + " column " + col;
			logger.debug(error);
			String title = "Error while reading input table!";
			JOptionPane.showMessageDialog(MainDialog.getMainprogram().getDialog(), 
							error, 
							title, JOptionPane.ERROR_MESSAGE);
				logger.error("Ex",e);
		}
	} //read csv
	

	public TableFD(String fileName)
	{
		// This goes through getColNames(), so an override supplies the column count before the
		// file is read. With no names, ASCII reading yields rows of zero length.
		if (getColNames() != null)
			 setNumberOfColumns(getColNames().length);
		filename = fileName;
		m_file=new String(fileName);
		// The match is case-sensitive and needs no dot. "data.csv" and "datacsv" read as CSV, but
		// "data.CSV" stays BINARY.
		if (filename.endsWith("csv")) {
			this.setReadwritemode(CSV);
		}
		readdata();
	}

	public TableFD(String fileName, String[] colNames)
	{
		this.colNames = colNames;
		if (getColNames() != null)
			 setNumberOfColumns(getColNames().length);
		filename = fileName;
		m_file=new String(fileName);
		if (filename.endsWith("csv")) {
			this.setReadwritemode(CSV);
		}
		readdata();
	}
	
	public TableFD(String fileName, int readmode)
	{
		if (getColNames() != null)
			 setNumberOfColumns(getColNames().length);
		filename = fileName;
		m_file=new String(fileName);
		this.setReadwritemode(readmode);
		readdata();
	}
	
	public TableFD(String fileName, int readmode, String[] colNames)
	{
		this.colNames = colNames;
		if (getColNames() != null)
			 setNumberOfColumns(getColNames().length);
		filename = fileName;
		m_file=new String(fileName);
		this.setReadwritemode(readmode);
		readdata();
	}


	public void readdata() {
		if(readwritemode==BINARY) {
			readdataBin();
		} else if(readwritemode==ASCII) {
			readdataAscii();
		} else if(readwritemode==CSV) {
			readdataCSV();
		}
	}
	
	/**
	 * read a binary file with integers/floats/strings or a combination of them (all NOT stored as text)
	 */	
	public void readdataBin()
	{
		m_data = TableDataBinIO.readData(filename, getColTypes());
		// Only the line count is updated here; numberOfColumns keeps its earlier value.
		this.setNumberOfLines(m_data.length); //update nr lines field

	}



	public void setData(String[][] s) {
		this.m_data = s;
		// numberOfColumns is not changed, so the new rows must keep the current column count.
		this.numberOfLines = m_data.length;
	}

	public String[][] getData() {
		return m_data;
	}
	
	
	/**
	 * Method which returns the table row index of a record, given a column
	 * and a record name at that column to look for.
	 * @param columnName name of the column
	 * @param recordName name of the record to look for
	 */
	public int indexOf(String columnName, String recordName){
		// If no column name matches, -1 is returned. If several match, the last
		// one wins.
		int icolumn = -1;
		for (int j = 0; j < getNumberOfColumns(); j++)
			if (getColNames()[j].equals(columnName)) {
				icolumn = j;
			}
		if (icolumn < 0)
			return -1;
		
		for (int i = 0; i < getNumberOfLines(); i++) {
			if (m_data[i][icolumn].equals(recordName)) {
				return i;
			}
		}
		return -1;
	}

	
	/**
	 * Method which returns the data as a Object[][] used for table model
	 */
	public Object[][] getTableModelData(){
		
		String[][] m_data2 =  m_data;
		Object[][] m = new Object[getNumberOfLines()][getNumberOfColumns()];
		
		for (int i=0;i<getNumberOfLines();i++){
			for (int j=0;j<getNumberOfColumns();j++){
				if (getColTypes()[j] == BOOLEAN) {
					// Boolean(String) is true for "true" in any letter case; other columns are
					// passed on as Strings.
					m[i][j]=new Boolean(m_data2[i][j]);
				} else {
					m[i][j]=m_data2[i][j];
				} 
			}
		}
		
		return m;
	}

	
	/**
	 * Where do we write? no extension will result in binary data!
	 *
	 */
	public void SaveFile() {

		// Any mode other than BINARY or ASCII is written as CSV.
		if(readwritemode==BINARY) {
			SaveFileBin();
		} else if(readwritemode==ASCII) {
			SaveFileAscii();
		} else {
			SaveFileCSV();
		}
		
	}
	
	/**
	 * writes the data as a binary file, unless incremental saving is used
	 */
	public void SaveFileBin()
	{
		// With incremental saving on, the whole-table write is skipped. Rows then go through
		// openToSave, writeRow and closeToSave, in that order.
		if(!isIncrementalsave()) {
			try {
				TableDataBinIO.writeData(m_data, filename, getColTypes());
			} catch (IOException e) {
				logger.error("Ex",e);
			}
		}
	}
	public void openToSave(int nsamp){
		try
		{
			// This must run before writeRow or closeToSave, because those use
			// tableDataBinIO.buffer.
			tableDataBinIO=new TableDataBinIO(filename,nsamp);
		}
		catch(IOException e)
		{
			logger.error("Ex",e);
		}	
	}
	public void writeRow(String[] data){
		try {		
			TableDataBinIO.write(getColTypes(),data,tableDataBinIO.buffer);	
		} catch (IOException e) {
			logger.error("Ex",e);
		}
	}
	public void writeRow(float[] data){
		try {		
			TableDataBinIO.write(data,tableDataBinIO.buffer);	
		} catch (IOException e) {
			logger.error("Ex",e);
		}
	}

	public void closeToSave() {
		try {
			tableDataBinIO.closeFileForAppend();
		} catch (IOException e) {
			logger.error("Ex",e);
		}
	}


	public void SaveFileAscii() {

		StringBuffer Strbuf=new StringBuffer();
		File file=new File(filename);
		FileOutputStream StreamOut=null;
		try {
			StreamOut=new FileOutputStream(filename);
		} catch (IOException e) {
			logger.debug("Error opening output file: "+filename);
			return;
		}

		// Only the length of nrs is used; it sets the number of columns written from
		// getColNames().
		double nrs[] = new double[getColNames().length];
		for(int line=0;line<m_data.length;line++){
			try {
				for (int i = 0; i < nrs.length; i++) {
					if (i > 0)
						Strbuf.append("\t");
					// A null row throws NullPointerException, which ends writing at that row;
					// earlier rows are already on disk.
					Strbuf.append(m_data[line][i]);
				}
				Strbuf.append("\n");
			} catch (NumberFormatException er) {
				break; //stop writing at first NaN? 
			
			} catch (NullPointerException en) {
				break;
			}
			
			
			// Each row is written as soon as it is built, so the buffer holds only one line at a
			// time.
			String Str=Strbuf.toString(); //
			byte[ ] byteDataOut=Str.getBytes();
			Strbuf=new StringBuffer();
			try{
				StreamOut.write(byteDataOut);
			}
			catch(IOException e)
			{logger.debug("Error writing to output file "+filename);}			
		}
		try{
			StreamOut.close();
		} catch(IOException e)
		{logger.error("Ex",e);}

	}



	public void SaveFileAsciiFaster() {

		StringBuffer Strbuf=new StringBuffer();
	

		double nrs[] = new double[getColNames().length];
		int line=0;
		while(line<m_data.length){
			try {
				for (int i = 0; i < nrs.length; i++) {
					if (i > 0)
						Strbuf.append("\t");
					Strbuf.append(m_data[line][i]);
				}
				Strbuf.append("\n");
			} catch (NumberFormatException er) {
				break; //stop writing at first NaN? 
			
			} catch (NullPointerException en) {
				break;
			}
			line++;
		}
		
			
			String Str=Strbuf.toString(); //
			try {
				// The whole table is built in memory and written in one call, which creates or
				// truncates the file.
				Files.write(Paths.get(filename), Str.getBytes());
			}
			catch(IOException e)
			{logger.debug("Error writing to output file "+filename);}			
		
	
	}



	//---------------------------------------------------------
	public void SaveFileCSV()
	{
		StringBuffer Strbuf=new StringBuffer();
		File file=new File(filename);
		FileOutputStream StreamOut=null;
		try {
			StreamOut=new FileOutputStream(filename);
		} catch (IOException e) {
			logger.debug("Error opening output file: "+filename);
			return;
		}

		double nrs[] = new double[getColNames().length];

		for (int i = 0; i < nrs.length; i++) {
			// The header is written first because readdataCSV takes the first line as column
			// names.
			if (i > 0)
				Strbuf.append(",");
			Strbuf.append(getColNames()[i]);
		}

		Strbuf.append("\n");


		for(int line=0;line<m_data.length;line++){
			try {
				for (int i = 0; i < nrs.length; i++) {
					if (i > 0)
						Strbuf.append(",");
					
					
					// Values are written unquoted, so a value containing a comma is split into two
					// fields when the file is read back.
					Strbuf.append(m_data[line][i]);
					
					
				}
				
				
				
				
				Strbuf.append("\n");
			} catch (NumberFormatException er) {
				break; //stop writing at first NaN? 
			
			} catch (NullPointerException en) {
				break;
			}
			
			
			String Str=Strbuf.toString(); //
			byte[ ] byteDataOut=Str.getBytes();
			Strbuf=new StringBuffer();
			try{
				StreamOut.write(byteDataOut);
			}
			catch(IOException e)
			{logger.debug("Error writing to output file "+filename);}			
		}
		try{
			StreamOut.close();
		} catch(IOException e)
		{logger.error("Ex",e);}
		
	}

	
	
	
	public void SaveFileCSVFaster() {

		StringBuffer Strbuf=new StringBuffer();
	
		double nrs[] = new double[getColNames().length];

		for (int i = 0; i < nrs.length; i++) {
			if (i > 0)
				Strbuf.append(",");
			Strbuf.append(getColNames()[i]);
		}

		Strbuf.append("\n");
		

		int line=0;
		while(line<m_data.length){
			try {
				for (int i = 0; i < nrs.length; i++) {
					if (i > 0)
						Strbuf.append(",");
					
					
					Strbuf.append(m_data[line][i]);
					
					
				}
				
				
				
				
				Strbuf.append("\n");
			} catch (NumberFormatException er) {
				break; //stop writing at first NaN? 
			
			} catch (NullPointerException en) {
				break;
			}
			
			line++;
			
		}
			
			String Str=Strbuf.toString(); //
			try {
				Files.write(Paths.get(filename), Str.getBytes());
			}
			catch(IOException e)
			{logger.debug("Error writing to output file "+filename);}			
		
	
	}






	/**
	 * Get the column data as a String array. e.g. as used in parseDouble
	 * @param columnName
	 * @return
	 */
	public String[] getColumnData(String columnName) throws Exception {
		
		
		int index = this.existColumnName(columnName);
		 if(index!=-1){
			    int length = m_data.length;
			    // The array is sized by m_data.length but filled up to numberOfLines. The two
			    // agree after reading or after setData.
			    String s[] = new String[length];
			    for(int i = 0; i < numberOfLines; i++)
			        s[i] = m_data[i][index];
			    return s;
		 } else {
			throw new Exception("column not found :" + columnName + "\n in file " + this.getFilename());
		 }		
	}
	
	/**
	 * returns -1 if column is not found.
	 * otherwise: return index.
	 * @param columnName name of column to find
	 * @return int
	 */
	public int existColumnName(String columnName) {
		for (int i = 0; i < getNumberOfColumns(); i++) {
			// Matching ignores case and surrounding spaces, and the first match wins, unlike the
			// exact match in indexOf.
			if (columnName.toLowerCase().trim().equals(getColNames()[i].toLowerCase().trim())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * get an array with the data of a column as double values
	 * @param columnName
	 * @throws Exception
	 */
	public double[] parseDouble(String columnName, boolean throwformatexception) throws Exception {
		String s[] = getColumnData(columnName);
		if (s == null) {
			String error =  "column not found :" + columnName + "\n in file " + this.getFilename();
			logger.debug(error);
			String title = "Error while reading input table!";
			JOptionPane.showMessageDialog(MainDialog.getMainprogram().getDialog(),
								error,
								title, 
								JOptionPane.ERROR_MESSAGE);
			throw new Exception(error);
		}

		//initialize an array to return
		double d[] = new double[s.length];

		for(int i = 0; i < this.getNumberOfLines(); i++)
			try {
				d[i] = Double.parseDouble(s[i]);
			} catch (Exception e) {
				if (throwformatexception) {
					throw new Exception ("format error in column (expecting double): " + 
						columnName + " at record nr: " + (i) + " value " + s[i] + "\n in file " + this.getFilename());
				} else {
						// When exceptions are off, an unparsable or null cell is read as 0.
						d[i] = 0.;
				}
			}

		return d;
	}
	
	/**
	 * Method to get data in integer format
	 * @param columnName
	 * @return
	 * @throws Exception 
	 */
	public int[] parseInt(String columnName, boolean throwformatexception) throws Exception {
		String s[] = getColumnData(columnName);
		if (s == null) {
			throw new Exception("column not found :" + columnName + "\n in file " + this.getFilename());
		}

		//initialize an array to return
		int d[] = new int[s.length];

		
		for(int i = 0; i < this.getNumberOfLines(); i++) {
			try {
				//be aware that a double value is rounded to the nearest integer ("3.999" becomes 4)
				d[i] = (int) Math.round(Double.parseDouble(s[i]));
			} catch (Exception e) {
				if (throwformatexception) {
					throw new Exception ("format error in column (expecting integer): " + 
							columnName + " at record nr: " + i + "\n in file " + this.getFilename());
				} else {
					d[i] = 0;
				}
			}
		}
		return d;
	}
	

	/**
	 * Parse an array of Strings to a boolean array. Strings not equal to 'true'
	 * are false; so case sensitive!
	 * @param columnName
	 * @param throwformatexception if set to true, faults thrown.
	 * @return
	 * @throws Exception 
	 */
	public boolean[] parseBoolean(String columnName, boolean throwformatexception) throws Exception {
		String s[] = getColumnData(columnName);
		if (s == null) {
			throw new Exception("column not found" + columnName + "\n in file " + this.getFilename());
		}

		//initialize an array to return
		boolean d[] = new boolean[s.length];

		for(int i = 0; i < this.getNumberOfLines(); i++) {
			try {
				// The test is case-sensitive, so "TRUE" parses as false. Only a null cell reaches
				// the catch, and it becomes false when exceptions are off.
				d[i] = s[i].equals("true");
			} catch (Exception e) {
				if (throwformatexception) {
					throw new Exception ("format error in column (expecting boolean): " + 
							columnName + " at record nr: " + i + "\n in file " + this.getFilename());
				} else {
					d[i] = false;
				}
			} 
		}
		return d;
	}
	
	/**
	 * checks the datatype from the column by looking at the colType array.
	 * if there is an error, wrong format, an exception is thrown
	 * @throws Exception 
	 */
	public void parseAll() throws Exception {
		for (int i = 0; i < getNumberOfColumns(); i++) {
			if (getColTypes()[i] == BOOLEAN) {
				parseBoolean(getColNames()[i], true);
			} else
			if (getColTypes()[i] == DOUBLE) {
				parseDouble(getColNames()[i], true);
			} else 
			if (getColTypes()[i] == INT) {
				parseInt(getColNames()[i], true);
			}
			
		} 
		
	}
	
	
	//--------------------------------------------------------------------------------------------
	public static void main(String[] args) {
		
		
	}


	
	public int getNumberOfLines() {
		return numberOfLines;
	}
	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	
	public static Vector[] getCATEGORIES() {
		return CATEGORIES;
	}

	public void setNumberOfColumns(int numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
	}

	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
	}
	public String getFilename() {
		return filename;
	}

	/**
	 * whether incremental saving is used
	 * @return
	 */
	public boolean isIncrementalsave() {
		return incrementalsave;
	}

	/**
	 * set whether incremental saving is used
	 * @param incrementalsave
	 */
	public void setIncrementalsave(boolean incrementalsave) {
		this.incrementalsave = incrementalsave;
	}

	public int getReadwritemode() {
		return readwritemode;
	}

	public void setReadwritemode(int readwritemode) {
		this.readwritemode = readwritemode;
	}

	public TableFD getTableFD(String filename) {
		return new TableFD(filename);
	};
	
	/**
	 * String array with the file type description and the file extensions
	 * @return
	 */
	public String[] getFileformatString() {
		// Element 0 is the description; the rest are extensions without the dot.
		String[] s = {"tab or comma seperated files (*.txt) (*.csv)", "txt", "csv"};
		return s;
	}
	
	 
}
