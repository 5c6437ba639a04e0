package netapp.manage;

/**
 * Raised when the server's reply breaks the protocol: an unexpected
 * HTTP status, malformed XML or a missing element.
 */
public class NaProtocolException extends Exception
{
	/**
	 * Creates an exception with a message.
	 *
	 * @param message what was wrong with the reply
	 */
	public NaProtocolException( String message )
	{
		super(message);
	}

	/**
	 * Creates an exception with a message and the failure that caused it.
	 *
	 * @param message what was wrong with the reply
	 * @param cause the underlying failure
	 */
	public NaProtocolException( String message, Throwable cause )
	{
		super(message, cause);
	}
}
