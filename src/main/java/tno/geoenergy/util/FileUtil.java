package tno.geoenergy.util;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public class FileUtil {

	/** Characters no file name may hold on the platforms the programs run on. */
	private static final String ILLEGAL_FILENAME_CHARACTERS = "<>:\"/\\|?*";

	public static boolean fileExists(String filename) {
		return filename != null && new File(filename).isFile();
	}

	public static void copyDirectory(String source, String destination) throws IOException {
		FileUtils.copyDirectory(new File(source), new File(destination));
	}

	public static void createDirectory(String directory) throws IOException {
		FileUtils.forceMkdir(new File(directory));
	}

	public static void deleteDirectory(String directory) throws IOException {
		FileUtils.deleteDirectory(new File(directory));
	}

	/**
	 * @return the first character of the name that is not allowed in a file name, if any
	 */
	public static Optional<String> findFirstIllegalCharacterForFilename(String name) {
		for (char c : name.toCharArray()) {
			if (c < 32 || ILLEGAL_FILENAME_CHARACTERS.indexOf(c) >= 0) return Optional.of(String.valueOf(c));
		}
		return Optional.empty();
	}
}
