package galmedex.integration;

/**
 * Thrown inside the integration loop to restart an iteration.
 */
public class LoopException extends Exception {

    public LoopException(String message) {
        super(message);
    }
}
