/*
 * Checked exception for malformed or unsupported HTTP text found while parsing, carrying only a
 * message.
 */
package netapp.manage.http;

public class HTTPException extends Exception
{
// ---------------------------------------------------------------------------

  public HTTPException(String message)
    {
      super(message);
    }

// ---------------------------------------------------------------------------

}
