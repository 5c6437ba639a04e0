package netapp.manage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Writes the library's log messages through log4j, setting up the
 * log folder and configuration on first use.
 */
public class ExtendedLoggerManager
{
	// the log4j context, set up on the first message
	private static LoggerContext _context = null;

	/**
	 * Logs a message. The first call hands log4j's context to
	 * <code>LoggerInitializer</code>, which points it at the log files.
	 *
	 * @param level the level name, such as "debug" or "info"
	 * @param message the message
	 * @param className the name of the logger, usually the calling class
	 */
	public static synchronized void logMessage( String level, String message, String className )
	{
		if( _context == null ){
			_context = LoggerContext.getContext(false);
			new LoggerInitializer().initiateLogger(_context);
		}
		_context.getLogger(className).log(Level.toLevel(level), message);
	}
}
