/*
 * Parses a COMPDAT block from a text file into CompdatLine lists keyed by well name, all within
 * the constructor. Text after '--' is treated as comment, and records are read until a lone '/' or
 * the end of the stream. Any exception is logged, so the map keeps whatever was read before it.
 */
package tno.geoenergy.data.jaldavo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.util.EclipseAsciiStream;

public class WicalcCompdatReader {
	private final static Logger logger = LoggerFactory.getLogger(WicalcCompdatReader.class);

	public Map<String, List<CompdatLine>> wellsCompdatLines;

	public WicalcCompdatReader(File file) {

		String filename = file.getPath();

		wellsCompdatLines = new HashMap<String, List<CompdatLine>>();

		InputStream inputStream = null;
		try {
			logger.debug("reading wicalc compdat file " + filename);
			inputStream = new FileInputStream(filename);
			EclipseAsciiStream ast = new EclipseAsciiStream(inputStream, 4098);
			ast.setCommentType("--");
			ast.skipTag("COMPDAT");
			while (ast.more()) {
				// Quotes are stripped so 'W1' and W1 share one key.
				String wellName = ast.readString().replaceAll("\"", "").replaceAll("'", "");
				if (wellName.equals("/")) {
					break;
				}

				if (!wellsCompdatLines.containsKey(wellName)) {
					wellsCompdatLines.put(wellName, new ArrayList<CompdatLine>());
				}
				// Integer items are read as floats and rounded, so 3.0 becomes 3.
				int i = Math.round(ast.readFloat());
				int j = Math.round(ast.readFloat());
				int k1 = Math.round(ast.readFloat());
				int k2 = Math.round(ast.readFloat());
				String status = ast.readString();
				String satNum = ast.readString();
				float conFact = ast.readFloat();
				float diameter = ast.readFloat();

				wellsCompdatLines.get(wellName)
						.add(new CompdatLine(wellName, i, j, k1, k2, status, satNum, conFact, diameter));
				ast.skipTag("/");
			}
			ast.close();

		} catch (Exception e) {
			logger.error("Ex", e);
		} finally {
			// Closes the stream on every path, including when parsing fails before ast.close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("Ex", e);
				}
			}
		}

	}
	
	public static void main(String[] args) {
		String f="C:\\Users\\user\\projects\\AppTest\\test3D1_WICALC\\test3D1_WICALC_compdat.txt";
		
		new WicalcCompdatReader(new File(f));
	}
}
