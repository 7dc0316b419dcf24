package tno.geoenergy.util;

/**
 * A calculation or data step that cannot go on. Not an IOException: callers catch the two apart.
 */
public class ProcessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProcessException(String message) {
		super(message);
	}
}
