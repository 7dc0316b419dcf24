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
 * Adds a time-series header holding one triple per series: name, x definition and y definition.
 */
public class TableHeaderTSFD extends TableHeaderFD  {
	private static final Logger logger = LoggerFactory.getLogger(TableHeaderTSFD.class);

	

	public String[] TimeSeriesNames =null; // the name of the timeseries (constants or duration curves...)
	/**
	 * Kept parallel to TimeSeriesNames and TSdefY. Index i describes the same series in all three.
	 */
	public String[] TSdefX =null; // type of timeseries: possible string DURATIONCURVE,FIXED,other...
		public String[] TSdefY =null;
	
	
	private String headerTSextension=null;
	// header file extension read and writing


		   
		   /**
		    * Constructor the columns are defined by the header
		    *
		    */
		   public TableHeaderTSFD(){
			  super();
		   }
		   /**
		    * 
		    * @param fileName the name of the data file
		    */
		   public TableHeaderTSFD(String fileName){
			   super(fileName);
			   
		   }
		   /**
		    * 
		    * @param fileName the name of the data file
		    * @param headerextension the extension of the header file
		    * @param headerTSextension the extension of the timeseries header file
		    */
		   public TableHeaderTSFD(String fileName,String headerextension,String headerTSextension)	   {
		   
			   // Both extensions must be set before the headers are read. readHeader here is this
			   // class's override and reads the time-series header. super.readHeader reads the
			   // column header that readdata depends on.
			   setFilename(fileName);
			   
			   this.setHeaderextension(headerextension);
			   this.setHeaderTSextension(headerTSextension);
			   readHeader();
			   super.readHeader();   
			   this.readdata();		   
		   }
		   
		   
		  

		   /**
		    * Get the timeseries names as a vector
		    * @return
		    */
		   public Vector getTimeSeriesNamesVector(){
			 		
			 	  String[] cn=getTimeSeriesNames();
					Vector v=new Vector();
					for(int i=0;i<cn.length;i++){
						
						v.add(cn[i]);
					};
					return v;
					
			 	}
		   
		   /**
		    * The extension after the last dot is replaced: "wells.dat" with "ts" gives "wells.ts".
		    * The name must contain a dot.
		    */
		   public String getTSHeadername(){
			   
			   
	           int i = filename.lastIndexOf(".");               
	           String baseName=filename.substring(0, i);
	           logger.debug(" Header Timeseries file name |"+baseName+"."+this.headerTSextension);       
	           return baseName+"."+this.headerTSextension;
		   }

		  
			

		   /**
		   * read the header information 
		   * 
		   
		   * Assumption is that each line in the headerfile (def-file) represents one column:<br>
		   * (use if each column is a different time series, eg duration curve)
		   * a column contains:  <br>
		   *       timeseries name and how to read the data<br>
		   *       name of the timeseries (columnname)<br>
		   *       x type (how to understand)<br>
		   *       y type (how to understand)
		   */
		   public void readHeader(){
		       int i=0;
		       
		       File file = new File(this.getTSHeadername());
		       try{
		           StreamIn = new FileInputStream(file);
		          
		       }

		       catch(IOException e){logger.error("File Open Error "+this.getTSHeadername()); return;};
		       
			       						 		        		       
		       int nbytes=(int)file.length();
		       byteDataIn=new byte[nbytes];
		       	try{
		       	
		       		int toRead     = nbytes;
		       		int read;
		       		int position   = 0;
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
		       			   logger.debug("Failed reading " + this.getTSHeadername());
		       				break;
		       			}
		       		}
		       }
		       catch(IOException e){logger.error("Ex",e);}
		       try{StreamIn.close();}
		       catch(IOException e){logger.error("Ex",e);}
		       
		      
 		      String Str=new String(byteDataIn,0,nbytes); 		       			       		        		    			       		     
		      StringTokenizer strTok=new StringTokenizer(Str);
		    
		      
		      
		    	 
		     
		                                
		       // Tokens are consumed in threes, so leftover tokens are ignored. For example, 7
		       // tokens give 2 series and the last token is dropped. None of the three parts may
		       // contain whitespace.
		       int nCols=strTok.countTokens()/3;
		      
		      
			      String[] columns=new String[nCols];
			      String[] xdefs=new String[nCols];
			      String[] ydefs=new String[nCols];
		       
		       try{
		           i=0;		           
		       		while(i < nCols){
		       			columns[i]=strTok.nextToken();
		       			xdefs[i]=strTok.nextToken();
		       			ydefs[i]=strTok.nextToken();
		       			 i++;
		       		}
		      }
		      catch(Exception e){
		        logger.debug("problem reading column " +i);
		      logger.error("Ex",e);
		    	  }
		      
		      // The three arrays have equal length, which SaveFile relies on when it indexes X and
		      // Y by name index.
		      setTimeSeriesNames(columns);
		    
		      setTSdefX(xdefs);
		      setTSdefY(ydefs);
		   }

		   /**
		    * Just saves the header and calls the super to save the data
		    */
		    public void SaveFile(){
		    					 
		    	// Data and column header are written by the super call. The triples then go on one
		    	// tab-separated line, which readHeader reads back three tokens at a time.
		    	super.SaveFile();
		 
		    	 StringBuffer Strbuf=new StringBuffer();
		    		 new File(this.getTSHeadername());
		    		FileOutputStream StreamOut=null;			
		    		  try{StreamOut=new FileOutputStream(this.getTSHeadername());}

		    		  	catch(IOException e){logger.error("Error opening output file: " + this.getTSHeadername()); return;};

		    		  	
		    		  	try{
		    		  	for(int i = 0; i < this.getTimeSeriesNames().length; i++){
		    		  		try{
		    		  			
		    		  				// The leading tab keeps each new triple separated from the
		    		  				// previous one, because each iteration writes without a line
		    		  				// break.
		    		  				if(i > 0){
		    		  					Strbuf.append("\t");
		    		  				}
		    		  				Strbuf.append(this.getTimeSeriesNames()[i]);
		    		  				Strbuf.append("\t");
		    		  				Strbuf.append(this.getTSdefX()[i]);
		    		  				Strbuf.append("\t");
		    		  				Strbuf.append(this.getTSdefY()[i]);
		    		  			}
		    		  			
		    		  		
		    		  		catch(NumberFormatException er){
		    		  			break;
		    		  		}
		    		  		catch(NullPointerException en){
		    		  			break;
		    		  		} 

		    		  		String Str=Strbuf.toString();    
		    		  		byte[] byteDataOut=Str.getBytes();
		    		  		Strbuf=new StringBuffer();

		    		  		try{StreamOut.write(byteDataOut);}
		    		  		catch(IOException e){logger.debug("Error writing to output file " + this.getHeadername());};

		    		  	}

		    		  	}
		    		  	finally{
		    				try{StreamOut.close();}
		    				catch(IOException e){logger.error("Ex",e);}
		    		  	}


		    };
			/**
			 * Get the extension of the timeseries header file
			 */
			public String getHeaderTSextension() {
				return headerTSextension;
			}
			public String[] getTimeSeriesNames() {
				return TimeSeriesNames;
			}
			public String[] getTSdefX() {
				return TSdefX;
			}
			/**
			 * Set the extension of the timeseries header file
			 */
			public void setHeaderTSextension(String headerextension) {
				this.headerTSextension = headerextension;
			}
			/**
			 * Replace TSdefX and TSdefY together with this array, keeping all three the same
			 * length.
			 */
			public void setTimeSeriesNames(String[] timeSeriesNames) {
				TimeSeriesNames = timeSeriesNames;
			}
			public void setTSdefX(String[] defs) {
				TSdefX = defs;
			}
			public String[] getTSdefY() {
				return TSdefY;
			}
			public void setTSdefY(String[] defs) {
				TSdefY = defs;
			}
}
