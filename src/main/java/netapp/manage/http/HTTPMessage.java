/*
 * Shared base for HTTP requests and responses, holding a version code, a header map and an
 * optional body. It supplies the parsing steps that subclass read methods call in order: readLine
 * for the start line, processHeaderLine until a blank line, then readContents for the body. Header
 * names are matched case-insensitively by mapping each lowercased name to the spelling first seen,
 * and that spelling is the key used in the header map. write sends toString, which joins the
 * subclass firstLine with headersString, then a blank line and the raw body.
 */
package netapp.manage.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netapp.manage.NaServer;

public abstract class HTTPMessage
{
// ---------------------------------------------------------------------------

  public static final int VERSION_1_0 = 1;
  public static final int VERSION_1_1 = 2;
  public static final int METHOD_GET = 1;
  public static final int METHOD_POST = 2;

  private static final byte[] CRLF = new byte[] { '\r', '\n' };

// ---------------------------------------------------------------------------

  // Protected members
  protected int _version;
  /**
   * Maps a lowercased header name to the first spelling used with any header method; entries stay
   * even after the header itself is removed.
   */
  protected Map _headerLowerCase;
  /**
   * Keys use the spelling recorded in _headerLowerCase; being a HashMap, headers are written in no
   * fixed order.
   */
  protected Map _header;
  protected byte[] _contents;

// ---------------------------------------------------------------------------

  protected HTTPMessage(int version)
    {
      _version = version;
      _headerLowerCase = new HashMap();
      _header = new HashMap();
      // Every message, built or parsed, starts with this header whenever
      // NaServer.isWantsTraceOutput() returns true.
      if (NaServer.isWantsTraceOutput()) _header.put("X-Trace-Threshold","0");
      _contents = null;
    }

// ---------------------------------------------------------------------------

  public void setContents(byte[] contents)
    {
      _contents = contents;
    }

// ---------------------------------------------------------------------------

  public byte[] getContents()
    {
      return _contents;
    }

// ---------------------------------------------------------------------------

  private String fixHeaderKey(String key)
    {
      String newKey;
      // E.g. setHeader("content-length", ...) followed by getHeader("Content-Length") both resolve
      // to "content-length", since that spelling was registered first.
      newKey = (String) _headerLowerCase.get(key.toLowerCase());
      // Lookups also register an unseen name, so getHeader on a missing header still adds a
      // _headerLowerCase entry.
      if (newKey == null) {
	_headerLowerCase.put(key.toLowerCase(),key);
	newKey = key;
      }
      return newKey;
    }

  public String getHeader(String key)
    {
      key = fixHeaderKey(key);
      return (String) _header.get(key);
    }

// ---------------------------------------------------------------------------

  public void setHeader(String key, String value)
    {
      key = fixHeaderKey(key);
      // A null value deletes the header instead of storing null.
      if (null == value)
	_header.remove(key);
      else
	_header.put(key, value);
    }

// ---------------------------------------------------------------------------

  public String removeHeader(String key)
    {
      key = fixHeaderKey(key);
      return (String) _header.remove(key);
    }

// ---------------------------------------------------------------------------

  protected static int versionFromString(String versionString)
    throws HTTPException
    {
      // Only the 1.0 and 1.1 tokens are accepted, in any letter case.
      if (versionString.equalsIgnoreCase("HTTP/1.0"))
	return VERSION_1_0;
      else if (versionString.equalsIgnoreCase("HTTP/1.1"))
	return VERSION_1_1;
      else
	throw new HTTPException("Invalid version: " + versionString);
    }

// ---------------------------------------------------------------------------

  protected static String versionToString(int version)
    {
      switch (version)
      {
	case VERSION_1_0:
	  return "HTTP/1.0";
	case VERSION_1_1:
	  return "HTTP/1.1";
	default:
	  // HTTPRequest.firstLine trims away the trailing space this empty result would leave.
	  return "";
      }
    }

// ---------------------------------------------------------------------------

  protected static int methodFromString(String methodString)
    throws HTTPException
    {
      // Only GET and POST are known, compared ignoring case.
      if (methodString.equalsIgnoreCase("GET"))
	return METHOD_GET;
      else if (methodString.equalsIgnoreCase("POST"))
	return METHOD_POST;
      else
	throw new HTTPException("Unknown method: " + methodString);
    }

// ---------------------------------------------------------------------------

  protected static String methodToString(int method)
    {
      switch (method)
      {
	case METHOD_GET:
	  return "GET";
	case METHOD_POST:
	  return "POST";
	default:
	  return "UNKNOWN";
      }
    }

// ---------------------------------------------------------------------------

  protected static String readLine(InputStream stream)
    throws IOException
    {
      byte[] lineBytes = new byte[128];
      int idx = 0;

      while (true)
      {
	int b = stream.read();

	if (b < 0)
	{
	  // EOF before any byte means the stream is closed; EOF after some bytes returns the partial
	  // line.
	  if (idx == 0) throw new EOFException();
	  break;
	}
	else if ('\n' == b)
	  break;
	else if ('\r' == b)
	{
	  // A CR must be followed directly by LF; any other byte, or EOF, throws.
	  b = stream.read();
	  if ('\n' == b)
	    break;
	  else
	    throw new IOException("Invalid line terminator");
	}
	else
	  lineBytes[idx++] = (byte) b;

	// Doubles once the line fills more than half the buffer, so idx never reaches the array end:
	// at idx 64, 128 < 128 is false; at idx 65, 128 < 130 and the buffer grows to 256.
	if (lineBytes.length < 2 * idx)
	{
	  byte[] tmpBytes = new byte[2 * lineBytes.length];
	  System.arraycopy(lineBytes, 0, tmpBytes, 0, idx);
	  lineBytes = tmpBytes;
	}
      }

      // Decoded with the platform default charset and trimmed, so surrounding whitespace is
      // dropped; an empty result marks the end of the headers for callers.
      String line = new String(lineBytes, 0, idx).trim();
      if (HTTPClient.snoop > 0) System.err.println("Read Line === " + line);
      return line;
    }

// ---------------------------------------------------------------------------

  protected void readContents(InputStream stream)
    throws IOException
    {
      // shouldn't we care about Tranfer-Encoding?

      String lengthString = getHeader("Content-Length");
      if (null != lengthString)
      {
	// Parsed as a decimal int; a non-numeric value throws NumberFormatException to the caller.
	int contentLength = Integer.parseInt(lengthString);

	byte[] contents = new byte[contentLength];

	int totalBytes = 0;
	// read may return fewer bytes than asked, hence the loop; e.g. length 1000 arriving as 600
	// then 400 bytes moves the offset 0, 600, 1000.
	while (totalBytes < contentLength)
	{
	  int nBytes = stream.read(contents, totalBytes, contentLength - totalBytes);
	  if (nBytes < 0)
	    throw new EOFException("Encountered EOF at " + totalBytes + "/" + contentLength + " bytes");
	  else
	    totalBytes += nBytes;
	}

	setContents(contents);
      }
      else
      {
	// No Content-Length: read until end of stream
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	// Reading to EOF means the peer must close the connection; until then this blocks, or fails
	// once a socket read timeout is set and expires.
	byte[] buf = new byte[1024];
	int nRead;

	while (true)
	{
	  nRead = stream.read(buf);
	  if (nRead < 0)
	  {
	    // An empty body becomes a zero-length array, not null.
	    setContents(byteOut.toByteArray());
	    break;
	  }
	  else
	    byteOut.write(buf, 0, nRead);
	}
      }
    }

// ---------------------------------------------------------------------------

  public void write(OutputStream stream)
    throws IOException
    {
      String contentText = "";

      // toString ends each header with CRLF, so the extra CRLF is the blank line that closes the
      // header section; write itself adds no Content-Length.
      stream.write(toString().getBytes());
      stream.write(CRLF);

      if (null != _contents) stream.write(_contents);
      stream.flush();
      // The trace copy is printed only after sending, with the body decoded as UTF-8 for display.
      if (HTTPClient.snoop > 0) {
	  if (null != _contents) {
	      try {
		  contentText = new String(_contents,"UTF-8");
	      } catch (UnsupportedEncodingException ufe) {
		  contentText = new String(_contents);
	      }
	  }
	  System.err.println("SENDING ======\n" + toString() + "\n" + contentText);
      }
    }

// ---------------------------------------------------------------------------

  protected void processHeaderLine(String line)
    throws HTTPException
    {
      // Splits at the first colon, so values may hold colons, e.g. "Host: h:8080" gives name Host
      // and value h:8080; the name is not trimmed and a repeated name replaces the earlier value.
      int colon = line.indexOf(':');
      if (colon < 0)
	throw new HTTPException("Invalid header line: " + line);
      else
	_header.put(fixHeaderKey(line.substring(0, colon)), line.substring(colon + 1).trim());
    }

// ---------------------------------------------------------------------------

  protected abstract String firstLine();

// ---------------------------------------------------------------------------

  protected String headersString()
    {
      // Each header becomes "name: value" plus CRLF; with no headers the result is empty.
      StringBuffer s = new StringBuffer();
      Iterator keys = _header.keySet().iterator();
      Object key;
      while (keys.hasNext())
      {
	key = keys.next();
	s.append(key+": "+_header.get(key)+"\r\n") ;
      }
      return s.toString();
    }

// ---------------------------------------------------------------------------

  public String toString()
    {
      // Gives the start line and headers only; write adds the blank line and the body.
      return firstLine() + headersString();
    }

// ---------------------------------------------------------------------------

}
