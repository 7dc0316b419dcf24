package tno.geoenergy.tableutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table of string cells stored as m_data[row][column], read and written either as
 * whitespace-separated text or through TableDataBinIO. The column layout comes from getColNames
 * and getColTypes, which subclasses override. In this class both return null.
 */
public class TableFD_old  {
	private static final Logger logger = LoggerFactory.getLogger(TableFD_old.class);

	// for reading and writing files
	protected FileInputStream StreamIn;
	protected byte[] byteDataIn;
	protected String StringIn;

	protected String filename; // filename to read and write
	protected String m_file = null; // filename for the static String datamodel

	// structure to read/write files
	protected String newline = "\n";
	 private TableDataBinIO tableDataBinIO=null;

	// datatypes that can be used
	public static int INT = 1;
	 public static int DOUBLE = 2;
	 public static  int STRING = 3;
	 public static  int BOOLEAN = 4;
	 public static int CATEGORY = 5;

	 
	 public static int BINARY=1;
	 public static int ASCII=2;
	 protected boolean incrementalsave=false;// if true filedata not stored in memory but is appended to file
	 /**
	  * Selects the format used by readdata and SaveFile. Any value other than TableFD.BINARY is
	  * handled as ASCII.
	  */
	 protected int readwritemode=TableFD.BINARY;

	 protected String[][] m_data;
	 
	 // columnids that can be used by editors
	 public static int XCOLUMN = 1;
	 public static int YCOLUMN = 2;
	 public static int ZCOLUMN = 3;
	 public static int SELCOLUMN = 4;
	 public static int LINECOLUMN = 5;

	 

	 public String[] getColNames(){return colNames;};
	 public Vector getColNamesVector(){
		 		
		 String[] cn=getColNames();
			Vector v=new Vector();
			for(int i=0;i<cn.length;i++){
				
				v.add(cn[i]);
			};
			return v;
			
	 	}
	 public int[] getColTypes(){return colTypes;};
	
	 public Vector[] getCategories(){return CATEGORIES;};
	 public boolean[] getEditable(){return editable;};
	
		   /**
		    * Null here, so getColTypes yields column types only when a subclass overrides it.
		    */
		   public static final int[] colTypes=null;			   			   				  	    			    	
		   int numberOfColumns = 0;
		   int numberOfLines = 0;

		   // column names
		   public static final String[] colNames =null;
		   			   			 
		    //categories for the different columns
		   protected	   static final Vector[] CATEGORIES=new Vector[1];

		   
		   // rights for the columns
		   // all empty here (everything can be edited)
		   private static final boolean[] editable=null;
		   
		   
		  static{
		    // categories	    	    			    			    
		  
		   CATEGORIES[0]=new Vector();CATEGORIES[0].addElement("U");CATEGORIES[0].addElement("G");
		   
		    	    			    	    			   		   	    
		   }

		    
		  
		    
		    


		   /**
		    * getColNames is null in this class, so numberOfColumns stays 0 unless an override
		    * supplies names.
		    */
		   public TableFD_old(){
			   if(getColNames()!=null){numberOfColumns= getColNames().length;};
		   };



		   public void setFilename(String f){filename=f; m_file = new String(f); };

		   /**
		    * The whole file is loaded, split into lines, and each line is split on whitespace.
		    * Only the first numberOfColumns tokens of a line are kept, and extra tokens are
		    * ignored.
		    */
		   public void readdataAscii(){
		       
		       
		       int i=0;
		       int l = 0;
		       File file = new File(filename);
		       try{
		           StreamIn = new FileInputStream(file);
		          
		       }

		       catch(IOException e){logger.error("Ex",e);return;};
		       int nbytes=(int)file.length();
		       byteDataIn=new byte[nbytes];
		       	try{
		       	
		       		int toRead     = nbytes;
		       		int read;
		       		int position   = 0;
		       		// A single read may return fewer bytes than asked, so this loops until the
		       		// buffer is full. A non-positive return stops early and leaves the rest of the
		       		// buffer zero.
		       		while (toRead > 0)
		       		{
		       			read = StreamIn.read(byteDataIn, position, toRead);

		       			if(read > 0)
		       			{
		       				toRead -= read;
		       				position += read;
		       			}
		       			else
		       			{
		       			   logger.debug("Failed reading " + filename);
		       				break;
		       			}
		       		}
		       }
		       catch(IOException e){logger.error("Ex",e);}
		       try{StreamIn.close();}
		       catch(IOException e){logger.error("Ex",e);}
		       
		      // Decoded with the platform default charset, the same one SaveFileAscii encodes
		      // with.
		      String Str=new String(byteDataIn,0,nbytes); 		       			       		        		    			       		     
		      StringTokenizer StrTok=new StringTokenizer(Str,newline);
		      StringTokenizer strTok2 = null;
		      
		      // one record per line
		      setNumberOfLines(StrTok.countTokens());
		      // internal geo data data of this editor                     
		       m_data=new String[getNumberOfLines()][getNumberOfColumns()];
		       
		       try{
		           i=0;		           
		       		// A line with too few tokens throws from nextToken and ends the whole loop;
		       		// the read then fails with the row and column where it stopped.
		       		while(i < getNumberOfLines()){
		       			String tmpStr=StrTok.nextToken();
		       			strTok2 = new StringTokenizer(tmpStr);
		       			l = 0;		       		 			       			
		       			while(l < getNumberOfColumns()) {
		       				m_data[i][l]=strTok2.nextToken();
		       		        l++;
		       			}
		       			i++;
		       			
		       		}
		       	
		      }
		      catch(Exception e){
		         logger.error("Ex",e);
		        // i and l still hold the row and column where parsing stopped.
		        logger.debug("problem reading line " + i + " column " + l);
		         logger.error("Ex",e);
		         throw new IllegalStateException("problem reading line " + i + " column " + l + " of " + filename, e); }
		      
		   }

		   /**
		    * The column count is taken from getColNames before reading, so the layout must already
		    * be known here.
		    */
		   public TableFD_old(String fileName){
				    setNumberOfColumns(getColNames().length);


		    		    filename=fileName;
		            m_file = new String(fileName);
		   		    
		   		    // read the data
		   		  
		    		    readdata();
		   };

			   public TableFD_old(String fileName,int readwritemode){
				    		    setNumberOfColumns(getColNames().length);

				    		    
				    		    filename=fileName;
				            m_file = new String(fileName);

				            // Must be set before readdata, which dispatches on the mode.
				            this.setReadwritemode(readwritemode);
				   		    
				   		    // read the data
				   		  
				    		    readdata();
				   };
		   
		    public void readdata(){
		    	if(this.getReadwritemode()==TableFD.BINARY)readdataBin();
		    	else readdataAscii();
		    	
		    }
		   /**
		    * Only the row count is updated from the file. numberOfColumns keeps its earlier value.
		    */
		   public void readdataBin(){
		   		         m_data=TableDataBinIO.readData(filename,getColTypes());
		   		        setNumberOfLines(m_data.length);
		    	    
		   			   					  
		   }
		   /**
		    * Only the row count is updated. numberOfColumns keeps its earlier value.
		    */
		   public void setData(String[][] s){
			   m_data=s;
			   numberOfLines=m_data.length;
		   }
		   public String[][] getData(){
		      return m_data;			         			         
		   }
		   
		   /**
		    * 
		    * @return array with data,index in first vector is the index of the column that is transformed: <br>
		    * plotdata[index][i]=m_data[i][number_of_column]<br>
		    * Note that the index is filled with -1 if no such column exists in the original data.
		    */
		   public double[][] getXYplotData(){
		   // For example, types DOUBLE, STRING, INT give ind = {0, -1, 1} and plotlength 2. pxy[0]
		   // then holds column 0 and pxy[1] holds column 2. Cells that do not parse become 0.0.
		   int[] ind=getXYplotColumnsIndex();
		   int plotlength=getXYplotColumnsLength();
		   double[][] pxy=new double[plotlength][m_data.length];
		   
		   
		   for(int j=0;j<this.numberOfColumns;j++){
		   if(ind[j]!=-1){
		    for(int i=0;i<this.numberOfLines;i++){
		    	try{
		    		pxy[ind[j]][i]=Double.parseDouble(m_data[i][j]);
		    		}
		    	catch (Exception e){pxy[ind[j]][i]=0.0;}
		    		}
		   				}
		   			}
		   return pxy;
		   }
		/**
		 * Names come out in the same order as the rows of getXYplotData.
		 */
		public String[] getXYplotColumnNames(){
			   int[] ind=getXYplotColumnsIndex();
			   int plotlength=getXYplotColumnsLength();
			   int icount=0;
			   String[] s=new String[plotlength];
			   for(int j=0;j<this.getNumberOfColumns();j++){
			   if(ind[j]!=-1){s[icount]=getColNames()[j];icount++;}				   				   				
				   }	
			   return s;   
			   }
		/*
		 * Returns the row index of the record recordName in the column columnName
		 * Returns -1 if the record is not found
		 */
		public int indexOf(String columnName,String recordName){
		// The match is exact and case-sensitive, unlike existColumnName. An unknown name leaves
		// icolumn at 0, so column 0 is searched. With duplicate names the last one wins.
		int icolumn=0;
		for(int j=0;j<getNumberOfColumns();j++){
			if(getColNames()[j].equals(columnName)) icolumn=j;
			
		}	
			for(int i=0;i<this.getNumberOfLines(); i++){	
			// The first matching row is returned.
			if(m_data[i][icolumn].equals(recordName))return i;
					}//end for
				return -1;
			} 	
			
		   
		   /**
		    * this indicates the index to be used when a plotrequest is made
		    * @return the index, it is -1 if this column is not a plotcolumn,
		    */
	 public int[] getXYplotColumnsIndex(){
		 // Only INT and DOUBLE columns get a plot index, numbered consecutively from 0 in column
		 // order.
		 int count=0;
		 int[] ind=new int[this.getNumberOfColumns()];
		 for(int j=0;j<this.getNumberOfColumns();j++){
		   ind[j]=-1;
		   if( (this.getColTypes()[j]== TableFD.INT)||(this.getColTypes()[j]==TableFD.DOUBLE)){ind[j]=count;count++;};
		   					   }		   
		   return ind;
	   }
		   /**
		    *
		    *@return  the plotlength:the number of columns that can be plotted
		    */
		   public int getXYplotColumnsLength(){
			   int count=0;
			   for(int j=0;j<this.getNumberOfColumns();j++){
			   if(this.getColTypes()[j]==TableFD.INT||getColTypes()[j]==TableFD.DOUBLE) count++;
				   				   }
			   return count;
			   }
		   /**
		    * Get the data for setting as a renderer
		    * @return a Object[][] array with all the data
		    */


		   public Object[][] getTableModelData() {
			    // BOOLEAN cells become Boolean objects, true only for "true" in any letter case.
			    // All other types stay as the original strings.
			    Object[][] m = new Object[getNumberOfLines()][getNumberOfColumns()];
			    for (int i = 0; i < getNumberOfLines(); i++) {
			      for (int j = 0; j < getNumberOfColumns(); j++) {
			    	  if(getColTypes()[j]== TableFD.BOOLEAN) m[i][j] = new Boolean(m_data[i][j]); //for booleans
			    	  else m[i][j] = m_data[i][j];
			    	  
			      }
			    }
			    return m;
			  }

		    /**
		    * use this to save all.Some extensions will override this one
		    */

		    public void SaveFile(){ 	
		    	if(this.getReadwritemode()==TableFD.BINARY)this.SaveFileBin();
		    	else SaveFileAscii();
		    }
		    public void SaveFileBin(){
		    	
		    	// In incremental mode nothing is written here. Rows go out through openToSave,
		    	// then writeRow for each row, then closeToSave.
		    	if(!isIncrementalsave()){ 
		    		try {
		    			
						TableDataBinIO.writeData(this.m_data,this.filename, this.getColTypes());		
		    		}
		    		catch (IOException e) {logger.error("Ex",e);throw new RuntimeException(e);}
		    	}
		    }
		    /**
		     * Call to initialize if a file has to be saved
		     *
		     *@param nsamp the number of record (rows) that is wanted to be saved.
		     */
		    public void openToSave(int nsamp){
		    	
		    	// Must run before writeRow and closeToSave, because they use tableDataBinIO, which
		    	// is null until this succeeds.
		    	try {
					this.tableDataBinIO=new TableDataBinIO(this.filename,nsamp );
				} catch (IOException e) {
					logger.error("Ex",e);
					throw new RuntimeException(e);
				}
		    	
		    }
		    public void writeRow(String[] data){
		    	try {
					TableDataBinIO.write(this.getColTypes(), data, tableDataBinIO.buffer);
				} catch (IOException e) {logger.error("Ex",e);}
		    }
		   /**
		    * This overload writes the floats without consulting the column types.
		    */
		   public void writeRow(float[] data){
			    	try {
						TableDataBinIO.write(data, tableDataBinIO.buffer);
					} catch (IOException e) { logger.error("Ex",e);}
			    }
		    public void closeToSave(){
		    	try {
					tableDataBinIO.closeFileForAppend();
				} catch (IOException e) {
					logger.error("Ex",e);
				}
		    }
		     
		    /**
		     * Writes one line per row, with cells separated by tabs and a "\n" after each line.
		     * The column count comes from getColNames().length, not numberOfColumns. A null cell
		     * is written as the text "null".
		     */
		    public void SaveFileAscii(){ 	

		  
		    		 StringBuffer Strbuf=new StringBuffer();
		    		 new File(filename);
		    		FileOutputStream StreamOut=null;
		    			
		    			
		    		  try{StreamOut=new FileOutputStream(filename);}

		    		  	catch(IOException e){logger.debug("Error opening output file: " + filename);return;};

		    		  	double[] nrs = new double[getColNames().length];

		    		  	for(int line = 0; line < m_data.length; line++){
		    		  		try{

		    		  			
		    		  			for(int i = 0; i < nrs.length; i++){
		    		  				if(i > 0){
		    		  					Strbuf.append("\t");
		    		  				}
		    		  				Strbuf.append(m_data[line][i]);
		    		  			}

		    		  			Strbuf.append("\n");

		    		  		}
		    		  		catch(NumberFormatException er){
		    		  			break;
		    		  		}
		    		  		catch(NullPointerException en){
		    		  			// A null row stops the loop. The partial text already built for it
		    		  			// is never written, because the break skips the write.
		    		  			break;
		    		  		}



		    		  		String Str=Strbuf.toString();    
		    		  		byte[] byteDataOut=Str.getBytes();
		    		  		// Each row is written as soon as it is built, so the buffer only ever
		    		  		// holds one line.
		    		  		Strbuf=new StringBuffer();

		    		  		try{StreamOut.write(byteDataOut);}
		    		  		catch(IOException e){logger.debug("Error writing to output file " + filename);};

		    		  	}

		    				try{StreamOut.close();}
		    				catch(IOException e){logger.error("Ex",e);}

		    	
		    };





/**
 * This function returns the data of a column or an exception if not found
 * @param columnName
 * @return
 * @throws Exception
 */

		public String[] getColumnData(String columnName) throws Exception{
			   // The result is sized to m_data.length but filled only up to numberOfLines.
			   int index=existColumnName(columnName);
			   if(index!=-1){
				   int length=m_data.length;
				   String[] s=new String[length];
				   for(int i=0;i<numberOfLines;i++){
					   s[i]=m_data[i][index];
				   }
			   return s;
			   }
			   else{throw new Exception("column not found :"+columnName+"\n in file " +getFilename());
}

}
/**
 * Finds the index of a column
 * @param columnName
 * @return the index (0 ..number of columns) if found else -1
 * 
 */
public  int existColumnName(String columnName){
			  for(int i=0;i<getNumberOfColumns();i++){
				   // The match ignores case and surrounding whitespace, and the first match wins.
				   if((columnName.toLowerCase().trim()).equals((getColNames()[i]).toLowerCase().trim())) return i;
			   }
		   return -1;

		  	   }
/**
 * parse the data as a double
 * @param columnName the column name
 */
public double[] parseDouble(String columnName,boolean throwformatexception) throws Exception{
			  String[] s=getColumnData(columnName);
			   if(s==null)throw new Exception("column not found :"+columnName+"\n in file " +getFilename());
			   double[] d=new double[s.length];
			   for(int i=0;i<getNumberOfLines();i++){
				   // Without the flag, an unparsable cell becomes 0.0. With it, the first bad cell
				   // aborts the call.
				   try{d[i]=Double.parseDouble(s[i]);}
				   catch (Exception e){
					   if(throwformatexception)
						   throw new Exception("format error in column (expecting double): "+columnName+
								   " at record nr: "+i+" value " +s[i]+"\n in file " +getFilename());
					   d[i]=0.0;
				   }

			   }
			   return d;
			}

/**
 * parse the data as a int
 * @param columnName
 */
		public int[] parseInt(String columnName,boolean throwformatexception) throws Exception{
			  String[] s=getColumnData(columnName);
			   if(s==null)throw new Exception("column not found :"+columnName+"\n in file " +getFilename());
			   int[] d=new int[s.length];
			   for(int i=0;i<getNumberOfLines();i++){
				   // Text is parsed as a double and then rounded: "2.6" gives 3 and "-2.5" gives
				   // -2.
				   try{d[i]=(int)Math.round(Double.parseDouble(s[i]));}
				   catch (Exception e){
					   if(throwformatexception)
						   throw new Exception("format error in column (expecting integer): "+columnName+
								   " at record nr: "+i+"\n in file " +getFilename());
					   d[i]=0;
				   }

			   }
			   return d;

			  }
/**
 * parse the data as a boolean (="true" is the only true case every other case false)
 * @param columnName
 */
public boolean[] parseBoolean(String columnName,boolean throwformatexception) throws Exception{
	String[] s=getColumnData(columnName);
			   if(s==null)throw new Exception("column not found" +columnName+"\n in file " +getFilename());
			   boolean[] d=new boolean[s.length];
			   for(int i=0;i<getNumberOfLines();i++){
				   // The comparison is case-sensitive, so "True" gives false. Only a null cell
				   // reaches the catch. Without the flag it becomes false.
				   try{d[i]=s[i].equals("true");}
				   catch (Exception e){
					   if(throwformatexception)throw new Exception("format error in column (expecting boolean): "+columnName+
							   " at record nr: "+i+"\n in file " +getFilename());
					   d[i]=false;}

			   }

			   return d;




			  }
/**
 * Validation only: the parsed arrays are discarded, and the first bad cell throws. STRING and
 * CATEGORY columns are not checked.
 */
public void parseAll() throws Exception{
				for(int i=0;i<getNumberOfColumns();i++){

					if(getColTypes()[i]== TableFD.BOOLEAN){ this.parseBoolean(getColNames()[i],true);}
					else  if(getColTypes()[i]== TableFD.DOUBLE){this.parseDouble(getColNames()[i],true);}
					else if(getColTypes()[i]== TableFD.INT){this.parseInt(getColNames()[i],true);}

				}

			}

		public static void main(String[] args) {
		}
/**
* @return Returns the number_of_lines.
*/
public int getNumberOfLines() {
		return numberOfLines;
}
/**
* @return Returns the numberOfColumns.
*/
public int getNumberOfColumns() {
		return numberOfColumns;
}

		/**
		 * Returns the shared static array. getCategories is the overridable per-instance variant.
		 */
		public static Vector[] getCATEGORIES() {
			return CATEGORIES;
		}

		/**
		 * @param numberOfColumns The  numberOfColumns to set.
		 */
		public void setNumberOfColumns(int numberOfColumns) {
			this.numberOfColumns = numberOfColumns;
		}

		/**
		 * @param numberOfLines The numberOfLines to set.
		 */
		public void setNumberOfLines(int numberOfLines) {
			this.numberOfLines = numberOfLines;
		}

		/**
		 * @return Returns the filename.
		 */
		public String getFilename() {
			return filename;
		}

/**
* @return Returns the incrementalsave.
*/
public boolean isIncrementalsave() {
		return incrementalsave;
}

/**
 * @param incrementalsave The incrementalsave to set.
 */
public void setIncrementalsave(boolean incrementalsave) {
		this.incrementalsave = incrementalsave;
}

/**
* @return Returns the readwritemode.
*/
public int getReadwritemode() {
		return readwritemode;
}

/**
 * @param readwritemode The readwritemode to set.
 */
public void setReadwritemode(int readwritemode) {
		this.readwritemode = readwritemode;
}
}
