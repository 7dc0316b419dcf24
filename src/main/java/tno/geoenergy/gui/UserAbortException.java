package tno.geoenergy.gui;

/**
 * Exception class for handling aborted tasks.
 */
public class UserAbortException extends Exception {
	/**
	 * Fixed serial version; change it only if the serialized form changes.
	 */
	static final long serialVersionUID = 42L;
    
    /**
     * Constructs a new exception with the specified detail message.
     * @param errorMessage the detail message
     */
	public UserAbortException(String errorMessage) {
        super(errorMessage);
    }
}
