/*
 * Writes a Grid to a text file with a comment block, a header and fixed-width values, and reads
 * such files back. Writing goes column by column: for each x index i, the values run from the
 * highest y index down, five per line. Reading first tries skipping 6 header lines and, on any
 * failure, retries with 4. readGridFromStream opens the file and hands an AsciiStream to
 * readZycorFromStream. That method takes nodes per line, field width, unknown value, sizes and
 * extents from the header, then reads values in the same i/j order the writer uses.
 */
package tno.geoenergy.data.grid;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import tno.geoenergy.util.AsciiOut;
import tno.geoenergy.util.AsciiStream;

public class zmapGridIO implements GridIO  {

	
	public zmapGridIO() {
	
	}
	
    @Override
    public void writeGridToFile ( Grid grid, String filename  ) throws IOException {

    	PrintStream pos = null;
        // The field width and the nodes per line are both written into the header, and the reader
        // takes its field length and values-per-line count from there.
        int fieldwidth = 15;
        int nodesperline = 5;
        AsciiOut fout = new AsciiOut("0.00000E00", fieldwidth);
        AsciiOut foutfloat = new AsciiOut("0.00000E00", fieldwidth);

		pos = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));

		// create date/time stamp
		DateTimeFormatter dtfDate = DateTimeFormatter.ofPattern("dd/MM/uuuu");
		LocalDate localDate = LocalDate.now();
		DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm:ss");
		LocalTime localTime = LocalTime.now();
		
		pos.println("!"); // comment line
		pos.println("! ZIMS FILE NAME : " + new File(filename).getName());
		pos.println("! FORMATTED FILE CREATION DATE: " + dtfDate.format(localDate));
		pos.println("! FORMATTED FILE CREATION TIME: " + dtfTime.format(localTime));
		pos.println("!"); // comment line
        
        // Writing header lines
        pos.println("@Grid HEADER   ,   GRID  , " + nodesperline);
        // The unknown value goes into the header and is also written in place of every undefined
        // node.
        float UNKNOWN = grid.unknown;
        pos.println(fieldwidth + "," + foutfloat.format(UNKNOWN) + ",  , 1 , 1");

        // The header stores extents, not spacing: with originx 1000, nx 11 and dx 50, hix is 1000
        // + 10*50 = 1500, and the reader gets back (1500-1000)/10 = 50.
        float hix = grid.originx + (grid.nx - 1) * grid.dx;
        float hiy = grid.originy + (grid.ny - 1) * grid.dy;
        // ny comes before nx here, and the reader reads them in that same order.
        pos.println("   " + grid.ny + ",   " + grid.nx + "," + fout.format(grid.originx) + 
        	"," + fout.format(hix) + "," + fout.format(grid.originy) + "," + fout.format(hiy));
        // Only dx is written on this line; the reader ignores it and works out both dx and dy from
        // the extents.
        pos.println(grid.dx + ",  0.0,  0.0    ");
        pos.println("@");

        // Writing grid values
        for( int i = 0 ; i < grid.nx ; i++ ) {
        	// The count restarts for each column, so every column begins on a new line.
        	int icount = 0;
        	for( int j = grid.ny-1 ; j >= 0 ; j-- ) {
        		icount++;
        		if( ! grid.defined(i, j) ) {
        			pos.print(foutfloat.format(UNKNOWN));
        		}
        		else {
        			String valueString = foutfloat.format(grid.values[i][j]);
        			pos.print(valueString);
        		}    		
        		// With ny = 7 a column fills one line of 5 values and leaves 2 values on a partial
        		// line, which the check after the loop ends.
        		if( icount % nodesperline == 0 ) { pos.println(); }
        	}
        	if( icount % nodesperline != 0 ) { pos.println(); }
        }

        pos.close();
        // PrintStream does not throw on write errors, so checkError after close is the only place
        // a failed write shows up.
        if( pos.checkError() ) {
        	throw new IOException("Error writing grid: " + filename);
        }

    } // end of writeGridToFile()

	@Override 
	public Grid readGridFromFile ( String filename ) throws IOException {
	
		// try reading zmap grids and tno zims grid format
		Grid grid;
		try {
			// Any failure with 6 skipped lines triggers one retry with 4, for files that have two
			// fewer lines before the header; if the retry also fails, its IOException reaches the
			// caller.
			grid = readGridFromStream(filename, 6);
		}
		catch (Exception e) {
			grid = readGridFromStream(filename, 4);
		}
		
		return grid;
	
	} // End of readGridFromFile
			

    private Grid readGridFromStream ( String file, int skiplines ) throws IOException {
    	
    	try {
	        Grid grid;
	        try (FileInputStream stream = new FileInputStream(file)) {
		        AsciiStream asciistream = new AsciiStream(stream, 1024 * 4 + 2);
		
		        grid = readZycorFromStream(asciistream, skiplines);
				grid.setFileName(file);
	        }
	        return grid;
	
    	} catch (Exception e) {
    		// Any failure while opening or parsing, including the parser's own IOException, comes
    		// out as an IOException that names the file.
    		throw new IOException("Error reading in grid: " + file);
    	}
    }



    Grid readZycorFromStream ( AsciiStream ast, int skiplines ) throws IOException {
        
        try {
	        int i = 0; int j = 0;
	        
	        ast.setSkipType(1);
	
	        // Skip first skiplines lines
	        for( i = 0 ; i < skiplines-1 ; i++ ) { ast.skipTag("\n"); }
	
	        // Read information from line 6, skiplines
	        ast.skipTag(",");
	        ast.skipTag(",");
	
	        // Counts are read as floats and rounded to int.
	        int ncolumn = Math.round(ast.readFloat());
	        int fieldlength = Math.round(ast.readFloat());
	        float unknown = ast.readFloat();
	
	        ast.skipTag("\n");
	
	        int ny = Math.round(ast.readFloat());
	        int nx = Math.round(ast.readFloat());
	        float originx = ast.readFloat(); // xmin
	        float hix = ast.readFloat(); // xmax
	        float originy = ast.readFloat(); // ymin
	        float hiy = ast.readFloat(); // ymax
	        // With nx or ny equal to 1 the float divisor is zero, which gives an infinite or NaN
	        // spacing instead of an exception.
	        float dx = ( hix - originx ) / ( (float) (nx-1) );
	        float dy = ( hiy - originy ) / ( (float) (ny-1) );
	
	        Grid grid = new Grid(originx, originy, 0f, dx, dy, nx, ny, unknown);
	        grid.checkDimension(nx, ny);
	        grid.values = new float[nx][ny];
	
	        // Two more line ends are skipped before the first value is read.
	        ast.skipTag("\n");
	        ast.skipTag("\n");
	
	        // Reading grid values
	        i = 0; j = 0;
	        int icount = 0;
	        for( i = 0 ; i < grid.nx ; i++ ) {
	        	for( j = grid.ny - 1 ; j >= 0 ; j-- ) {
	        		// Each value is a fixed-width string of fieldlength characters, so values must
	        		// be padded to exactly that width.
	        		String s = ast.readString(fieldlength, false);
	        		icount++;	
	        		// icount runs across columns, and a line end is skipped after every ncolumn
	        		// values.
	        		if ( icount % ncolumn == 0 ) { ast.skipTag("\n"); }
	
	        		grid.values[i][j] = Float.parseFloat(s);
	        		if ( grid.defined(i, j) ) {
	        			grid.values[i][j] = (float) grid.values[i][j];
	        		}
	        	}
	        	// If a column ends partway through a line, the count is reset and that line end is
	        	// skipped so the next column starts on a fresh line. When the count is already a
	        	// multiple of ncolumn, it stays aligned without a reset.
	        	if( icount % ncolumn != 0 ) { 
	        		icount = 0;
	        		ast.skipTag("\n"); 
	        	} 
	        }
	        
        	return grid;
        
        } catch (Exception e) {
        	// Any parsing failure, including a bad number or an array index out of range, is
        	// reported with the skip count that was tried.
        	throw new IOException(
         		String.format("Parsing error when reading in grid with %d header lines skipped", skiplines));
        }
    }


	}
