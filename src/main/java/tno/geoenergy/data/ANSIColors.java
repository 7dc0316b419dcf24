package tno.geoenergy.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple helper for tagging ANSI color terminal strings.
 */
public class ANSIColors {
	private static final Logger logger = LoggerFactory.getLogger(ANSIColors.class);
	
	
	/**
	 * ESC character (code 27) that starts every ANSI sequence; the map keys below leave it out.
	 */
	public static final String PREFIX = ((char)27)+"";		
	/**
	 * Keys are escape codes without ESC, values are lowercase color names; lookups by name scan
	 * all values.
	 */
	private static final HashMap<String, String> COLORS_MAP = new HashMap<String, String>();	
	public static final String BLACK = "black";
	public static final String RED = "red";
	public static final String GREEN = "green";
	public static final String YELLOW = "yellow";
	public static final String BLUE = "blue";
	public static final String MAGENTA = "magenta";
	public static final String CYAN = "cyan";
	public static final String WHITE = "white";
	public static final String ORANGE = "orange";
	public static final String RESET = "inherit";

	static {
		COLORS_MAP.put("[30;1m", BLACK);
		COLORS_MAP.put("[31;1m", RED);
		COLORS_MAP.put("[32;1m", GREEN);
		COLORS_MAP.put("[33;1m", YELLOW);
		COLORS_MAP.put("[34;1m", BLUE);
		COLORS_MAP.put("[35;1m", MAGENTA);
		COLORS_MAP.put("[36;1m", CYAN);
		COLORS_MAP.put("[37;1m", WHITE);
		COLORS_MAP.put("[38;2;255;165;0m", ORANGE);
		COLORS_MAP.put("[0m", RESET);
	}

	/**
	 * Returns the actual color given an input ansi code (COLORS_MAP.get).
	 * @param colorCode A valid ANSI string.
	 * @return If found, the actual color, e.g., red, green, blue, or orange.
	 */
	public static String getColor(String colorCode) {
		return COLORS_MAP.get(colorCode);
	}

	/**
	 * Returns the ANSI codes that correspond to a specific color.
	 * @param color A color name, compared case-insensitively.
	 * @return
	 */
	public static String getColorCode(String color) {
		// A null color throws on toLowerCase; the catch logs it and the method returns null.
		try {
			Iterator<String> iterator = COLORS_MAP.keySet().iterator();	
			while (iterator.hasNext()) {
				String colorCode = iterator.next();
				if (COLORS_MAP.get(colorCode).equals(color.toLowerCase())) {
					return colorCode;
				}
			}
		} catch (Exception e) {
			logger.error("Color not found in ANSI colors: " + color);
			logger.error("Ex", e);
		}
		// If no colors are found, return null
		return null;
	}

	/**
	 * Returns the full set of ANSI color codes.
	 * 
	 * @return
	 */
	public static Set<String> getColors() {
		// The returned set is a view backed by the shared static map.
		return COLORS_MAP.keySet();
	}

	/**
	 * Returns the string specification for setting the color searched in ANSI.
	 * @param color A color name, compared case-insensitively.
	 * @return A valid ANSI string corresponding to <color>.
	 */
	public static String setTextColor(String color) {
		// An unknown name makes getColorCode return null, which is concatenated as text; the
		// result always ends with a newline.
		return PREFIX + getColorCode(color) + "\n";
	}

}
