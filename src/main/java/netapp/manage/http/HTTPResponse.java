/*
 * Represents an HTTP response: a status code and reason phrase over the shared headers and body.
 * read parses the status line, the headers and then a body from a stream, in that order.
 * canKeepAlive decides from the version, the length headers and the Connection header whether the
 * connection can carry another exchange.
 */
package netapp.manage.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class HTTPResponse extends HTTPMessage
{
// ---------------------------------------------------------------------------

  private int _statusCode;
  private String _reasonPhrase;

// ---------------------------------------------------------------------------

  public HTTPResponse(int version, int statusCode, String reasonPhrase)
    {
      super(version);
      _statusCode = statusCode;
      _reasonPhrase = reasonPhrase;
    }

// ---------------------------------------------------------------------------

  public int getStatusCode()
    {
      return _statusCode;
    }

// ---------------------------------------------------------------------------

  public String getReasonPhrase()
    {
      return _reasonPhrase;
    }

// ---------------------------------------------------------------------------

  public static HTTPResponse read(InputStream stream)
    throws IOException, HTTPException
    {
      String firstLine = readLine(stream);

      StringTokenizer tokens = new StringTokenizer(firstLine);
      // Version and code are required; the reason phrase may be absent.
      if (tokens.countTokens() < 2)
	throw new HTTPException("Malformed response: " + firstLine);
      int version = versionFromString(tokens.nextToken());
      // A non-numeric code throws NumberFormatException rather than HTTPException.
      int statusCode = Integer.parseInt(tokens.nextToken());

      // The reason is cut after the rebuilt prefix, e.g. for "HTTP/1.1 200 OK" the prefix
      // "HTTP/1.1 200" has 12 characters, leaving "OK"; this relies on one space and on the code
      // having no leading zeros.
      String reasonPhrase =
	firstLine.substring((versionToString(version) + " " + statusCode).length()).trim();

      HTTPResponse response = new HTTPResponse(version, statusCode, reasonPhrase);

      String line = readLine(stream);
      while (line.length() > 0)
      {
	response.processHeaderLine(line);
	line = readLine(stream);
      }

      // A body is read for every status code; with no Content-Length it lasts until the stream
      // ends.
      response.readContents(stream);

      return response;
    }

// ---------------------------------------------------------------------------

  public boolean canKeepAlive()
    {
      String contentLength = getHeader("Content-Length");
      String transferEncoding = getHeader("Transfer-Encoding");
      // Without either length header the body ended only when the stream closed, so the connection
      // cannot be reused.
      if (null == contentLength && null == transferEncoding)
	return false;

      String connection = getHeader("Connection");
      // HTTP/1.1 stays open unless Connection says close; HTTP/1.0 only when it says Keep-Alive,
      // both compared ignoring case.
      if ((VERSION_1_1 == _version) &&
	  (null == connection ||
	   !connection.equalsIgnoreCase("close")))
	return true;
      else if ((VERSION_1_0 == _version) &&
	       (null != connection &&
		connection.equalsIgnoreCase("Keep-Alive")))
	return true;
      else
	return false;
    }

// ---------------------------------------------------------------------------

  protected String firstLine()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(versionToString(_version));
      sb.append(" ");
      // The trim removes the trailing space when the reason phrase is empty, e.g. "200 " becomes
      // "200".
      sb.append((_statusCode + " " + _reasonPhrase).trim());
      sb.append("\r\n");
      return sb.toString();
    }

// ---------------------------------------------------------------------------

}
