package netapp.manage;

/**
 * Raised when the library itself fails in a way the caller is not
 * expected to handle, such as a missing character set or RPC library.
 */
public class NaError extends Error
{
	/**
	 * Creates an error with a message and the failure that caused it.
	 *
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public NaError( String message, Throwable cause )
	{
		super(message, cause);
	}
}
