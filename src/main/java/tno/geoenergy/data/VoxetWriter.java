/*
 * Writes a voxet, a regular grid of float values indexed as values[k][j][i] (z, y, x), to several
 * formats. These are a GOCAD-style ASCII header with one raw float file per property, CSV tables
 * of cell coordinates and values, VTK hexahedral cells (built here and saved by VTKwriter), and a
 * run-length ASCII property listing. The voxet's active property is shared state: most methods
 * call setActiveProperty and then read getValues or getPropName, so the last property set stays
 * active after they return. In write the header's PROP_FILE entries and the binary file names are
 * both built from fileName, "_", the property name and "@@", which is how the two are paired.
 */
package tno.geoenergy.data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.util.ByteBufferHelper;
import tno.geoenergy.util.CsvWriter;
import tno.geoenergy.util.ProcessException;

public class VoxetWriter {
	private static final Logger logger = LoggerFactory.getLogger(VoxetWriter.class);

	/**
	 *GOCAD header information for a property voxet:
	 */
	public static void writeHeaderData(Voxet v) throws ProcessException,IOException {
		PrintStream pos = null;
		try {
			// The header goes to fileName + ".vo"; every exception, including ProcessException, is
			// caught and logged below, so neither declared exception ever reaches the caller.
			pos = new PrintStream(new BufferedOutputStream(new FileOutputStream(v.fileName + ".vo")));

			pos.println("GOCAD Voxet 1");
			pos.println("HEADER {");
			pos.println(" name:density2");
			pos.println("*painted:on");
			pos.println("\t         *painted*variable:density");
			pos.println(" *regions*painted_grid:density");
			pos.println("last_selected_folder:Property Sections");
			pos.println("*psections*solid:true");
			pos.println("*density*psections:1 1 1 1 1 1 1 1 1 0");
			pos.println("*psections*grid:false");
			pos.println("properties_movie:off");
			pos.println("movie:on");
			pos.println("*movie_property:density");
			pos.println("*low_clip:0");
			pos.println("*colormap*low_clip_transparent:false");
			pos.println("*colormap*high_clip_transparent:false");
			pos.println("*high_clip:1500");
			pos.println("ascii:off");
			pos.println("}");
			pos.println("GOCAD_ORIGINAL_COORDINATE_SYSTEM");
			pos.println("NAME Default");
			pos.println("AXIS_NAME \"X\" \"Y\" \"Z\"");
			pos.println("AXIS_UNIT \"m\" \"m\" \"ms\"");
			pos.println("ZPOSITIVE Depth");
			pos.println("END_ORIGINAL_COORDINATE_SYSTEM");
			// U, V and W are axis-aligned step vectors, so the grid is never rotated or sheared;
			// AXIS_N gives the cell counts along each step.
			pos.println("AXIS_O " + v.getOriginx() + " " + v.getOriginy() + " " + v.getOriginz());
			pos.println("AXIS_U " + v.getDx() + " 0  0");
			pos.println("AXIS_V  0 " + v.getDy() + " 0");
			pos.println("AXIS_W  0 0 " + v.getDz());
			pos.println("AXIS_MIN 0 0 0");
			pos.println("AXIS_MAX 1 1 1");
			pos.println("AXIS_N " + v.getNx() + " " + v.getNy() + " " + v.getNz());
			pos.println("AXIS_NAME \"axis-1\" \"axis-2\" \"axis-3\"");

			pos.println("AXIS_UNIT \" number\" \" number\" \" number\"");
			pos.println("AXIS_TYPE even even even");
			
			// Properties are numbered from 1 in the iteration order of propertyList, so PROPERTY 1
			// is whatever value the map yields first.
			int i =0;
			for (VoxetProperty vp:v.propertyList.values()) {
				// Switching the active property makes getPropName return this entry's name; the
				// last property in the map remains active afterwards.
				v.setActiveProperty( vp.propname)	;		
				pos.println("PROPERTY " + (i+1) + " \"" + v.getPropName() + "\"");
				pos.println("PROPERTY_CLASS " + (i+1) + "  \"" + v.getPropName() + "\"");
				pos.println("PROPERTY_CLASS_HEADER " + (i+1) + "  \"" + v.getPropName() + "\" {");
				pos.println(" *pclip:99");
				pos.println("last_selected_folder:Property");
				pos.println("*colormap*low_clip_transparent:true");
				pos.println("*colormap*high_clip_transparent:true");
				pos.println("*scale_function:linear");
				pos.println("*low_clip:200");
				pos.println("*high_clip:4386.596");
				pos.println("}");
				pos.println("PROP_ORIGINAL_UNIT " + (i+1) + "  none");
				pos.println("PROP_UNIT " + (i+1) + "  none");
				pos.println("PROP_NO_DATA_VALUE " + (i+1)+ " " + v.getUnknown());
				pos.println("PROP_SAMPLE_STATS " + (i+1)+ " 75000 1367.9 108839 50 1500");
				// Element size 4 with IEEE type matches the single float per cell that writeValues
				// puts into the buffer.
				pos.println("PROP_ESIZE " + (i+1)+ " 4");
				pos.println("PROP_ETYPE " + (i+1)+ "  IEEE");
				pos.println("PROP_FORMAT " + (i+1)+ " RAW");
				pos.println("PROP_OFFSET " + (i+1)+ " 0");
				// Only the base name is written, so PROP_FILE resolves next to the .vo file, which
				// is the same directory write uses for the binary files.
				String fname = new File(v.fileName).getName();
				pos.println("PROP_FILE " + (i+1)+ " " + fname + "_" + v.getPropName() + "@@");
				i++;
			}
			pos.println("END");
			pos.close();
		} catch (Exception e) {
			logger.error("Ex: ", e);
		}
	}

	/**
	 * Write values to the buffer
	 */
	private static void writeValues(Voxet v,ByteBufferHelper  bb)   throws IOException {
		// Values are emitted with x varying fastest, then y, then z; for Nx=2, Ny=2, Nz=1 the
		// order is [0][0][0], [0][0][1], [0][1][0], [0][1][1].
		logger.debug(" Nx " + v.getNx());
		logger.debug(" Ny " + v.getNy());
		logger.debug(" Nz " + v.getNz());
		float[][][] values = v.getValues();
		for (int i = 0; i < v.getNz(); i++)
			for (int j = 0; j < v.getNy(); j++)
				for (int k = 0; k < v.getNx(); k++)
					bb.putFloat(values[i][j][k]);
	}

	public static  void write(Voxet v){
		FileOutputStream is = null;
		FileChannel channel = null;
		
		// With an empty property list addPropertyToList is called before anything is written;
		// otherwise the size is only logged.
		if(v.getPropertyList().size()==0) v.addPropertyToList();
		else {
		    logger.debug("voxet.getPropertyList().size()" + v.getPropertyList().size());
			
		}
		
		try {
			logger.debug(" writing voxet " + v.fileName + "_" + v.getPropName() + ".vo");
			// The header is written before any binary file, and its property loop walks the same
			// map in the same order as the loop below.
			writeHeaderData(v);
			
			for (VoxetProperty vp:v.propertyList.values()) {
				// The previous property's channel and stream are closed before the next file is
				// opened, so at most one binary file is open; the finally block closes the last
				// one.
				if (channel != null) channel.close();
				if (is != null) is.close();
				v.setActiveProperty( vp.propname)	;		
				logger.debug(" writing " + v.fileName+"_"+v.getPropName() + "@@");
				File f =  new File(v.fileName+"_"	+v.getPropName() + "@@");
				is = new FileOutputStream(f);
				channel = is.getChannel();
				ByteBufferHelper bb = new ByteBufferHelper(channel);
				writeValues(v, bb);
				// flipwrite is called only after every value of the active property has been put
				// into the buffer.
				bb.flipwrite();
			}		
		} catch (IOException e) {
			logger.error("Ex",e);
		} catch (ProcessException e) {
			logger.error("Ex",e);
		} finally {
			if (channel != null)try {
					channel.close();
				} catch (IOException e) {
					logger.error("Ex",e);
				}
			if (is != null)try {
					is.close();
				} catch (IOException e) {
					logger.error("Ex",e);
				}
		}
	}
	/**
	 *Save multiple properties in CSV format
	 */
	public static void SaveFileCSV(Voxet[] v,String[] name,String filename){

	    // The X, Y and Z columns are followed by one column per voxet, titled from name[iv], so
	    // name must hold at least v.length entries.
	    String[] getColNames = new String[]
	        {"X", "Y","Z"};

	    StringBuffer Strbuf = new StringBuffer();
	    FileOutputStream StreamOut = null;
	    try {
	        StreamOut = new FileOutputStream(filename);
	    }
	    catch (IOException e) {
	       logger.error( "Error opening output file: " + filename, e);
	       return;
	    }


	    double[] nrs = new double[getColNames.length];
	    for (int i=0 ; i<nrs.length ; i++) {
	      if (i > 0) Strbuf.append(",");
	      Strbuf.append(getColNames[i]);
	    }
	    for(int iv=0;iv<v.length;iv++){
	      Strbuf.append(","+name[iv]);
	    }
	    Strbuf.append("\n");
	    // Geometry and loop bounds come from v[0] only, so every voxet in v must have at least
	    // v[0]'s Nx, Ny and Nz.
	    for(int k=0;k<v[0].getNz();k++){
            for(int j=0;j<v[0].getNy();j++){
                for(int i=0;i<v[0].getNx();i++){
                    double x = v[0].getX(i,j);
                    double y = v[0].getY(i,j);
                    // The Z column is the depth scaled by -10, so a getZ of 150 is written as
                    // -1500.
                    double z = -10*v[0].getZ(i,j,k);
                    // On a NumberFormatException or NullPointerException the half-built row is cut
                    // back to rowStart and break skips the rest of this x row; the next j
                    // continues.
                    int rowStart = Strbuf.length();
                    try{
                        Strbuf.append(x+ ","+y+ ","+z);
                        for(int iv=0;iv<v.length;iv++){
                              Strbuf.append(","+v[iv].getValues()[k][j][i]);
                        }
                        Strbuf.append("\n");
                    }
                    catch(NumberFormatException er){
                       Strbuf.setLength(rowStart);
                       break;
                    }
                    catch(NullPointerException en){
                        Strbuf.setLength(rowStart);
                        break;
                    }
                    // Each cell's text, plus the header on the first successful cell, is written
                    // at once and the buffer is replaced, so only one row is held in memory.
                    String Str = Strbuf.toString();
                    byte[] byteDataOut = (Str).getBytes();
                    Strbuf = new StringBuffer();
                    try{
                        StreamOut.write(byteDataOut);
                    }catch(IOException e){
                       // A failed write is logged at debug level and the loop carries on with the
                       // next cell.
                       logger.debug( "Error writing to output file " + filename);
                    }
                }
            }
	    }

	    try {
	      StreamOut.close();
	    }catch (IOException e) {
	        logger.error("Ex",e);
	    }

	  }
	
	/** Save property in CSV format*/
	public static void SaveFileCSV(Voxet v,String filename){
        // Column order follows the iteration order of the property map; values are read from each
        // property's own values array, so the active property is not changed here.
        VoxetProperty[] vactive = v.getPropertyList().values().toArray(new VoxetProperty[1]);
        int nprops= vactive.length;
        
        String[] getColNames = new String[3 + nprops];
        getColNames[0] ="X";
        getColNames[1] ="Y";
        // Zvoxet is the negated grid depth from getZ, distinct from any property that happens to
        // be named Z.
        getColNames[2] ="Zvoxet";
        
	    for(int iprop=0;iprop<nprops;iprop++)
	        getColNames[iprop+3]=vactive[iprop].getPropname();

	    StringBuffer Strbuf = new StringBuffer();

	    File file = new File(filename);
	    FileOutputStream StreamOut = null;
	    try{
	        StreamOut = new FileOutputStream(filename);
	    }
	    catch (IOException e) {
	       logger.error( "Error opening output file: " + filename, e);
	       return;
	    }


	    double[] nrs = new double[getColNames.length];
	    for (int i=0 ; i<nrs.length ; i++) {
	      if (i > 0) Strbuf.append(",");
	      Strbuf.append(getColNames[i]);
	    }

	    Strbuf.append("\n");
	    for(int k=0;k<v.getNz();k++){
            for(int j=0;j<v.getNy();j++){
                for(int i=0;i<v.getNx();i++){
                    double x = v.getX(i,j);
                    double y = v.getY(i,j);
                    double z = -v.getZ(i,j,k);
                    int rowStart = Strbuf.length();
                    try{
                        Strbuf.append(x+ ","+y+ ","+z);
                        for(int iprop=0;iprop<nprops;iprop++){
                            // A property named Z is negated like the Zvoxet column, so a stored
                            // depth of 1200 is written as -1200.
                            if(getColNames[iprop+3].equals("Z"))
                              Strbuf.append(","+(-vactive[iprop].values[k][j][i]));
                            else
                              Strbuf.append(","+vactive[iprop].values[k][j][i]);
                        } 
                        Strbuf.append("\n");
                    }
                    catch(NumberFormatException er){
                       Strbuf.setLength(rowStart);
                       break;
                    }
                    catch(NullPointerException en){
                        Strbuf.setLength(rowStart);
                        break;
                    }
                    String Str = Strbuf.toString();
                    byte[] byteDataOut = (Str).getBytes();
                    Strbuf = new StringBuffer();
                    try{
                        StreamOut.write(byteDataOut);
                    }catch(IOException e){
                       logger.debug( "Error writing to output file " + filename);
                    }
                }
            }
	    }
	    
	    

	    try {
	      StreamOut.close();
	    }catch (IOException e) {
	        logger.error("Ex",e);
	    }

	  }
	
	public static void saveVTK(Voxet v,String filename, double originx, double originy,boolean topbottom0shift 
			,String maskprop,float[] undefined,float[] tresholdminmax,int[] krange){	
		
		
		// A null filename falls back to the voxet's own fileName.
		if(filename==null) filename=v.fileName;
		logger.debug(" saving VTK " + filename );
			
		// n receives one array of eight corner points per kept cell; iprop receives, per property
		// name, one value per kept cell in the same order.
		List<Vector3d[]> n = new ArrayList<Vector3d[]>();
		
		VoxetProperty[] vactive = v.getPropertyList().values().toArray(new VoxetProperty[1]);
		int nprops= vactive.length;
		HashMap<String, List<Float>>iprop = new HashMap<String, List<Float>>() ;
		
		
		
		// Cells are collected first and shifted second, so the saved coordinates are the shifted
		// ones.
		collectNodesofCells(v,n,iprop,topbottom0shift,maskprop,undefined,tresholdminmax,krange)	;
		
		VTKwriter.shiftXY2origin(n, originx,originy);

		VTKwriter.saveFloatProp(filename,n,iprop)	;	
		
	}


	private static void collectNodesofCells(Voxet v,List<Vector3d[]> n,	HashMap<String, List<Float>>iprop,boolean topbottom0shift
			,String maskprop,float[] undefined,float[] tresholdminmax,int[] krange) {
		// These four lists hold, per kept cell, its octant code and its i, j and k indices; they
		// are filled only in the first property pass.
		List<Float>ioctree = new ArrayList<Float>();
		List<Float>ii = new ArrayList<Float>();
		List<Float>ij = new ArrayList<Float>();
		List<Float>ik = new ArrayList<Float>();
				
		int NX=v.getNx();
		int NY=v.getNy();
		int NZ=v.getNz();

		String ZNAME="Z";
		// If a property named Z exists its values serve as per-cell centre depths; otherwise every
		// column uses the uniform spacing dz.
		VoxetProperty Zprop =v.getPropertyList().get(ZNAME);
		double dx = v.getDx()	;
		double dy = v.getDy();
		double topdepth[][]= new double[NX][NY];
		
		//find top depth for each nx,ny
		
		double zcenter[]= new double[NZ];
		double h[]= new double[NZ];
		double hcol[][][]= new double[NX][NY][];
		double zcentercol[][][]= new double[NX][NY][];
		Voxet Z1=null;
		if(Zprop!=null){
			v.setActiveProperty( ZNAME);
			Z1= v;
		}

		// Without a Z property all columns share h[k]=dz and the centres from getZ(0,0,k).
		if(Z1==null){
			for(int i=0;i<NX;i++){
				for(int j=0;j<NY;j++){
					topdepth[i][j]= v.getOriginz()-0.5*v.getDz();
				}
			}
			for(int k=0;k<NZ;k++){
				h[k]=v.getDz();
				zcenter[k]= v.getZ(0,  0,    k);
			}			
		} else{
			
			for(int i=0;i<NX;i++){
				for(int j=0;j<NY;j++){
					// Only columns whose top Z value is defined get their own thickness and centre
					// arrays; the rest are filled in after this loop.
					if(Z1.defined(Z1.getValues()[0][j][i])){
						for(int k=0;k<NZ;k++){							
							h[k]=0;
							// Interior thickness is twice the gap from the previous centre to the
							// previous cell's lower face, so the faces meet. With centres 100,
							// 110, 130, 150: h0=10, h1=2*(110-100-5)=10, h2=2*(130-110-5)=30, and
							// the last h3=150-130=20.
							if (k!=0 && k!=NZ-1) h[k] =2*   (Z1.getValues()[k][j][i] 	-Z1.getValues()[k-1][j][i]- 0.5*h[k-1]);
							else {
								// The first layer takes its thickness from the gap to the next
								// centre and the last from the gap to the previous one, so this
								// branch needs NZ of at least 2.
								if(k==0) h[k] =   Z1.getValues()[k+1][j][i] 	-Z1.getValues()[k][j][i];
								if(k==NZ-1) h[k] =   Z1.getValues()[k][j][i] 	-Z1.getValues()[k-1][j][i];								
							}
							zcenter[k]=  Z1.getValues()[k][j][i] ;
						}
						topdepth[i][j]= Z1.getValues()[0][j][i] -0.5*h[0];
						// h and zcenter are reused for every column, so each column keeps a clone;
						// without it all columns would alias the final values.
						hcol[i][j]= h.clone();
						zcentercol[i][j]= zcenter.clone();
					}
					
				}				
			}
	    }
		
		for(int i=0;i<NX;i++)
			for(int j=0;j<NY;j++)
				if(hcol[i][j]==null){
					// Columns left unset share the h and zcenter arrays as they stand: uniform
					// spacing without a Z property, or the last defined column's values with one.
					hcol[i][j]= h;
					zcentercol[i][j]= zcenter;
				}

		Vector3d s = null;
		boolean firstloop=true;
		boolean defined[][][]=new boolean[NX][NY][NZ];
		
		
		for (VoxetProperty vp:v.propertyList.values()) {	

			// The mask is built once, from maskprop, or from whichever property is active when
			// maskprop is null (Z if a Z property exists). It is then applied to every property,
			// so all value lists line up with n.
			if(firstloop){
				if(maskprop!=null) v.setActiveProperty( maskprop);
				for(int i=0;i< NX;i++)
					for(int j=0;j< NY;j++)
						for(int k=0;k< NZ;k++){
						    float val=v.getValues()[k][j][i];
						    defined[i][j][k]= v.defined(val);
						    // A cell is dropped if its value lies within 1e-5 of any entry in
						    // undefined.
						    if(defined[i][j][k] && undefined!=null){
							    for(int iu=0;iu<undefined.length;iu++){
								   if(defined[i][j][k] && Math.abs(undefined[iu]-val)<1e-5)
									defined[i][j][k]=false;
								  }
							  }
							    
						    // The threshold is inclusive, so with {0,5} a value of 5 is kept and
						    // 5.1 dropped.
						    if(defined[i][j][k] && tresholdminmax!=null){
							if(val<tresholdminmax[0] || val>tresholdminmax[1])
								defined[i][j][k]=false;
						    }
						    
						    // The k range is half-open, so {2,4} keeps layers 2 and 3 only.
						    if(defined[i][j][k] && krange!=null){
							if(k<krange[0] || k>=krange[1])
								defined[i][j][k]=false;
						    }
						    
						    
						}
			}
			v.setActiveProperty( vp.propname)	;		
			List<Float>ivals = new ArrayList<Float>();
			for(int i=0;i<NX;i++)
				for(int j=0;j<NY;j++)
					for(int k=0;k<NZ;k++){
					    if(defined[i][j][k]){
						float val=v.getValues()[k][j][i];						
					
						if(firstloop){
							//node num in octtree used to draw box
							int inode=(i%2)+ (j%2)*2 +(k%2)*4;
							ioctree.add((float) inode);
							ik.add((float) k);
							ii.add((float) i);
							ij.add((float) j);
													
							Vector3d xc[]=new Vector3d[8];
							Vector3d center = new Vector3d();
							center.x  = v.getX(i);
							center.y  = v.getY(j);
							center.z  = zcentercol[i][j][k];	;
							//shapes e+/-0.5,e+/-0.5 ordered like the corner nodes of the box and in horiz plane first.
							double [][] xshift={{-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1},{-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1}};
							for (int ic=0;ic<8;ic++){ 
								s = null;	
								double zshift=xshift[ic][2]*0.5*hcol[i][j][k];
								
								
								//optionally keep the outer faces of the first and last layer at the cell center depth
								if(topbottom0shift){
									 // Corners 4 to 7 form the shallow face, so on layer 0 that
									 // face stays at the centre depth, and on the last layer the
									 // deep face does.
									 if(k==0 && ic>3) zshift=0; 
									 if(k==NZ-1 && ic<4) zshift=0; 
								}
								
								s = new Vector3d( xshift[ic][0]*0.5*dx, xshift[ic][1]*0.5*dy,   zshift);
								s.add(center);
							    //depth -> negative z
								s.z= -s.z;
								xc[ic]=s;
							}
							n.add(xc);
		                }
						// Values are added in the same i, j, k order as the corners, one per kept
						// cell, for every property.
						ivals.add(v.getValues()[k][j][i]);
					}
				}
			//octtreeinfo,once
			if(firstloop ){
				// Property lists are stored after these index lists, so a property named ioctree,
				// ii, ij or ik would replace that list.
				iprop.put("ioctree", ioctree);
				iprop.put("ii", ii); iprop.put("ij", ij);  iprop.put("ik", ik);
			}
			iprop.put(vp.propname, ivals);
						
			firstloop=false;
		}
		
		
		
	}

	public static void SaveEclProperty(Voxet v,boolean saveAsInt)
	{
		//repeated values are written as count*value, the file ends with '/'
		
		StringBuffer sb =StringBufferEclProperty(v,  saveAsInt) ;
		// The listing is saved to fileName + ".GRDECL" with header and trailing slash.
		CsvWriter.write(v.getFileName()+".GRDECL", sb);	
	}	
	public static StringBuffer StringBufferEclProperty(Voxet v,boolean saveAsInt)
	{
				return StringBufferEclProperty( v,   saveAsInt, true,true);	
	}	
	public static StringBuffer StringBufferEclProperty(Voxet v,boolean saveAsInt,boolean writeHeader, boolean writeDelimiter)
	{
		StringBuffer sb = new StringBuffer();
		if( 	writeHeader) {
			// The header is the active property's name in upper case.
			String header=v.getPropName() ;		
			header=header.toUpperCase();
			sb.append(header+ " \r\n");
		}
		// Equal neighbours are counted and emitted as count*value when a new value appears. For
		// 3,3,3,7 the first 3 only starts the run, 3*3 is emitted on reaching 7, and the final run
		// is written after the loop.
		float prev=1e38f;boolean start=true;int count=1;int items=0;
		for(int k=0;k<v.getNz();k++)
			for(int j=0;j<v.getNy();j++)
				for(int i=0;i<v.getNx();i++){		
					float val= v.getValues()[k][j][i];
					if(prev==val)count++;
					else
					{
						if(start) {prev=val;start=false;} else {
							if(count>1) sb.append(count + "*");
							// saveAsInt truncates toward zero, so 2.7 is written as 2.
							if(saveAsInt)sb.append((int)prev + " ");
							else sb.append(prev+ " ");
							prev=val;count=1;															
							// items counts emitted runs before incrementing, so a line break
							// follows the 1st, 16th, 31st run and so on.
							if((items++%15)==0) sb.append(" \r\n");
						}
						
					}
				}
		if(count>1) sb.append(count + "*");	
		if(saveAsInt)sb.append((int)prev + " ");
		else sb.append(prev+ " ");
		if(writeDelimiter)sb.append("/ \r\n");
		return sb;
		
	}
	
	
	public static void main(String[] args) throws FileNotFoundException,
	ProcessException {
		String fname="C:\\Users\\user1\\OneDrive - TNO\\projects\\geothermie\\11.kip\\2018\\aegean\\Prior3D\\result\\restart.vo";
		
		// Reads a voxet and writes it as VTK to its own file name, masked by property KV with
		// values kept only between 0 and 5, its x and y origin passed as the shift, and the outer
		// layer faces held at their centre depths.
		Voxet v1= VoxetReader.read(fname);
		
		float[] undefined= new float[] {1};
		float[] tresholdminmax=new float[] {0,5};
		float orx= v1.getOriginx();
	    float ory= v1.getOriginy();

			
		saveVTK(v1,null,orx,ory,true,"KV",null,tresholdminmax,null);
} 
}
