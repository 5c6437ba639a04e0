package netapp.manage;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPException;
import netapp.manage.http.HTTPRequest;
import netapp.manage.http.HTTPResponse;

import org.xml.sax.SAXException;

public class NaServer
{
	//
	//-------------------------------------------------------------------------
	//- PUBLIC ENUMERATIONS ---------------------------------------------------
	//
	
	/** 
	 * The server is a Data ONTAP filer.
	 */
	public static final int SERVER_TYPE_FILER=1;
	
	/** 
	 * The server is a Traffic Server loading 
	 * NetCache software.
	 */
	public static final int SERVER_TYPE_NETCACHE=2;
	
	/** 
	 * The server is a machine or device with the
	 * NetApp Manageability SDK agent installed.
	 */
	public static final int SERVER_TYPE_AGENT=3;
	
	/**
	 * The NetApp Manageability SDK to ONTAPI
	 * agent that is installed on a DataFabric Manager server.
	 */
	public static final int SERVER_TYPE_DFM=4;
	
	/**
	 * The NaServer style to use HTTP.
	 */
	public static final int TRANSPORT_TYPE_HTTP=1;
	
	/** 
	 * The NaServer style to use HTTPS.
	 */
	public static final int TRANSPORT_TYPE_HTTPS=2;

	// Note that the default port names correlate to the
	// above mentioned SERVER_TYPE_ values.
	
	/**
	 * The default TCP port for HTTP or HTTPS connections to
	 * a machine of type NaServer.SERVER_TYPE_FILER.
	 */
	private static final int TCP_PORT_FILER = 80;

	/**
	 * The default TCP port for HTTP or HTTPS connections to
	 * a machine of type NaServer.SERVER_TYPE_NETCACHE. 
	 */
	private static final int TCP_PORT_NETCACHE = 80;
	
	/**
	 * The default TCP port for HTTP or HTTPS connections to
	 * a machine of type NaServer.SERVER_TYPE_AGENT. 
	 */
	private static final int TCP_PORT_AGENT = 4092;
	
	/**
	 * The default TCP port for HTTP or HTTPS connections to
	 * a machine of type NaServer.SERVER_TYPE_DFM. 
	 */
	private static final int TCP_PORT_DFM=8088;

	/** 
	 * User authentication will be done using a login and
	 * password style.
	 */
	public static final int STYLE_LOGIN_PASSWORD = 1;
	
	/** 
	 * User authentication will be done using the /etc/hosts.equiv
	 * or /etc/passwd respectively. Effectively, no login is
	 * required.
	 */
	public static final int STYLE_HOSTSEQUIV = 2;
	
	/**
	 * Use the RPC client.
	 */
	public static final int STYLE_RPC = 3;
	
	//
	//-------------------------------------------------------------------------
	//- PUBLIC STATIC FINAL INTEGERS ------------------------------------------
	//
	
	/**
	 * Indicates that normal username/password authentication
	 * should be used. This is a short hand for
	 * STYLE_LOGIN_PASSWORD.
	 */
	public static final int LOGIN_PASSWORD = STYLE_LOGIN_PASSWORD;
	
	/**
	 * Indicates that host-equivalant style authentication
	 * should be used. This short hand for STYLE_HOSTSEQUIV.
	 */
	public static final int HOSTSEQUIV = STYLE_HOSTSEQUIV;
	
	//
	//-------------------------------------------------------------------------
	//- PRIVATE STATIC FINAL STRINGS ------------------------------------------
	//

	/**
	 * The URI used to communicate with a filer using HTTP or HTTPS.
	 */
	private static final String FILER_REQUEST_URI =
		"/servlets/netapp.servlets.admin.XMLrequest_filer";

	/**
	 * The URI used to communicate with a Traffic Server using
	 * HTTP or HTTPS.
	 */
	private static final String NETCACHE_REQUEST_URI =
		"/servlets/netapp.servlets.admin.XMLrequest";

	/**
	 * The URI used to communicate with a machine running the
	 * NetApp Manageability SDK and executing ZAPI requests 
	 * using HTTP or HTTPS.
	 */
	private static final String AGENT_REQUEST_URI = 
		"/apis/XMLrequest";
	
	/**
	 * The URI used User to communicate with a NetApp Manageability
	 * SDK-to-Data ONTAP API agent supported on a DataFabric Manager
	 * server.
	 */
	private static final String DFM_REQUEST_URI =
		"/apis/XMLrequest";

	/**
	 * The raw XML message, indicating the character set.
	 */
	private static final String FILER_XML_REQUEST=
									"<?xml version='1.0' encoding='utf-8' ?>\r\n" +
									"<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\r\n";
	
	/**
	 * The raw XML message, indicating the character set.
	 */
	private static final String AGENT_XML_REQUEST=
									"<?xml version='1.0' encoding='utf-8' ?>\r\n" +
									"<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_agent.dtd'>\r\n";
	
	/**
	 * The raw XML message, indicating the character set.
	 */
	private static final String DFM_XML_REQUEST=
									"<?xml version='1.0' encoding='utf-8' ?>\r\n" +
									"<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_dfm.dtd'>\r\n";


	/**
	 * The XML tag namespace.
	 */
	private static final String FILER_NAMESPACE=
									"http://www.netapp.com/filer/admin";
	
	//
	//-------------------------------------------------------------------------
	//- PRIVATE MEMBERS -------------------------------------------------------
	// 

	// the name or IP address of the server
	private java.net.InetAddress _server;
		
	// the name of the server
	private String _serverName;

	// the type of the server
	private int _type;

	// the transport type
	private int _transport;

	// the login name of the admin user
	private String _login;

	// the password of the admin user
	private String _password;

	// style of transaction
	private int _style;

	// transport port for outward communication
	private int _port;

	// the major version of the API we'll be using
	private int _major;

	// the minor version of the API we'll be using
	private int _minor;

	// debug level
	private int _snoop;
	private int _debugStyle;
	
	// We support keeping alive connections for a moment
	//  in the anticipation they'll be reused.
	private boolean _keepAlive;
	private List _sessions;
	private Thread _watcherThread;
	
	//If we want tunnelling to a vfiler for ONTAPI0 specific API,
	// then set this.  Default value is null, and the API request
	//won't be tunnelled.
	private String _vfiler;

	//modified XML output from 'netapp' library
	private String _rawXMLOutput=null;
	
	// timeout value passed to new connections
	private int _timeOut;
	private ThreadLocal lastTraceOutput = new ThreadLocal();
	public static boolean wantsTraceOutput = false;

	//
	//-------------------------------------------------------------------------
	//- CONSTRUCTORS ----------------------------------------------------------
	//
	/**
	 * Creates a server object from an <code>InetAddress</code>.
	 *
	 * @param serverAddr The server to connect to
	 * @see java.net.InetAddress
	 */
	public NaServer( InetAddress serverAddr )
	{
		_server = serverAddr;
		_serverName = serverAddr.getHostName();
		_major = 1;
		_minor = 0;
		_login = null;
		_password = null;
		_type = SERVER_TYPE_FILER;
		_transport = TRANSPORT_TYPE_HTTP;
		_style = STYLE_LOGIN_PASSWORD;
		_port = 0;

		_snoop = 0;
		_keepAlive = false;
		_sessions = new ArrayList();
		_watcherThread = null;
		_vfiler=null;
		_debugStyle=0;
		_rawXMLOutput=null;
		_timeOut = 0;
	}

	/**
	 * Creates a server object from a server name.
	 * The name is resolved when the first request is sent.
	 *
	 * @param serverName the server name
	 */
	public NaServer( String serverName ) throws UnknownHostException
	{
		_serverName=serverName;
		_major = 1;
		_minor = 0;
		_login = null;
		_password = null;
		_type = SERVER_TYPE_FILER;
		_transport = TRANSPORT_TYPE_HTTP;
		_style = STYLE_LOGIN_PASSWORD;
		_port = 0;

		_snoop = 0;
		_keepAlive = false;
		_sessions = new ArrayList();
		_watcherThread = null;
		_vfiler=null;
		_debugStyle=0;
		_rawXMLOutput=null;
		_timeOut = 0;
	}
	
	/**
	 * Creates a server object from an <code>InetAddress</code>.
	 *
	 * @param serverAddr The server to connect to
	 * @see java.net.InetAddress
	 */
	public NaServer( InetAddress serverAddr, int majorVersion, int minorVersion )
	{
		this(serverAddr);
		this.setApiVersion(majorVersion, minorVersion);
	}

	/**
	 * Creates a server object from a server name.
	 * The name is resolved when the first request is sent.
	 *
	 * @param serverName the server name
	 */
	public NaServer( String serverName, int majorVersion, int minorVersion ) throws UnknownHostException
	{
		_serverName = serverName;
		_login = null;
		_password = null;
		_type = SERVER_TYPE_FILER;
		_transport = TRANSPORT_TYPE_HTTP;
		_style = STYLE_LOGIN_PASSWORD;
		_port = 0;
		_snoop = 0;
		_keepAlive = false;
		_sessions = new ArrayList();
		_watcherThread = null;
		_vfiler=null;
		this.setApiVersion(majorVersion, minorVersion);
		_debugStyle=0;
		_rawXMLOutput=null;
		_timeOut = 0;
	}
	
	   public NaElement getLastTraceOutput() {
	      return (NaElement) lastTraceOutput.get();
	   }

	public static boolean isWantsTraceOutput() {
		return wantsTraceOutput;
	}

	public static void setWantsTraceOutput(boolean wantsTraceOutput) {
		NaServer.wantsTraceOutput = wantsTraceOutput;
	}

	//
	//-------------------------------------------------------------------------
	//- PUBLIC METHODS --------------------------------------------------------
	//
	/**
	 * Sets ONTAPI release you want to use to communicate with the filer
	 *	 
	 * @param majorVersion The ONTAPI release major number to use 
	 * 
	 * @param minorVersion The ONTAPI release minor number to use 
	 */
	public void setApiVersion( int majorVersion, int minorVersion ) 
	{
		
		_major = majorVersion;
		_minor = minorVersion;
	}
	
	/**
	 * Closes the client HTTP connection.<br>
	 * <p>
	 * If using a HTTP Keep-Alive connection, there is no
	 * diconnected call, so share it if you have multiple
	 * threads that talk to the same NaServer.
	 */
	public synchronized void close()
	{
		this.setKeepAliveEnabled(false);
		if( _watcherThread != null ){
			_watcherThread.interrupt();
		}
	}
	
	/**
	 * Enables a persistent connection (Keep-Alive)
	 * <p>
	 * This option is defaulted to false.  Any cached connections will
	 * be closed if the value is set to false.
	 * 
	 * @param enabled Enables keepAlives if this is true
	 */
	public synchronized void setKeepAliveEnabled( boolean enabled )
	{
		if( !enabled ){
			Iterator i = _sessions.iterator();
			while( i.hasNext() ){
				HTTPClient session = (HTTPClient) i.next();
				i.remove();
				session.close();
			}
			_keepAlive = false;
		}
		else
			_keepAlive = true;
	}

	/** When we have a cached connection, prune any connections that
	 * are no longer viable. This will slam anything open to the
	 * wrong server as well. We try to avoid this elsewhere by using
	 * isCompatible().
	 */
	private synchronized void cleanSessionCache()
	{
		boolean ssl = TRANSPORT_TYPE_HTTPS == _transport;
		Iterator i = _sessions.iterator();
		while( i.hasNext() ){
			HTTPClient session = (HTTPClient) i.next();
			if( !session.isCompatible(ssl, _server, getPort()) ||
				session.isTimedOut() )
			{
				i.remove();
				session.close();
			}
		}
		if( _sessions.size() == 0 ){
			_watcherThread = null;
		}
	}
	
	/**
	 * Pulls the first compatible session from the
	 * cache or returns a new one.
         * @exception IOException if there is a network error etc.
	 */
	private synchronized HTTPClient getSession() throws IOException
	{
		boolean ssl = TRANSPORT_TYPE_HTTPS == _transport;
		boolean reserved = STYLE_HOSTSEQUIV == _style;
		HTTPClient session;
		
		if( _server == null ){
			try {
				_server = InetAddress.getByName(_serverName);
			} catch (UnknownHostException uhe) {
				throw new IOException ("The host " + _serverName +"could"
								+" not be resolved");
			}
		}
			
		// pull any session out of the cache
		// that match our requirements.
		while( 0 < _sessions.size() ){
			session = (HTTPClient) _sessions.remove(0);
			if( !session.isTimedOut() &&
				 session.isCompatible(ssl, _server, getPort()) )
			{
				return session;
			}else{
				session.close();
			}
		}
		session = new HTTPClient(ssl, _server, getPort(), reserved, _timeOut);
		
		return session;
	}
	
	/**
	 * Adds a session to the cache.
	 * <p>
	 * Also creates the watcher thread that prunes stale
	 * sessions from the cache, if there is none yet.
	 *
	 * @param session Any common session to be cached
	 */
	private synchronized void cacheSession( HTTPClient session )
	{
		_sessions.add(session);
		if( _watcherThread == null ){
			_watcherThread = new Thread(
				new Runnable(){
					public void run(){
						Thread me = Thread.currentThread();
						while( _watcherThread == me ){
							cleanSessionCache();
							if( _watcherThread != me ){
								break;
							}
							try {
								Thread.sleep(5000); // wait five seconds
							} catch( InterruptedException ie ) {
								// ignore
							}
						}
					}
				}
			);
			_watcherThread.start();
		}
	}

	/**
	 * Sets the transaction port
	 *
	 * @param tcpPort The TCP port to be used for API transactions,
	 *  the default depends on the server type
	 */
	public synchronized void setPort (int tcpPort)
	{
		_port = tcpPort;
	}

	/**
	 * Gets the transaction port
	 * @return The TCP port to be used for API transaction
	 */
	public int getPort()
	{
		if( _port != 0 )
			return _port;
			
		switch( _type ){
		case SERVER_TYPE_FILER: return TCP_PORT_FILER;
		case SERVER_TYPE_NETCACHE: return TCP_PORT_NETCACHE;
		case SERVER_TYPE_AGENT: return TCP_PORT_AGENT;
		case SERVER_TYPE_DFM: return TCP_PORT_DFM;
		}
		return TCP_PORT_FILER;
	}
	
	public synchronized void setTimeout (int timeOut)
	{
		if( timeOut < 0 )
			throw new IllegalArgumentException( 
				"Invalid timeout value: " + timeOut
			);
		_timeOut = timeOut;
	}
	
	/**
	 * Gets the current timeout value
	 * 
	 * @return int the current timeout value
	 */
	public int getTimeout ()
	{
		return _timeOut;
	}
	/**
	 * Gets the type of the Manageability SDK to ONTAPI library server.
	 *
	 * @return the server type which will be one of the SERVER_TYPE_ 
	 * constants
	 */
	public int getServerType() 
	{
		return _type;
	}
	//
	//-------------------------------------------------------------------------
	//- PRIVATE METHODS -------------------------------------------------------
	//

	/**
	 * Gets the URI suffix for the request operation
	 */
	private String getURISuffix() 
	{
		switch( _type ) {
			case SERVER_TYPE_AGENT: 
				return AGENT_REQUEST_URI;
			case SERVER_TYPE_DFM: 
		        return DFM_REQUEST_URI;
			case SERVER_TYPE_FILER: 
				return FILER_REQUEST_URI;
			case SERVER_TYPE_NETCACHE: 
				return NETCACHE_REQUEST_URI;
		}
		return FILER_REQUEST_URI;	
	}


	/**
	 * Sets the type of the Manageability SDK to ONTAPI library server.
	 * <p>
	 * If the type is not what is normally expected, any API invocations
	 * will fail.
	 *
	 * @param svrType the type of the server, which will be one of the
	 * SERVER_TYPE_ constants
	 */
	public synchronized void setServerType( int svrType ) 
	{
		switch( svrType ) {
			case SERVER_TYPE_AGENT: 
			case SERVER_TYPE_DFM: 
			case SERVER_TYPE_FILER: 
			case SERVER_TYPE_NETCACHE: 
				_type = svrType; 
				break;
				
			default:
				throw new IllegalArgumentException(
					"Unknown API server type: "+svrType
				);
		}
	}


	/**
	 * Gets the type of transport used in the API invocation.
	 *
	 * @return the transport, which will be one of the TRANSPORT_TYPE_
	 * constants
	 */
	public int getTransportType() 
	{
		return _transport;
	}


	/**
	 * Sets the transport used in the API invocation.
	 *
	 * @param svrXport the transport type, which will be one of the
	 * TRANSPORT_TYPE_ constants
	 */
	public synchronized void setTransportType( int svrXport ) 
	{
		switch( svrXport ) {
			case TRANSPORT_TYPE_HTTP:
			case TRANSPORT_TYPE_HTTPS:
				_transport = svrXport; 
				break;
				
			default:
				throw new IllegalArgumentException(
					"Unknown API transport type: "+svrXport
				);
		}
	}
	
	
	/**
	 * Sets the login data
	 * 
	 * @param login The login name of the administrator user
	 * @param password The password of the administrator user
	 */
	public void setAdminUser( String login, String password ) 
	{
		_login = login;
		_password = password;
	}


	/**
	 * Sets the login style
	 *
	 * @param style some style of authenticator
	 */
	public void setStyle( int style )
	{
		if( STYLE_LOGIN_PASSWORD != style &&
			 STYLE_HOSTSEQUIV != style &&
			 STYLE_RPC != style  )
		{
			throw new IllegalArgumentException(
				"Invalid style: "+style
			);
		}
		_style = style;
	}

	public void setSnoop(int level)
	{
		_snoop = level;
		HTTPClient.snoop = level;
	}


	/**
	 * Invokes an transaction
	 *
	 * @param xi The input for the API
	 * @return The <code>results</code> element from the API
	 * @exception IOException
	 */
	public NaElement invokeElem( NaElement xi )
		throws IOException,
		       NaAuthenticationException,
		       NaAPIFailedException,
		       NaProtocolException
	{
		String body;
		
		String xml = xi.toString();
		if( STYLE_RPC == _style ){
			body = invokeRPC(xml);
		}else {
  			body = invokeHTTP(xml);
		}

		if( _snoop == -1 ){
			setRawXMLOutput(body);
			System.out.println("OUTPUT:\n" + body );
		}

		if( _snoop > 1 )
			System.err.println( "BODY =====\n" + body + "\n===== END BODY" );
		if( body.length() == 0 ){
			throw new NaProtocolException("body of server response empty");
		}
		int pos1 = body.indexOf("<!DOCTYPE");
		int pos2 = body.indexOf("<netapp");
		if( pos1 < 0 ){
			throw new NaProtocolException("server response did not contain <!DOCTYPE>");
		}
		if( pos2 < 0 ){
			pos2 = body.indexOf("<", pos1);
			if( pos2 < 0 ){
				throw new NaProtocolException(
				"Output from server doesn't contain <netapp> element."
				);
			}
			throw new NaProtocolException(
					 "Unexpected tag found: " +
					 body.substring(0, pos1) +
					 body.substring(pos2)
				);
		}

		body = body.substring(0, pos1) + body.substring(pos2);
		if( _snoop > 1 )
			System.err.println( "MODIFIED BODY =====\n" + body + "\n===== END MODIFIED BODY" );

		NaElement xo=null;
		try {
			xo = NaParser.parseTree( new StringReader(body) );
                } catch( IOException ioe ) {
			throw new NaError("I/O error during XML parsing", ioe);
                } catch( SAXException sae ) {
			throw new NaProtocolException("Malformed XML", sae);
		}

		if( null != xo && xo.getName().equals("netapp") ){
		   NaElement results = xo.getChildByName("results");
		   NaElement traceOutput = xo.getChildByName("trace-output");
		   lastTraceOutput.set(traceOutput);
			if( "passed".equals(results.getAttr("status")) ){
				return results;
			}else{
				String s = results.getAttr("errno");
				int errno = NaErrno.EINTERNALERROR;
				try {
					errno = Integer.parseInt(s);
				} catch( NumberFormatException nfe ){
					throw new NaProtocolException(
						"Malformed errno code: "+s,
						nfe
					);
				}
				throw new NaAPIFailedException(
					errno,
					results.getAttr("reason")
				);
			}
		}else{
			throw new NaProtocolException(
				"Output from server doesn't contain <netapp> element."
			);
		}
	}
	
	
	private String invokeHTTP( String xml )
		throws IOException,
		       NaAuthenticationException,
		       NaProtocolException
	{
		HTTPRequest request = new HTTPRequest(
			HTTPRequest.METHOD_POST,
			getURISuffix(),
			HTTPRequest.VERSION_1_0
		);
		byte [] content;
		

		String XML_REQUEST_BEGIN="";
		//If we're tunnelling ONTAPI0, make sure to set attribute vfiler in netapp element.
		// Its contents must match the name of the vfiler that you want you API to execute on.
        String vfiler_tunnel="";
        if(_vfiler!=null){
        	vfiler_tunnel=" vfiler='"+_vfiler+"'";
        }
        

        
        try {
    	   switch( _type ){
    	   case SERVER_TYPE_FILER: 
    		   XML_REQUEST_BEGIN = FILER_XML_REQUEST;
    		   break;
    	   case SERVER_TYPE_AGENT:
    		   XML_REQUEST_BEGIN = AGENT_XML_REQUEST;
    		   break;
    	   case SERVER_TYPE_DFM:
    		   XML_REQUEST_BEGIN = DFM_XML_REQUEST;
    		   break;
    	   default:
    		   break;
		   }
           
    	   content =
			(  XML_REQUEST_BEGIN +
			   "<netapp version='" +
			   _major+"."+_minor+"'" +
			   " xmlns='" + FILER_NAMESPACE + "'" + vfiler_tunnel + ">" +
			   xml + "</netapp>\r\n").getBytes("UTF-8");
        } catch( UnsupportedEncodingException uee ) {
        	throw new NaError("Failed UTF-8 encoding", uee);
        }

        if (_snoop == -1)
        	System.out.println("INPUT:\n" +
        			XML_REQUEST_BEGIN +
        			    "<netapp" + vfiler_tunnel + 
        				" xmlns='" + FILER_NAMESPACE + " ' " + 
        				" version='" +
        				_major+"."+_minor+"'>" +
        				xml + "</netapp>\r\n");

		request.setContents( content );
		request.setHeader( "Content-Length", ""+content.length );
		if( STYLE_HOSTSEQUIV != _style ){
			request.setBasicAuthorization(_login, _password);
		}
		if( _keepAlive ){
			request.setHeader( "Connection", "Keep-Alive" );
		}
		while( true ){
			HTTPClient session = getSession();
			boolean fresh = ( 0 == session.getUseCount() );
			if( _snoop > 0 ){
				System.err.println(
					fresh 
						? "*** Using new connection"
						: "*** Reusing existing connection"
				);
			}
			HTTPResponse response;
			try {
				response = session.doRequest(request);
			} catch( IOException ioe ) {
				session.close();
				if( fresh ){
					throw ioe;
				}else {
					if( _snoop > 0 ){
						System.err.println(
							"*** Failed attempt (" +
							ioe +
							") trying again"
						);
					}
					continue;
				}
			} catch( HTTPException he ) {
				session.close();
				throw new NaProtocolException(
					"HTTP protocol error", 
					he
				);
			}
			if( _keepAlive && response.canKeepAlive() ){
				if( _snoop > 0 ){
					System.err.println(
						"*** Saving connection for future use"
					);
				}
				cacheSession(session);
			}else{
				if( _snoop > 0 ){
					System.err.println(
						"*** Closing non-reusable connection"
					);
				}
				session.close();
			}
			if( 401 ==
				response.getStatusCode() ) 
			{
				throw new NaAuthenticationException(
					"Authorization failed"
				);
			}
			if( 200 !=
				response.getStatusCode() )
			{
				throw new NaProtocolException(
					"Unexpected HTTP response: "+
					response.getStatusCode()+
					" "+
					response.getReasonPhrase()
				);
			}
			try {
				return new String(response.getContents(),"UTF-8");
                	} catch( UnsupportedEncodingException uee ) {
                		throw new NaError("Failed UTF-8 decoding", uee);
                	}
		}
	}


public NaElement getXMLParseInput(String args)
throws  IOException,
		SAXException,
		NaProtocolException
{
	try {
		return NaParser.parseTree(new StringReader(args));
	} catch( IOException ioe ) {
		throw new NaError("I/O error during XML parsing", ioe);
	} catch( SAXException sae ) {
			throw new NaProtocolException("Malformed XML", sae);
	}
}
/**
* Stores the raw XML output of the last invocation made in invokeElem().
* @param XML
*/
private void setRawXMLOutput(String XML){
	_rawXMLOutput=XML;
}

	private String invokeRPC( String xml ) 
		throws IOException,
		       NaAuthenticationException,
		       NaProtocolException
	{
		NaInvokable invokable;

		// This class is loaded by reflection
		try {
			Class invokeClass = Class.forName(
				"netapp.manage.NaRPCTarget"
			);

			invokable = (NaInvokable) invokeClass.newInstance();

		} catch( ClassNotFoundException cnfe ) {
			throw new NaError("Failed to load RPC library", cnfe);
		} catch( InstantiationException ie ) {
			throw new NaError("Failed to instantiate RPC library", ie);
		} catch( IllegalAccessException iae ) {
			throw new NaError("Illegal access loading RPC library", iae);
		}

		invokable.setHostname(_serverName);


		xml = "<netapp" +
		        " version='"+ 
		        _major + "." + _minor +
		        "' xmlns='" +
		        FILER_NAMESPACE + 
		        "'>" +
		        xml + "</netapp>\r\n";

		return invokable.invoke(xml);
	}
	
	
	private String getTransportString() 
	{
		switch( _transport ) {
			case TRANSPORT_TYPE_HTTP: 
				return "HTTP";
				
			case TRANSPORT_TYPE_HTTPS:
				return "HTTPS";
		}
		return Integer.toString(_transport);
	}
	
	
	private String getAuthStyleString() 
	{
		switch( _style ){
		case STYLE_HOSTSEQUIV: 
			return "host-equiv";

		case STYLE_LOGIN_PASSWORD:
			return "password";

		case STYLE_RPC:
			return "RPC";
		}
		return Integer.toString(_style);
	}
	
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[ ");
		
		sb.append("server="+_serverName);
		sb.append(",");
		
		sb.append("uri="+getURISuffix());
		sb.append(",");
		
		sb.append("login="+_login);
		sb.append(",");
		
                // DO NOT PRINT password
                sb.append("password="+"(hidden)");
		sb.append(",");
		
		sb.append("auth-style="+getAuthStyleString());
		sb.append(",");
		
		sb.append("protocol="+getTransportString());
		sb.append(",");
		
		sb.append("port="+getPort());
		sb.append(",");
		
		sb.append("version="+_major+"."+_minor);
		sb.append(" ]");
		return sb.toString();
	}


    /**
     * If you want to run an API command in tunnel mode 
     * through a vfiler context to that vfiler, use this method,
     * otherwise this method needn't be called.
     * The parameter takes the name of a vfiler to tunnel
     * a specific ONTAPI through.
     * 
     * @param vfilerName the name of a vfiler on the server
     * host that we want to run an API on
     * @throws IllegalArgumentException if the ONTAPI API version is less 
     * than 1.7, which is the first version to support tunnelling.
     */
    public synchronized void setVfilerTunneling(String vfilerName){  
    	if(_major<1 || (_major==1 && _minor<7))
    		throw new IllegalArgumentException(
    				"ONTAPI version must be at least 1.7 to send API to a vfiler");
    	else{
    		_vfiler=vfilerName;
    	}
    }
}
