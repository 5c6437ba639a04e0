/*
 * A stand-in for the RPC library, not the real one. NaServer loads it by reflection for
 * STYLE_RPC; it carries the netapp request to the stand-in server (stubs/filer) on the
 * server's host, on the path /rpc at the port that the system property netapp.manage.rpc.port
 * names, and returns the reply body as it came.
 */
package netapp.manage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NaRPCTarget implements NaInvokable
{
	// the server that requests go to
	private String _host;

	/**
	 * Sets the server that requests go to.
	 *
	 * @param hostname the server name
	 */
	public void setHostname( String hostname )
	{
		_host = hostname;
	}

	/**
	 * Sends a request to the stand-in server's /rpc path and returns the reply.
	 *
	 * @param xml the <code>netapp</code> request element as text
	 * @return the body of the server's reply
	 */
	public String invoke( String xml )
		throws IOException,
		       NaProtocolException
	{
		Integer port = Integer.getInteger("netapp.manage.rpc.port");
		if( port == null ){
			throw new IOException("netapp.manage.rpc.port is not set");
		}
		HttpURLConnection connection = (HttpURLConnection)
			new URL("http", _host, port.intValue(), "/rpc").openConnection();
		connection.setDoOutput(true);
		try( OutputStream out = connection.getOutputStream() ){
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		if( 200 != connection.getResponseCode() ){
			throw new NaProtocolException(
				"RPC call failed: " + connection.getResponseCode() +
				" " + connection.getResponseMessage()
			);
		}
		try( InputStream in = connection.getInputStream() ){
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
