/*
 * Represents an HTTP request, with a method code and a path on top of the shared header and body
 * handling. A request can be built for sending, given a Basic Authorization header, or parsed from
 * a stream by read, which takes the request line, the headers and, for any method but GET, a body.
 * firstLine renders the start line that HTTPMessage.write sends first.
 */
package netapp.manage.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class HTTPRequest extends HTTPMessage
{
// ---------------------------------------------------------------------------

  private int _method;
  private String _path;

// ---------------------------------------------------------------------------

  public HTTPRequest(int method, String path, int version)
    {
      super(version);
      _method = method;
      _path = path;
    }

// ---------------------------------------------------------------------------

  public int getMethod()
    {
      return _method;
    }

// ---------------------------------------------------------------------------

  public String getPath()
    {
      return _path;
    }

// ---------------------------------------------------------------------------

  public void setBasicAuthorization(String userName, String passWord)
    {
      // User name and password are joined with a colon, encoded as UTF-8 and then Base64; the
      // default-charset branch only covers the checked exception that getBytes(String) declares.
      String unpwdString=userName+":"+passWord;
      byte[] unpwd = null;
      try {
	  unpwd = unpwdString.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
	  unpwd = unpwdString.getBytes();
      }
      setHeader("Authorization",
		"Basic " + Base64.encodeBytes(unpwd, false));
    }

// ---------------------------------------------------------------------------

  public static HTTPRequest read(InputStream stream)
    throws IOException, HTTPException
    {
      String firstLine = readLine(stream);
      StringTokenizer tokens = new StringTokenizer(firstLine);
      // Exactly three whitespace-separated tokens are required, e.g. "POST /path HTTP/1.1"; a path
      // holding spaces fails here.
      if (tokens.countTokens() != 3)
	throw new HTTPException("Malformed request: " + firstLine);
      int method = methodFromString(tokens.nextToken());
      String path = tokens.nextToken();
      int version = versionFromString(tokens.nextToken());

      HTTPRequest request = new HTTPRequest(method, path, version);

      String line = readLine(stream);
      while (line.length() > 0)
      {
	request.processHeaderLine(line);
	line = readLine(stream);
      }

      // Any other method, that is POST, reads a body, which without Content-Length lasts until the
      // stream closes.
      if (HTTPMessage.METHOD_GET != method)
      {
	request.readContents(stream);
      }

      return request;
    }

// ---------------------------------------------------------------------------

  protected String firstLine()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(methodToString(_method));
      sb.append(" ");
      // The trim drops the trailing space when versionToString returns an empty string for an
      // unknown version.
      sb.append((_path + " " + versionToString(_version)).trim());
      sb.append("\r\n");
      return sb.toString();
    }

// ---------------------------------------------------------------------------

}
