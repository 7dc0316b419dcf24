/*
 * Checked exception with an optional message; its constructors only delegate to Exception's
 * constructors.
 */
package tno.geoenergy.exceptions;

@SuppressWarnings("serial")
public class ValidationException extends Exception
{
    public ValidationException()
    {
        super();
    }

    public ValidationException(String message)
    {
        super(message);
    }
}
