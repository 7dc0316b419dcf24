/*
 * Checked exception with an optional message; both constructors only delegate to Exception's
 * constructors.
 */
package tno.geoenergy.exceptions;

@SuppressWarnings("serial")
public class UndefinedParameterException extends Exception
{
    public UndefinedParameterException()
    {
        super();
    }

    public UndefinedParameterException(String message)
    {
        super(message);
    }
}
