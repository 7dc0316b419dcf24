package tno.geoenergy.util;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Text helpers.
 */
public class TextUtil {

	/**
	 * Wraps text at word boundaries to lines of at most width characters (longer words are cut);
	 * every line after the first starts with the continuation indent.
	 */
	@SuppressWarnings("deprecation")
	public static String wrap(String text, int width, String contIndent) {
		return WordUtils.wrap(text, width, "\n" + contIndent, true);
	}
}
