/*
 * Reads fault definitions from an Eclipse-style keyword file into this map from fault name to
 * Fault. readFaults scans keywords in order. Inside a FAULTS section each record gives a possibly
 * quoted name, six index bounds and a face, and a repeated name adds records to the same Fault.
 * The data of every other keyword is skipped up to its closing slash. A failure on one FAULTS
 * record is logged inside the section loop, while an exception elsewhere is logged and ends the
 * read, leaving whatever was already stored in the map.
 */
package tno.geoenergy.data.eclipsegrid.faults;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.data.eclipsegrid.EclipseGrid;
import tno.geoenergy.util.EclipseAsciiStream;

public class FaultCollection extends HashMap<String, Fault> {

	private static final Logger logger = LoggerFactory.getLogger(FaultCollection.class);
	private EclipseGrid grdecl;

	public FaultCollection() {
		
	}
	
	public FaultCollection(String file) {
		readFaults(file);
	}

	public void readFaults(String file) {
		int icount = 0;
		InputStream inputStream = null;
		try {
			logger.debug("reading Eclipse Fault file " + file);
			inputStream = new FileInputStream(file);
			boolean endofkeywordsection;
			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 4096 + 2);
			ast.setCommentType("--");
			// main loop: looking for keyword, read keyword
			String keyword = ast.readString();
			while (keyword != null) {
				if (keyword.equals("FAULTS")) {
					endofkeywordsection = false;
					// inner loop: read until end of section (indicated by /)
					while (true) {
						try {
							String raw = ast.readString();
							if (raw == null) {
								endofkeywordsection = true;
								break;
							}
							// Each FAULTS record starts with its name; a lone / in that position
							// closes the section instead.
							String name = dequote(raw); // name
							if (name.equals("/")) {
								logger.debug("Number of faults read: " + icount);
								endofkeywordsection = true;
								break;
							}
							// Bounds are read as floats and rounded, so 3.0 and 2.6 both give 3.
							int i1 = Math.round(ast.readFloat()); // i1
							int i2 = Math.round(ast.readFloat()); // i2
							int j1 = Math.round(ast.readFloat()); // j1
							int j2 = Math.round(ast.readFloat()); // j2
							int k1 = Math.round(ast.readFloat()); // k1
							int k2 = Math.round(ast.readFloat()); // k2
							String type = ast.readString(); // type
							// Consumes the record's closing slash so that the next read starts at
							// the following record's name.
							ast.skipTag("/");

							Fault f;
							if (this.containsKey(name))
								f = this.get(name);
							else {
								f = new Fault(name, grdecl);
								this.put(name, f);
								// icount counts distinct fault names, not records, so two lines
								// for one fault add 1.
								icount++;
							}
							f.addRecord(i1, i2, j1, j2, k1, k2, dequote(type));

						} catch (Exception ee) {
							logger.error("Ex", ee);
						}
					}
				} else {
					// when keyword not equal to FAULTS, just skip data until
					// end
					// of section (indicated by /)
					endofkeywordsection = false;
					// Skips an unrelated keyword line by line: the first token of each line is
					// tested for /, and the rest of that line is dropped.
					while (true) {
						String name = ast.readString(); // name
						if (name.equals("/")) {
							endofkeywordsection = true;
							break;
						}
						ast.skipTag("\n");
					}
				}
				if (!endofkeywordsection) {
					ast.skipTag("/");
				}
				keyword = ast.readString();
			}
			ast.close();

		} catch (Exception e) {
			logger.error("Ex", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					logger.error("Ex", e);
				}
			}
		}

	}

	/**
	 * Strips the first and last character when the text starts with a single or double quote, so
	 * 'F1' becomes F1; unquoted text, including the empty string, is returned as is.
	 */
	public static String dequote(String s) {
		if (!s.startsWith("'") && !s.startsWith("\""))
			return s;
		return s.substring(1, s.length() - 1);
	}

	public static void main(String[] args) {
		String f;

		f = "C:\\Users\\exampleuser\\Documents\\Projects\\MACRIS\\plane\\FLT_1.GRDECL";
		  new FaultCollection(f);

	}
}
