/*
 * Writes an EclipseGrid to an ASCII deck, doing all the work inside the constructor. It opens the
 * output, then adds each section to the inherited strBuff in a fixed order: a mode-dependent
 * header, PINCH, MAPAXES, SPECGRID, COORD, ZCORN, the property arrays and an optional FAULTS
 * block. It closes the output at the end. The mode argument chooses between MACRIS output and an
 * OPM variant that leaves out several keywords and properties. writefault and writefaultEcl can
 * also write standalone FAULTS files, each opening and closing its own output, and the static test
 * routines build or read grids, attach properties and write both kinds of file.
 */
package tno.geoenergy.data.eclipsegrid;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.FaultGeometry;
import tno.geoenergy.data.FaultPillar;
import tno.geoenergy.data.ProjectionCoordinates;
import tno.geoenergy.data.Voxet;
import tno.geoenergy.data.VoxetReader;
import tno.geoenergy.data.VoxetWriter;
import tno.geoenergy.data.eclipsegrid.faults.FaultFace;
import tno.geoenergy.properties.Grid2DProperty;

/**
 * Holds the grid being written; filename, strBuff and the open, append and close calls come from
 * DeckWriter.
 */
public class EclipseGridWriter extends DeckWriter {
  private static final Logger logger = LoggerFactory.getLogger(EclipseGridWriter.class);  
/**
 * EclipseGridWriter: write EclipseGrid object  
 */
  EclipseGrid ecl=null; 
  
  /**
   * Values for the mode argument. OPM omits NOECHO, MAPUNITS, GRIDUNIT, COORDSYS and ECHO and
   * skips the OPM-only property list; any other value gets no header block but otherwise follows
   * the MACRIS path, because the checks test mode != OPM.
   */
  public final static int MACRIS = 0;
  public final static int OPM = 1;

   public EclipseGridWriter() {
		super();
	}
   
  public EclipseGridWriter(String filename, EclipseGrid ecl) {
	    // Defaults to MACRIS output with no FAULTS section.
	    this(filename, ecl, MACRIS, null);
  }

  /**
   * The whole deck is written during construction, so the object is finished once this returns;
   * sections must keep this order because each is appended to the same buffer.
   */
  public EclipseGridWriter(String filename, EclipseGrid ecl, int mode, ArrayList<FaultFace> faults) {
    this.filename=filename;
    this.ecl=ecl; 
    
    /**
     * open file for output 
     */
    openFileOutput();
    
    // The FULL localized style with the system zone only affects the timestamp in the comment
    // header, never the grid data.
    DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL).withZone(ZoneId.systemDefault());

    if (mode == MACRIS) {
    	strBuff.append("-- Generated [ \r\n");
    	strBuff.append("-- Format      : ECLIPSE keywords (grid geometry and properties) (ASCII) \r\n");
    	strBuff.append("-- Exported by : JAVA MACRIS grid generator \r\n");
    	strBuff.append("-- Date        : " + dtf.format(LocalDateTime.now()) + " \r\n");
    	strBuff.append("-- Grid        : 3D grid \r\n");
    	strBuff.append("-- Generated ] \r\n");
    	strBuff.append("\r\n");
    } else if (mode == OPM) {
    	strBuff.append("-- Generated [ \r\n");
    	strBuff.append("-- Format      : JALDAVO grid geometry and properties (ASCII) \r\n");
    	strBuff.append("-- Exported by : JALDAVO grid generator \r\n");
    	strBuff.append("-- Date        : " + dtf.format(LocalDateTime.now()) + " \r\n");
    	strBuff.append("-- Project     : JALDAVO project \r\n");
    	strBuff.append("-- Generated ] \r\n");
    	strBuff.append("\r\n");
    }

    // PINCH with just a terminating slash leaves all of that keyword's items at their defaults.
    strBuff.append("PINCH\r\n");
    strBuff.append("  /\r\n");
    strBuff.append("\r\n");
	
    if (mode != OPM) {
    	strBuff.append("NOECHO\r\n");
    	strBuff.append("\r\n");
    	strBuff.append("MAPUNITS\r\n");
    	strBuff.append("  METRES /\r\n");
    	strBuff.append("\r\n");
    }
    
    strBuff.append("MAPAXES\r\n");
    // Writes three points: one on the Y axis, the origin, and one on the X axis, each unit vector
    // scaled by 1000 and shifted by the origin. Example: origin (5000, 60000), unit_y (0, 1) and
    // unit_x (1, 0) give 5000.0 61000.0 5000.0 60000.0 6000.0 60000.0.
    if (ecl.use_mapaxes) {
      double scale = 1000.0;
      
      strBuff.append(ecl.mapaxes_unit_y[0]*scale+ecl.mapaxes_origin[0]+" "+
                     (ecl.mapaxes_unit_y[1]*scale+ecl.mapaxes_origin[1])+" "+ecl.mapaxes_origin[0]+" "+ecl.mapaxes_origin[1]+" "+
                     (ecl.mapaxes_unit_x[0]*scale+ecl.mapaxes_origin[0])+" "+(ecl.mapaxes_unit_x[1]*scale+ecl.mapaxes_origin[1])+" /\r\n");
    }
    else {
      // Without map axes an all-zero record is written, and COORD below carries the raw pillar
      // coordinates.
      strBuff.append("0.0 0.0 0.0 0.0 0.0 0.0 /\r\n");
    }
    strBuff.append("\r\n");
    
    if (mode != OPM) {
    	strBuff.append("GRIDUNIT\r\n");
    	strBuff.append("  METRES /\r\n");
    	strBuff.append("\r\n");
    }

    strBuff.append("SPECGRID\r\n");
    // Cell counts, then one reservoir and F for a non-radial grid.
    strBuff.append(ecl.nx + " " + ecl.ny + " " + ecl.nz + " 1 F  /\r\n");
    strBuff.append("\r\n");
    
    // NROW sets the number of COORD values per line and is also the second value written under
    // COORDSYS.
    int NROW=10;
    if (mode != OPM) {
    	strBuff.append("COORDSYS\r\n");
    	strBuff.append("1 "+NROW+" /\r\n");
    	strBuff.append("\r\n");
    }

    strBuff.append("COORD\r\n");
    // icount runs across all pillars, so breaks fall every tenth value regardless of pillar
    // boundaries. Because it is incremented before the test, the first line holds nine values and
    // later lines ten.
    int icount=0;
    for (int j=0; j<ecl.ny+1; j++) {
      for (int i=0; i<ecl.nx+1; i++) {
        CoordLine cl = ecl.coordLine[i][j];
        float [] c = new float[6];
        
        // Pillar x and y pass through xyMapAxesInvTransform, while depths are written unchanged.
        if (ecl.use_mapaxes) {
          double [] orgp1 = ecl.xyMapAxesInvTransform(cl.p1.x, cl.p1.y);
          double [] orgp2 = ecl.xyMapAxesInvTransform(cl.p2.x, cl.p2.y);

          c[0] = (float) orgp1[0]; c[1] = (float) orgp1[1]; c[2] = (float) cl.p1.z;
          c[3] = (float) orgp2[0]; c[4] = (float) orgp2[1]; c[5] = (float) cl.p2.z;
        }
        else {
          c[0] = (float) cl.p1.x; c[1] = (float) cl.p1.y; c[2] = (float) cl.p1.z;
          c[3] = (float) cl.p2.x; c[4] = (float) cl.p2.y; c[5] = (float) cl.p2.z;

        }
        for (int k=0; k<6; k++) {
          icount++;
          if ((icount % NROW) == 0) {
        	  strBuff.append("\r\n");
          }
          else {
        	  strBuff.append(" ");
          }
          strBuff.append(c[k]);
        }
      }
    }
    strBuff.append(" /\r\n");
    appendStringBuffer();

    strBuff.append("\r\n");

    strBuff.append("ZCORN\r\n");
    icount=0;
    // Even and odd i and j pick the two corners of a cell along each axis. Each zc field of
    // ZcornLine is assigned whole to zcorn[..][..], so it supplies the full column of corner
    // depths along the third index.
    double [][][] zcorn = new double[ecl.nx*2][ecl.ny*2][ecl.nz*2];
    
    // Example: the cell at i=3, j=5 fills [6][10], [7][10], [6][11] and [7][11].
    for (int j=0; j<ecl.ny; j++) {
      for (int i=0; i<ecl.nx; i++) {
        ZcornLine zl = ecl.zcornLine[i][j];
        
        zcorn[2*i][2*j] = zl.zc1;
        zcorn[2*i+1][2*j] = zl.zc2;
        zcorn[2*i][2*j+1] = zl.zc3;
        zcorn[2*i+1][2*j+1] = zl.zc4;
      }
    }
    
    /**
     * save zcorn, combine identical zcorn in sequence 
     */
    
      int count = 0;
      // Run-length encoding: equal consecutive values become count*value. prev starts at a
      // sentinel, and start marks that no run is open yet, so the first value only opens a run
      // with count 1.
      float prev = 1E38f;
      boolean start=true;
      boolean saveAsInt = false; 
      count=1;
      int items=0;
      
      // Values are visited i fastest, then j, then k, which is the ZCORN order over 2nx by 2ny
      // corners per corner layer.
      for (int k=0; k<2*ecl.nz; k++) {
        for (int j=0; j<2*ecl.ny; j++) {
          for (int i=0; i<2*ecl.nx; i++) {
        	float val = (float) zcorn[i][j][k]; 
            if (prev == val) {
              count++;
            }
            else {
              if (start) {
                prev = val;
                start = false;
              }
              else {
                // A run is written only when a different value arrives. Example: 2000, 2000, 2000,
                // 2010 writes "3*2000.0 " once 2010 arrives, and 2010 becomes the open run.
                if (count > 1)
                	strBuff.append(count + "*"); 

                if (saveAsInt)
                	strBuff.append((int) prev + " ");
                else
                 	strBuff.append(prev + " ");
                
                prev = val;
                count = 1;
                // items counts written runs; the post-increment puts a break after run 1 and then
                // after runs 11, 21 and so on.
                if (items++ % 10 == 0)
                	strBuff.append(" \r\n");
              }
            }            
          }
        }
      }

      // The last open run is never written inside the loop, so it is written here after the same
      // break check.
      if (items++ % 10 == 0)
    	  strBuff.append(" \r\n"); 

      if (count > 1)
    	  strBuff.append(count + "*"); 
      
      // saveAsInt is false here, so the float text such as 2000.0 is written; setting it would
      // truncate values through the int cast.
      if (saveAsInt)
    	  strBuff.append((int) prev + " ");
      else
    	  strBuff.append(prev + " ");

      strBuff.append("/ \r\n");
      strBuff.append("\r\n");
      appendStringBuffer();
      
      if (mode != OPM) {
    	  // In non-OPM modes BULKVOLUME is written right after ZCORN with the integer flag set.
    	  Voxet v = ecl.getPropertyVoxet("BULKVOLUME"); 
    	  if (v != null) {
    		  // The pending text goes to appendStringBuffer before strBuff is reassigned to the
    		  // buffer VoxetWriter builds.
    		  appendStringBuffer();
    		  strBuff = VoxetWriter.StringBufferEclProperty(v, true);
    		  strBuff.append("\r\n");
    		  appendStringBuffer();
    	  }
      }
      
      if (ecl.keywords != null) {
          // A sorted copy makes the property order alphabetical and leaves ecl.keywords as it was.
          List<String> targetList = new ArrayList<String>(ecl.keywords);
          Collections.sort(targetList);

          final List<String> keywordStartsToBeExcluded = Arrays.asList("CONNECT", "CENTER", "XCOORD", "YCOORD");
          final List<String> keywordsToBeExcluded = Arrays.asList("PRESSURE", "SWAT", "SGAS", "TEMP");
          final List<String> keywordsToBeExcludedForOpm = Arrays.asList("THICKNESS", "TEMPI", "SALINITY", "HEATCR", "ROCKDENSITY", "SATNUM", "PVTNUM","ACTNUMFLOW", "ACTNUMTEMP");

          for (String kwd : targetList) {
        	  // Three filters in turn: the prefix list, the exact-name list, and in OPM mode the
        	  // OPM list. Example: CONNECT_X is always dropped, and SATNUM is written in MACRIS
        	  // mode but dropped in OPM mode.
        	  if (!keywordStartsToBeExcluded.stream().anyMatch(startExclude -> kwd.startsWith(startExclude)))
        	  {
        		  if (!keywordsToBeExcluded.contains(kwd))
        		  {
        			  if ((mode != OPM) || !keywordsToBeExcludedForOpm.contains(kwd))
        			  {
        				  logger.debug("Property: " + kwd);
                          Voxet v = ecl.getPropertyVoxet(kwd);
                          boolean asint = false;
                          // Names with these prefixes are written as integers. For example, DT_10
                          // and ACTNUMFLOW get asint true, while PORO gets false.
                          if (kwd.startsWith("DT") | kwd.startsWith("SATNUM") | kwd.startsWith("PVTNUM") | kwd.startsWith("ACTNUM") | kwd.startsWith("OPERNUM")) { 
			        	  asint = true;
                          }
                          // Each property replaces strBuff with a fresh buffer that is passed on
                          // at once, so properties never build up in one buffer.
                          strBuff = VoxetWriter.StringBufferEclProperty(v, asint);
                          strBuff.append("\r\n");
                          appendStringBuffer();
        			  }
        		  }
        	  }
          }

      }

      // Fault records go into the same file, after all properties.
      if (faults != null) {
    	  writefault(faults);
      }
      
      if (mode != OPM) {
    	  strBuff.append("\r\n"); 
    	  // ECHO pairs with the NOECHO written near the top in the same modes.
    	  strBuff.append("ECHO\n"); 
      }
      
      closeFileOutput();
  }
  

  /**
   * Adds a FAULTS section to the current strBuff without opening or closing output, so the caller
   * must already have output open, as the constructor does. Each face is one record covering a
   * single column: IX1=IX2=i, IY1=IY2=j, layers 1 to fault.nz, with the face text from
   * getStringType. The lone slash ends the keyword.
   */
  public void writefault(ArrayList<FaultFace> faults) { 
	    
	    DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL).withZone(ZoneId.systemDefault());

	    strBuff.append("-- Format      : ECLIPSE fault data (ASCII) \r\n"); 
	    strBuff.append("-- Exported by : JAVA MACRIS grid generator \r\n"); 
	    strBuff.append("-- User name   : jdoe \r\n"); 
	    strBuff.append("-- Date        : " + dtf.format(LocalDateTime.now()) + "\r\n"); 
	    strBuff.append("-- Generated ] \r\n"); 
	    strBuff.append("\r\n");
	    
		strBuff.append("FAULTS \r\n"); 
		strBuff.append("-- NAME          IX1  IX2     IY1  IY2     IZ1  IZ2    FACE\r\n"); 
		
		// Example: face F1 at i=14, j=3 with nz=10 writes 'F1' 14 14 3 3 1 10, its face string and
		// a slash; i and j are written as stored, with no offset added.
		for (FaultFace fault : faults) {
			String namefault = "'" + fault.faultname + "'";
			
			    int ix1 = fault.i;
				int ix2 = fault.i;
				int iy1 = fault.j;
				int iy2 = fault.j;
				int iz1 = 1;
				int iz2 = fault.nz;
				
				strBuff.append(namefault + " " + ix1 + " " + ix2 + " " + iy1 + " " + iy2 + " " + iz1 + " " + iz2 + " " + fault.getStringType() + " /\r\n"); 

		}		    
        		
		strBuff.append(" /\r\n"); 
	    
	  }
  
  
/**
 * writefaultEcl: write fault file in ECLIPSE Data format  
 * @param filename: string (filename)
 * @param faults : list of fault geometry 
 */
  public void writefaultEcl(String filename, ArrayList<FaultGeometry> faults) { 
    // Opens its own file and never reads ecl, so it works on an instance made with the no-argument
    // constructor.
    this.filename=filename;
    openFileOutput();
    
    DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL).withZone(ZoneId.systemDefault());

    strBuff.append("-- Format      : ECLIPSE fault data (ASCII) \r\n"); 
    strBuff.append("-- Exported by : JAVA MACRIS grid generator \r\n"); 
    strBuff.append("-- User name   : jdoe \r\n"); 
    strBuff.append("-- Date        : " + dtf.format(LocalDateTime.now()) + "\r\n"); 
    strBuff.append("-- Generated ] \r\n"); 
    strBuff.append("\r\n");

	  strBuff.append("FAULTS \r\n"); 

	  // Each fault gets a column-header comment, one record per pillar and a blank line; the six
	  // indices come straight from getoriginalindex, and the connection type is quoted.
	  for (FaultGeometry fault : faults) {
		  
		  strBuff.append("-- NAME          IX1  IX2     IY1  IY2     IZ1  IZ2    FACE\r\n"); 
		  for (FaultPillar fp : fault) {

			  String namefault = "'" + fault.name + "'";
			  int[] ijk = fp.getoriginalindex();
			  strBuff.append(namefault + " " + ijk[0] + " " + ijk[1] + " " + ijk[2] + " " + ijk[3] + " " + ijk[4] + " " + ijk[5] + " '" + fp.connectiontype + "' /\r\n"); 

		  }
		  strBuff.append("\r\n");
	 }

	  strBuff.append(" /\r\n"); 
	  
      /**
       * close file for output 
       */
      closeFileOutput();
  }

  /**
   * Writes one fault plane at column ifault, with one record per row, each spanning layers 1 to nz
   * on the X+ face under a fixed name. Example: ifault=14, ny=30, nz=10 gives 30 records, from
   * 'DIPPING_' 14 14 1 1 1 10 'X+' / up to row 30.
   */
  public void writefault(String filename, int ifault, int ny, int nz) { 
    this.filename=filename;
    openFileOutput();
    LocalDate today = LocalDate.now();
    strBuff.append("-- Format      : ECLIPSE fault data (ASCII) \r\n"); 
    strBuff.append("-- Exported by : JAVA MACRIS grid generator \r\n"); 
    strBuff.append("-- User name   : jdoe \r\n"); 
    strBuff.append("-- Date        : " + today + "\r\n"); 
    strBuff.append("-- Generated ] \r\n"); 
    strBuff.append("\r\n");

	strBuff.append("FAULTS \r\n"); 
	strBuff.append("-- NAME          IX1  IX2     IY1  IY2     IZ1  IZ2    FACE\r\n"); 

	 String namefault = "'DIPPING_'";
	
					 
     for (int j=0; j<ny; j++) {
         int ix1 = ifault;
         int ix2 = ifault;
         // The loop index is zero-based, so +1 makes rows one-based, while ifault is written
         // unchanged.
         int iy1 = j+1;
         int iy2 = j+1;
         int iz1 = 1;
         int iz2 = nz;
         
         strBuff.append(namefault + " " + ix1 + " " + ix2 + " " + iy1 + " " + iy2 + " " + iz1 + " " + iz2 + " 'X+' /\r\n"); 
     }		    
         		
	strBuff.append(" /\r\n"); 
    
      /**
       * close file for output 
       */
      closeFileOutput();
  }

  
  /**
   * Runs only test_jaldavoWrite; the other test methods are not called from here.
   */
  public static void main(String[] args) {
 	 test_jaldavoWrite();
  }
  
  /**
   * Builds a 10x20x50 grid with 100-unit cells and a 45 degree fault with throw 200 at column 0,
   * with constant porosity, permeability and temperature. It then writes the grid in MACRIS mode
   * and a fault file for that column.
   */
  private static void test_jaldavoWrite() {
	  String dirEclipse = "C:\\Users\\asmith\\OneDrive - Example\\PROJECTS\\JaldaVo\\JDTest\\";

	  int nx=10;
	  int ny=20;
	  int nz=50;
	  double dx=100;
	  double dy=100; 
	  double dz=100; 
	  double originX = 5000;
	  double originY = 60000;
	  double resDepth = 1200.;
	  double resXDip = 0.0; 
	  int iFault=0;
	  double faultDip=45;
	  double faultThrow = 200; 

	  EclipseGrid egr = new EclipseGrid(nx, ny, nz, 
			  dx, dy, dz, originX, originY, new Grid2DProperty(resDepth), resXDip, iFault, faultDip, faultThrow);
	  
	  egr.addPropConstant("PORO", 0.15f);
	  egr.addPropConstant("PERMX", 200.0f);
	  egr.addPropConstant("PERMY", 200.0f);
	  egr.addPropConstant("PERMZ", 200.0f);
	  egr.addPropConstant("TEMPERATURE", 80.0f);
	  
	  String fnew = dirEclipse + "jaldavoTest.GRDECL";
	  EclipseGridWriter egw = new EclipseGridWriter(fnew, egr);
	  String ffault = dirEclipse + "jaldavoTest_faults.txt";
	  egw.writefault(ffault, iFault, ny, nz);
	  
  }
  
  /**
   * Builds a 30x30x10 grid with a vertical fault at column 14 through the parameter constructor.
   */
  private static void test_createwrite() {
	  double faultdip=90;
      double resdip=0.0;
      double resdepth=2000.0;
      double resthrow=0;

      double dxdy=50;  
      int nx=30;
      int ifault=14;
      int ny=30;
      double dz=10;
      int nz=10; 

	  EclipseGrid egr = new EclipseGrid(
			  faultdip, resdip, resdepth, resthrow, 
      	      dxdy, nx, ifault, ny, dz, nz);
	  
	  /**
	   * add pressure / temperature difference  
	   */
	  
	  int NTIME = 10;
	  // The loop runs once: stime is "10", so DP_10 = 0 and DT_10 = -100 are added.
	  for (int itime=10; itime<=NTIME; itime++) {
		  String stime = "0" + itime;
		  if (itime >= 10) {
			  stime = "" + itime;
		  }
		  
		  float valDP = 0.0f;
		  float valDT = itime * -10;
		  
		  egr.addPropConstant("DP_"+stime, valDP);
		  egr.addPropConstant("DT_"+stime, valDT);
		  
	  }
	  String fnew = "C:\\Users\\jdoe\\macrisrun\\2D70_0D_REF\\2D70_0Dthermal_copy.GRDECL";
	  EclipseGridWriter egw = new EclipseGridWriter(fnew, egr);
      String ffault = "C:\\Users\\jdoe\\macrisrun\\2D70_0D_REF\\2D70_0D_fault_copy.txt";
      egw.writefault(ffault, ifault, ny, nz);
	  
  }

  /**
   * Builds a 400x400x10 grid with a 70 degree fault at column 200 and throw 300.
   */
  private static void test_createwriteBig() {
	  double faultdip=70;
      double resdip=0.0;
      double resdepth=2900.0;
      double resthrow=300;

      double dxdy=50;  
      int nx=400;
      int ifault=200;
      int ny=400;
      double dz=15;
      int nz=10; 

	  EclipseGrid egr = new EclipseGrid(
			  faultdip, resdip, resdepth, resthrow, 
      	      dxdy, nx, ifault, ny, dz, nz);
	  
	  /**
	   * add pressure / temperature difference  
	   */
	  
	  int NTIME = 25;
	  // The loop runs only for itime 25, adding DP_25 = -250 and DT_25 = 0.
	  for (int itime=25; itime<=NTIME; itime++) {
		  String stime = "0" + itime;
		  if (itime >= 10) {
			  stime = "" + itime;
		  }
		  
		  float valDP = itime * -10;
		  float valDT = 0.0f;
		  
		  egr.addPropConstant("DP_"+stime, valDP);
		  egr.addPropConstant("DT_"+stime, valDT);
		  
	  }
	  String fnew = "C:\\Users\\jdoe\\macrisrun\\2D70_2D_REF\\2D70_2D.GRDECL";
	  EclipseGridWriter egw = new EclipseGridWriter(fnew, egr);
      String ffault = "C:\\Users\\jdoe\\macrisrun\\2D70_2D_REF\\2D70_2D_fault.txt";
      egw.writefault(ffault, ifault, ny, nz);
	  
  }


  /**
   * Builds a 60x500x160 grid with a 70 degree fault and adds pressure and temperature properties
   * mapped from voxet files.
   */
  private static void test_createwriteCalifornia() {
	  double faultdip=70;
      double resdip=-20.0;
      double resdepth=2000.0;
      double resthrow=0;
      String dirEclipse = "C:\\Users\\jdoe\\macrisrun\\california\\";
      String dirDPDT = "C:\\Users\\jdoe\\OneDrive - Example\\wees\\geothermie\\11.kip\\2018\\california\\dcmodel3d\\";

      double dxdy=5;  
      int nx=60;
      int ifault=30;
      int ny=500;
      double dz=5;
      int nz=160; 

	  EclipseGrid egr = new EclipseGrid(
			  faultdip, resdip, resdepth, resthrow, 
      	      dxdy, nx, ifault, ny, dz, nz);
	  
      // Takes the midpoint of the pillar at column 30, row (int)(500/5) = 100, as the fault-side
      // reference point.
      int ix=ifault;
      int iy=(int) (500./dxdy);
      Vector3d piltop = new Vector3d(egr.coordLine[ix][iy].p1);
      Vector3d pilbase = new Vector3d(egr.coordLine[ix][iy].p2);
      
      Vector3d pilmid = new Vector3d(piltop);
      pilmid.add(pilbase);
      pilmid.scale(0.5);
      
      // v2 and v3 step from the midpoint along y and down the dip direction (cos 70, 0, sin 70),
      // about (0.342, 0, 0.940).
      Vector3d v1 = new Vector3d(pilmid);
      Vector3d v2 = new Vector3d(v1);
      v2.add(new Vector3d(0, 1, 0));
      
      Vector3d v3 = new Vector3d(v1);
      double diprad = Math.PI*faultdip/180.0;
      v3.add(new Vector3d(Math.cos(diprad), 0 , Math.sin(diprad)));
      
      double DZCOR = -2.51;
      // w1 to w3 form the voxet-side frame at a fixed point of depth 2000 - 2.51, with x and y
      // axes.
      Vector3d voxetinjwell = new Vector3d(1750., 2500, 2000. + DZCOR);

      Vector3d w1 = new Vector3d(voxetinjwell);
      Vector3d w2 = new Vector3d(w1);
      w2.add(new Vector3d(1, 0, 0));
      Vector3d w3 = new Vector3d(w1);
      w3.add(new Vector3d(0, 1, 0));
 
      ProjectionCoordinates pc = new ProjectionCoordinates(v1, v2, v3, w1, w2, w3);
      Voxet H    = VoxetReader.read(dirDPDT + "calinputthick.vo");
	  
	  /**
	   * add pressure / temperature difference  
	   */
	  
	  int NTIME = 2;
      int itemstart=55;
      double REFDEPTH = 2000.0;

	  // Steps 55 to 57 give three steps; dirDPDT is set, so each step maps the matching pres and
	  // temp voxets through pc with H and REFDEPTH.
	  for (int itime=itemstart; itime<=itemstart+NTIME; itime++) {
		  String stime = "0" + itime;
		  if (itime >= 10) {
			  stime = "" + itime;
		  }
		  
		  if (dirDPDT == null) {
			  float valDP = 0.0f;
			  float valDT = itime * -10;

			  egr.addPropConstant("DP_"+stime, valDP);
			  egr.addPropConstant("DT_"+stime, valDT);
		  }
		  else {
			  egr.addPropMapped("DP_"+stime, pc, 
					  dirDPDT+"/pres" + itime + ".vo", 0.f, 0.f, H, REFDEPTH, 1);
			  egr.addPropMapped("DT_"+stime, pc, 
					  dirDPDT+"/temp" + itime + ".vo", 0.f, 78.f, H, REFDEPTH, 1);
		  }
	  }
	  
	  String fnew = dirEclipse + "california.GRDECL";
	  EclipseGridWriter egw = new EclipseGridWriter(fnew, egr);
      String ffault = dirEclipse + "california_faults.txt";
      egw.writefault(ffault, ifault, ny, nz);
  }

  /**
   * Builds a 600x600x15 grid with a fault of the given dip at column 300, adds constant rock
   * properties, and writes the grid and fault files named after the dip.
   */
  private static void test_createwriteUniform(int dip) {
      double REFDEPTH = 2500.0;
      double faultdip=dip;
      double resdip=0.0;
      double resthrow=0;
      String dirEclipse = "//fileserver.example/data/sv/sv-083412/Kluis/_stress_correction_testmodels/";
      String dirDPDT = null;

      double dxdy=100;  
      int nx=600;
      int ifault=300;
      int ny=600;
      double dz=10;
      int nz=15; 
      double thick = 150.0;
      
      // With nz=10... 2500 - 0.5*15*10 + 0.5*150 = 2500, so resdepth equals REFDEPTH.
      double resdepth=REFDEPTH- 0.5*nz*dz+0.5*thick;

      EclipseGrid egr = new EclipseGrid(
			  faultdip, resdip, resdepth, resthrow, 
      	      dxdy, nx, ifault, ny, dz, nz);

      int ix=(int) (ifault-(0/dxdy));
      int iy=ny/2;
      Vector3d piltop = new Vector3d(egr.coordLine[ix][iy].p1);
      Vector3d pilbase = new Vector3d(egr.coordLine[ix][iy].p2);
      
      Vector3d pilmid = new Vector3d(piltop);
      pilmid.add(pilbase);
      pilmid.scale(0.5);
      
      Vector3d v1 = new Vector3d(pilmid);
      Vector3d v2 = new Vector3d(v1);
      v2.add(new Vector3d(1, 0, 0));
      
      Vector3d v3 = new Vector3d(v1);
      v3.add(new Vector3d(0, 1, 0));
      
      double DZCOR = 0;
      Vector3d voxetinjwell = new Vector3d(1750., 2500, REFDEPTH + DZCOR);

      Vector3d w1 = new Vector3d(voxetinjwell);
      Vector3d w2 = new Vector3d(w1);
      w2.add(new Vector3d(1, 0, 0));
      Vector3d w3 = new Vector3d(w1);
      w3.add(new Vector3d(0, 1, 0));
 
	  /**
	   * add pressure / temperature difference  
	   */
      
	  egr.addPropConstant("PORO", 0.15f);
	  egr.addPropConstant("PERMX", 200.0f);
	  egr.addPropConstant("PERMY", 200.0f);
	  egr.addPropConstant("PERMZ", 200.0f);
	  egr.addPropConstant("TEMPERATURE", 80.0f);
	  
	  
	  boolean MACRISDPDT = true; 
	  
	  if (MACRISDPDT) {
      ProjectionCoordinates pc = new ProjectionCoordinates(v1, v2, v3, w1, w2, w3);
      // dirDPDT is null here, so H is null and the loop below takes the constant branch.
      Voxet H    = (dirDPDT != null) ? VoxetReader.read(dirDPDT + "calinputthick.vo") : null;
      
      int NTIME = 10;
	  int ISTEP = 1; 
      int itemstart=0;

	  // itime runs 0 to 10, giving 11 steps named "00" to "10"; for example DP_05 = -50 and DP_10
	  // = -100, each with DT 0.
	  for (int itime=itemstart; itime<=itemstart+NTIME*ISTEP; itime+=ISTEP) {
		  String stime = "0" + itime;
		  if (itime >= 10) {
			  stime = "" + itime;
		  }
		  
		  if (dirDPDT == null) {
			  float valDP = itime * -10;
			  float valDT = 0.f;

			  egr.addPropConstant("DP_"+stime, valDP);
			  egr.addPropConstant("DT_"+stime, valDT);
		  }
		  else {
			  egr.addPropMapped("DP_"+stime, pc, 
					  dirDPDT+"/pres" + itime + ".vo", 0.f, 0.f, H, REFDEPTH, 2);
			  egr.addPropMapped("DT_"+stime, pc, 
					  dirDPDT+"/temp" + itime + ".vo", 0.f, 80.f, H, REFDEPTH, 2);
		  }
	  }
	  }
	  
	  String fnew = dirEclipse + "uniformaquifer_" + dip + ".GRDECL";
	  EclipseGridWriter egw = new EclipseGridWriter(fnew, egr);
      String ffault = dirEclipse + "uniformaquifer_" + dip + "_faults.txt";
      egw.writefault(ffault, ifault, ny, nz);
  }
  
  /**
   * Reads an existing deck into an EclipseGrid and writes it straight back in MACRIS mode without
   * faults.
   */
  private static void test_readwrite() {
	  String f ="C:\\Users\\jdoe\\macrisrun\\2D70_0D_REF\\2D70_0Dthermal.GRDECL"; 
	  
	  EclipseGrid egr = new EclipseGrid(f);
	  logger.debug(egr.nx+" "+egr.ny+" "+egr.nz);
	  
	  String fnew = "C:\\Users\\jdoe\\macrisrun\\2D70_0D_REF\\2D70_0Dthermal_copy.GRDECL";
	  new EclipseGridWriter(fnew, egr);

  }

}
