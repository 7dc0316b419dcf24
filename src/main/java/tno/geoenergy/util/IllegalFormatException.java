package tno.geoenergy.util;

import java.io.IOException;

/**
 * Input read by AsciiStream that does not have the expected format.
 */
public class IllegalFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	public IllegalFormatException(String message) {
		super(message);
	}
}
