package tno.geoenergy.data.grid;

import com.google.common.io.Files;

import java.io.IOException;

import tno.geoenergy.util.FileUtil;

/**
 * The Class GridParser communicates between concrete GridIO classes
 * and the Grid object.
 */
public class GridParser {
	
	/**
	 * Private constructor for class of only static methods.
	 */
	private GridParser() {}
	
	
	
	/**
	 * Reads the grid file and populates a Grid object with the data.
	 *
	 * @param filename the filename
	 * @return the grid
	 * @throws IOException 
	 */
	public static Grid readGridFromFile(String filename) throws IOException {

		// Checked first so that a missing file gives an IOException naming it, before any format
		// reader runs.
		if(!FileUtil.fileExists(filename)){
			throw new IOException("File not found: "+filename);
		}
		
		Grid gridOut = null;

		// Guava returns the extension without the dot, or an empty string when there is none.
		final String extension = Files.getFileExtension(filename);
		
		// Matching is case-insensitive and uses endsWith on the extension. Any extension ending in
		// these letters is accepted.
		if(extension.toLowerCase().endsWith("asc") || extension.toLowerCase().endsWith("arc")) {
			
			//read from Arc ASCII format			
			ascGridIO gridParser = new ascGridIO();
			gridOut = gridParser.readGridFromFile(filename);
			
		}else if(extension.toLowerCase().endsWith("grd")) {

			//read from SURFER ASCII format
			surferGridIO gridParser = new surferGridIO();
			gridOut = gridParser.readGridFromFile(filename);

		}else if(extension.toLowerCase().endsWith("zmap")) {
				
			//read from zmap	
			zmapGridIO gridParser = new zmapGridIO();
			gridOut = gridParser.readGridFromFile(filename);
		
		}else if(extension.toLowerCase().endsWith("nc")){

			//read from netcdf format		
			netcdfGridIO gridParser = new netcdfGridIO();
			gridOut = gridParser.readGridFromFile(filename);
		
		}else if(extension.toLowerCase().endsWith("tiff") || extension.toLowerCase().endsWith("tif")){			
			//read from geotiff format
			GeotiffGridIO gridParser = new GeotiffGridIO();
			gridOut = gridParser.readGridFromFile(filename);
			
		}else{
			// Unknown extensions throw, so no reader is ever skipped silently.
			throw new IOException("Grid file format not recognised. Grid formats currently accepted for reading grids: .zmap, .asc, .nc, .tif, .arc, .grd");
		}
		
		// Determine minimum and maximum from grid.
		gridOut.determine_low_high();
		return gridOut;
	}
	
	/**
	 * Write grid to file in the format given by the file extension.
	 *
	 * @param grid the grid
	 * @param filename the filename
	 * @throws IOException 
	 */
	public static void writeGridToFile(Grid grid, String filename) throws IOException {			
			
		// The format is chosen from the extension alone, using the same case-insensitive endsWith
		// rules as reading.
		final String extension = Files.getFileExtension(filename);
						
		if(extension.toLowerCase().endsWith("asc") || extension.toLowerCase().endsWith("arc")) {
			
			//write to Arc ASCII format
			ascGridIO gridParser = new ascGridIO();
			gridParser.writeGridToFile(grid, filename);
						
		} else if(extension.toLowerCase().endsWith("grd")) {

			//write to SURFER ASCII format
			surferGridIO gridParser = new surferGridIO();
			gridParser.writeGridToFile(grid, filename);

		} else if(extension.toLowerCase().endsWith("zmap")) {
				
			//write to zmap
			zmapGridIO gridParser = new zmapGridIO();
			gridParser.writeGridToFile(grid, filename);
			
		} else if(extension.toLowerCase().endsWith("nc")){

			//TODO:check implementation of writing again.
			
			//write to netcdf format
			netcdfGridIO gridParser = new netcdfGridIO();
			gridParser.writeGridToFile(grid, filename);
		
		} else if(extension.toLowerCase().endsWith("tiff") || extension.toLowerCase().endsWith("tif")){
			
			// TIFF is recognised here only to give a clearer message; it can be read but not
			// written.
			throw new IOException(".tiff and .tif Grid file format not supported for writing, Grid formats currently accepted for writing grids: .zmap, .asc, .nc, .arc, .grd");
							
		}else{
			throw new IOException("Grid file format not recognised. Grid formats currently accepted: .zmap, .asc, .nc, .arc, .grd");
		}
	}
	
}
