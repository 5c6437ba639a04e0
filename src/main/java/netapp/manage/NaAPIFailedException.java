package netapp.manage;

/**
 * Raised when the server runs an API and reports that it failed.
 * The errno may be compared with the constants of <code>NaErrno</code>.
 */
public class NaAPIFailedException extends Exception
{
	// the error number the server returned
	private int _errno;

	// the reason the server returned
	private String _reason;

	/**
	 * Creates an exception from the server's failure report.
	 *
	 * @param errno the error number
	 * @param reason the reason, which is also the message
	 */
	public NaAPIFailedException( int errno, String reason )
	{
		super(reason);
		_errno = errno;
		_reason = reason;
	}

	/**
	 * Gets the error number the server returned.
	 *
	 * @return the errno
	 * @see NaErrno
	 */
	public int getErrno()
	{
		return _errno;
	}

	/**
	 * Gets the reason the server returned.
	 *
	 * @return the reason
	 */
	public String getReason()
	{
		return _reason;
	}
}
