/*
 * Holds one open TCP connection to a single host and port, either plain, TLS, or plain bound to a
 * local port at or below 1023, and runs request and response exchanges over it one after another.
 * The constructor connects at once and keeps the socket streams. doRequest writes an HTTPRequest,
 * parses an HTTPResponse from the same socket, and updates a use counter and a last-use time.
 * isCompatible, isTimedOut and getUseCount let a caller decide whether an existing instance can
 * serve a new request. All TLS instances share one lazily built socket factory guarded by a static
 * lock, and close releases the streams and socket.
 */
package netapp.manage.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class HTTPClient
{
// ---------------------------------------------------------------------------

  // For the moment, we allow up to 30 seconds since the last use
  private static final long _idleTimeout = 30000;

  // Guards the lazy creation of the shared SSL socket factory
  private static Object _lock = new Object();

  // The classes which we use to create sockets
  private static SocketFactory _plainFactory = SocketFactory.getDefault();
  /**
   * Built on first TLS use by makeSSLFactory; it stays null if that fails, so each later TLS
   * construction tries again.
   */
  private static SocketFactory _sslFactory = null;

  // Private members
  private boolean _ssl;
  private InetAddress _host;
  private int _port;
  private Socket _sock;
  private InputStream _in;
  private OutputStream _out;
  /**
   * Counts completed doRequest calls; a request whose write or read throws is not counted.
   */
  private int _useCount;
  /**
   * Wall-clock milliseconds of construction or of the last successful exchange.
   */
  private long _lastTimeUsed;
  /**
   * Connect and read timeout in milliseconds; zero selects the factory's blocking connect and sets
   * no read timeout.
   */
  private int _timeOut;

  /**
   * Any value above zero makes HTTPMessage print sent messages and every line it reads to standard
   * error.
   */
  public static int snoop = 0;

// ---------------------------------------------------------------------------

  private static SocketFactory makeSSLFactory()
    {
      SSLContext sslContext = null;
      try {
	sslContext = SSLContext.getInstance("SSL");
	// Null key and trust managers select the default implementations of the installed security
	// providers.
	sslContext.init(null, null, new SecureRandom());
      } catch (NoSuchAlgorithmException e) {
	// Failure is reported as null, which the constructor turns into an IOException.
	return null;
      } catch (KeyManagementException e) {
	return null;
      }

      return sslContext.getSocketFactory();
    }

// ---------------------------------------------------------------------------

  public HTTPClient(boolean useSSL, String host, int port)
    throws IOException, UnknownHostException
    {
      this(useSSL, host, port, false);
    }

  public HTTPClient(boolean useSSL, String host, int port, boolean reserved) 
    throws IOException, UnknownHostException
    {
      // The name is resolved here, so an unknown host fails with UnknownHostException before any
      // socket is made.
      this(useSSL, InetAddress.getByName(host), port, reserved, 0);
    }

  public HTTPClient(boolean useSSL, InetAddress host, int port)
    throws IOException
    {
      this(useSSL, host, port, false, 0);
    }

  public HTTPClient(boolean useSSL, InetAddress host, int port, boolean reserved)
    throws IOException
    {
      this(useSSL, host, port, reserved, 0);
    }

  /**
   * timeOutSecs becomes milliseconds, e.g. 5 gives 5000, used both as the connect limit and as
   * SO_TIMEOUT for reads.
   */
  public HTTPClient(boolean useSSL, InetAddress host, int port, boolean reserved,
		    int timeOutSecs)
    throws IOException, SocketTimeoutException, 
	   IllegalArgumentException, IllegalBlockingModeException
    {
      _ssl = useSSL;
      _host = host;
      _port = port;
      _timeOut = timeOutSecs * 1000;

      if (_ssl)
      {
	SocketFactory sf = null;
	// Under the lock only one factory is kept when several threads connect at once; sf is copied
	// out so the null check runs outside the lock.
	synchronized(_lock)
	{
	  if (null == _sslFactory) _sslFactory = makeSSLFactory();
	  sf = _sslFactory;
	}
	if (null == sf) throw new IOException("Can't create SSL socket");
	if(_timeOut > 0) {
	  // An unconnected socket is needed so connect can take the timeout; the overload in the else
	  // branch connects with no time limit.
	  _sock = sf.createSocket();
	  InetSocketAddress sockAddr = new InetSocketAddress(_host, _port);
	  _sock.connect(sockAddr, _timeOut);
	  _sock.setSoTimeout(_timeOut);
	} else
	  _sock = sf.createSocket(_host, _port);
      } else if (reserved) {
	// Bind to a reserved local port, trying downward from 1023
	int start_port = 1023;
	// The loop ends once a socket is assigned; e.g. if 1023 and 1022 are busy, two BindExceptions
	// reset _sock to null and 1021 is tried. Any other IOException, such as a refused connection,
	// leaves the constructor.
	for (int localPort = start_port; null == _sock; localPort--) {
	  // Port 0 would request an ephemeral port, so the search stops after port 1 has been tried.
	  if (0 == localPort)
	    throw new IOException("Failed to bind to a reserved port");
	  try {
	  	  if (_timeOut > 0) {
  	  	_sock = _plainFactory.createSocket();
  	  	InetSocketAddress sockAddr = new InetSocketAddress(_host, _port);
  	  	InetSocketAddress local = new InetSocketAddress(( InetAddress) null, localPort);
  	  	// Binding before connect fixes the local port; a port already in use surfaces here as
  	  	// BindException.
  	  	_sock.bind(local);
  	        _sock.connect(sockAddr, _timeOut);
  		_sock.setSoTimeout(_timeOut);
	  	  } else
	            _sock = _plainFactory.createSocket(_host, _port, null, localPort);
	  } catch (BindException e) {
	    // ignore and try the next port
	    _sock = null;
	  }
	}
      } else {
	  // Same timeout split as in the TLS branch.
	  if(_timeOut > 0) {
	    _sock = _plainFactory.createSocket();
	    InetSocketAddress sockAddr = new InetSocketAddress(_host, _port);
	    _sock.connect(sockAddr, _timeOut);
	    _sock.setSoTimeout(_timeOut);
	  } else
   	    _sock = _plainFactory.createSocket(_host, _port);
      }

      // Disable TLSv1 on SSL sockets, and check the server's host name.
      if (_sock instanceof SSLSocket)
      {
	// Only sockets from the TLS factory are SSLSockets; the reserved-port and plain branches skip
	// this block.
	SSLSocket ssl = (SSLSocket) _sock;
	String[] strings = ssl.getEnabledProtocols();
	// Copied into an ArrayList because Arrays.asList returns a fixed-size list that rejects
	// remove.
	List list = new ArrayList(Arrays.asList(strings));
	list.remove("TLSv1");
	ssl.setEnabledProtocols((String[]) list.toArray(new String[0]));
	SSLParameters params = ssl.getSSLParameters();
	// With HTTPS endpoint identification the handshake fails if the server certificate does not
	// match the host name.
	params.setEndpointIdentificationAlgorithm("HTTPS");
	ssl.setSSLParameters(params);
      }

      // Streams are taken after the TLS settings, so the handshake, which starts on first I/O,
      // uses the reduced protocol list and the host check.
      _out = _sock.getOutputStream();
      _in = _sock.getInputStream();
      _useCount = 0;
      _lastTimeUsed = System.currentTimeMillis();
    }

// ---------------------------------------------------------------------------

  public void close()
    {
      // Each close is attempted even if an earlier one fails; errors are only printed.
      try { _out.close(); } catch (IOException ioex) { ioex.printStackTrace(); }
      try { _in.close(); } catch (IOException ioex) { ioex.printStackTrace(); }
      try { _sock.close(); } catch (IOException ioex) { ioex.printStackTrace(); }
    }

// ---------------------------------------------------------------------------

  public boolean isCompatible(boolean useSSL, String host, int port)
    {
      // Matches only when host equals, case included, the name that InetAddress.getHostName
      // reports for _host.
      boolean match = ((useSSL == _ssl) && host.equals(_host.getHostName()) &&
	               (port == _port));
      return match;
    }

// ---------------------------------------------------------------------------

  public boolean isCompatible(boolean useSSL, InetAddress host, int port)
    {
      // InetAddress.equals compares addresses, so two names that resolve to the same address both
      // match.
      boolean match = ((useSSL == _ssl) && host.equals(_host) &&
	               (port == _port));
      return match;
    }

// ---------------------------------------------------------------------------

  public boolean isTimedOut()
    {
      // E.g. last use at 1000 ms is timed out from 31001 ms onward; at exactly 31000 ms it still
      // counts as idle-free.
      boolean timedOut = (System.currentTimeMillis() > _lastTimeUsed + _idleTimeout);
      return timedOut;
    }

// ---------------------------------------------------------------------------

  public int getUseCount()
    {
      return _useCount;
    }

// ---------------------------------------------------------------------------

  public HTTPResponse doRequest(HTTPRequest request)
    throws IOException, HTTPException
    {
      // Always supply a Host: header, with the port unless it is 80.
      request.setHeader("Host", _host.getHostName() +
	  			(80 == _port ? "" : (":" + _port)));

      // The Host header set above is e.g. "name:8443" for port 8443 but just "name" for port 80.
      // The request is written and flushed in full before the response is read, so exchanges run
      // strictly one at a time.
      request.write(_out);
      HTTPResponse response = HTTPResponse.read(_in);
      // The counters move only after a response has been parsed completely, body included.
      _useCount++;
      _lastTimeUsed = System.currentTimeMillis();
      return response;
    }

// ---------------------------------------------------------------------------

}
