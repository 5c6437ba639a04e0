package netapp.manage;

/**
 * Raised when the server refuses the login.
 */
public class NaAuthenticationException extends Exception
{
	/**
	 * Creates an exception with a message.
	 *
	 * @param message why the login failed
	 */
	public NaAuthenticationException( String message )
	{
		super(message);
	}
}
