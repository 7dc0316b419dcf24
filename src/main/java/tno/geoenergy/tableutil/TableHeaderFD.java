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
 * Columns are defined by a header file beside the data file. It has the same base name and
 * headerextension. Every column is typed DOUBLE, editable and has no categories.
 */
public class TableHeaderFD extends TableFD{
	private static final Logger logger = LoggerFactory.getLogger(TableHeaderFD.class);


	 public int[] customcolTypes=null;			   			   				  	    			    	

	   public String[] customcolNames =null;
	   
	   // categories for the different columns
	    //categories for the columns
	   	protected Vector[]customCATEGORIES; 
	   @Override   public int[] getColTypes(){return this.customcolTypes;};
	   @Override  public String[] getColNames(){return customcolNames;};
	   @Override  public Vector getColNamesVector(){
		 		
		 String[] cn=getColNames();
			Vector v=new Vector();
			for(int i=0;i<cn.length;i++){
				
				v.add(cn[i]);
			};
			return v;
			
	 	}
	   @Override  public Vector[] getCategories(){return customCATEGORIES;};
	   // rights for the columns
	   // none defined  (everything can be edited)
	   private boolean[] customeditable=null; 
	   @Override   public boolean[] getEditable(){return customeditable;};
	   
	   
	   private String headerextension=null;
	   // header file extension read and writing
	   
				   
	   /**
	    * Constructor the columns are defined by the header
	    *
	    */
	   public TableHeaderFD(){
		  // During super() customcolNames is still null, so the column count stays 0 until
		  // readHeader sets it.
		  super();
		  numberOfColumns=0;
	   }
	   /**
	    * 
	    * @param fileName the name of the data file
	    */
	   public TableHeaderFD(String fileName){
		   super();
		   numberOfColumns=0;
		   logger.debug("this does not make much sense");
		   
	   }
	   /**
	    * This directly reads the data and the header
	    * @param fileName the name of the data file
	    * @param headerextension the
	    */
	   public TableHeaderFD(String fileName,String headerextension){
		   super();
		   init(fileName,headerextension);
	   }
	   /**
	    * 
	    * @param fileName the data file  (name and extension)
	    * @param headerextension the extension of the headerfile
	    */
	   public void init(String fileName,String headerextension)	   {
	   
		   // The filename must come first because getHeadername derives from it. The header is
		   // read before the data because the binary reader needs the column types and the ASCII
		   // reader needs the column count.
		   setFilename(fileName);
		   
		   this.setHeaderextension(headerextension);
		   
		   readHeader();
		   
		   this.readdata();		  
	   }
	   
	   
	   /**
	    * 
	    * @param fileName
	    * @param headerextension
	    * @param readwritemode
	    */
	   
	   public TableHeaderFD(String fileName,String headerextension,int readwritemode)	   {
		  
		   
		   // Set before init so that readdata inside it uses this mode.
		   this.readwritemode=readwritemode;
		   init(fileName,headerextension);
		  
	   }
	   /**
	    * Get the name of the headerfile
	    * @return
	    */
	   public String getHeadername(){
		   
		   
           // The extension after the last dot is replaced: "wells.dat" with "def" gives
           // "wells.def". The name must contain a dot.
           int i = filename.lastIndexOf(".");               
           String baseName=filename.substring(0, i);
           logger.debug(" Header file name |"+baseName+"."+headerextension);       
           return baseName+"."+headerextension;
	   }

		/** 
		 * The custom class can decide to redefine 
		 *the column types (by default they are all double)
		 * @param columns
		 * @return
		 */
		   public  Vector[] getCategoriesAllDouble(String[] columns){
			   // All entries are null, so no column has categories.
			   Vector v[]=new Vector[columns.length];
			   return v;
		   }  
		   /** 
			 * The custom class can decide to redefine 
			 *the column types (by default they are all double)
			 * @param columns
			 * @return
			 */
		   public  int[] getTypesAllDouble(String[] columns){
			   int v[]=new int[columns.length];
			   int i=0;
			   for(i=0;i<columns.length;i++){v[i]=DOUBLE;}
			   return v;
		   } 
		   public  boolean[] getEditableAllDouble(String[] columns){
			   boolean v[]=new boolean[columns.length];
			   int i=0;
			   for(i=0;i<columns.length;i++){v[i]=true;}
			   return v;
		   } 
		
		/**
		   * read the header information 
		   * 
		   
		   * Assumption is that each line in the headerfile (def-file) represents one column
		   * 
		   */
		   public void readHeader(){
		       // Any whitespace separates names, so line layout does not matter. A name containing
		       // a space becomes two columns.
		       int i=0;
		       
		       File file = new File(this.getHeadername());
		       try{
		           StreamIn = new FileInputStream(file);
		          
		       }

		       catch(IOException e){StreamIn=null;logger.error("Ex",e);
		       logger.debug("File Open Error "+this.getHeadername());};
		       
			       						 		        		       
		       // A missing header has length 0 and yields zero columns.
		       int nbytes=StreamIn==null?0:(int)file.length();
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
		       			   logger.debug("Failed reading " + this.getHeadername());
		       				break;
		       			}
		       		}
		       }
		       catch(IOException e){logger.error("Ex",e);}
		       try{if(StreamIn!=null)StreamIn.close();}
		       catch(IOException e){logger.error("Ex",e);}
		       
		      
 		      String Str=new String(byteDataIn,0,nbytes); 		       			       		        		    			       		     
		      StringTokenizer strTok=new StringTokenizer(Str);
		    
		      
		      
		    	 
		     
		                   
		       this.numberOfColumns=strTok.countTokens();
			      String[] columns=new String[this.numberOfColumns];
				     
		       
		       try{
		           i=0;		           
		       		while(i < numberOfColumns){
		       			columns[i]=strTok.nextToken();
		       			 i++;
		       		}
		      }
		      catch(Exception e){
		        logger.debug("problem reading column " +i);
		      logger.error("Ex",e);
		    	  }
		      
		      // This also resets the types, categories and editable flags to match the new names.
		      setCustomcolNames(columns);
		   }

		   /**
		    * Just saves the header and calls the super to save the data
		    */
		    public void SaveFile(){
		    					 
		    	// The data is saved first, then the header is rewritten as tab-separated names on
		    	// one line. readHeader splits on any whitespace, so this round-trips.
		    	super.SaveFile();
		 
		    	 StringBuffer Strbuf=new StringBuffer();
		    		 new File(this.getHeadername());
		    		FileOutputStream StreamOut=null;			
		    		  try{StreamOut=new FileOutputStream(this.getHeadername());}

		    		  	catch(IOException e){logger.error("Ex",e);
		    		  	logger.debug("Error opening output file: " + this.getHeadername());
		    		  	return;
		    		  	};

		    		  	for(int i = 0; i < this.getColNames().length; i++){
		    		  		try{
		    		  			
	    		  				if(i > 0){
		    		  					Strbuf.append("\t");
		    		  				}
	    		  				Strbuf.append(this.getColNames()[i]);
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
		    		  		catch(IOException e){
		    		  			logger.error("Ex",e);
		    		  			logger.debug("Error writing to output file " + this.getHeadername());
		    		  		};

		    		  	}

		    				try{StreamOut.close();}
		    				catch(IOException e){logger.error("Ex",e);}


		    };
		   
			/**
			 * (re)set the column names using a string.
			 * @param customcolNames The customcolNames to set.
			 */
			public void setCustomcolNames(String[] customcolNames) {
				// numberOfColumns is not changed here. Callers must keep it consistent with the
				// array length.
				this.customcolNames = customcolNames;
				 this.customcolTypes=getTypesAllDouble(customcolNames);
				this.customCATEGORIES=this.getCategoriesAllDouble(customcolNames);
				this.customeditable=this.getEditableAllDouble(customcolNames);
			}
			/**
			 * Get the extension of the header file
			 */
			public String getHeaderextension() {
				return headerextension;
			}

			/**
			 * Set the extension of the header file
			 */
			public void setHeaderextension(String headerextension) {
				this.headerextension = headerextension;
			}
}
