package netapp.manage;

import java.io.IOException;

/**
 * A transport that carries a whole <code>netapp</code> request to a
 * server and returns the reply body; the RPC library implements it.
 */
public interface NaInvokable
{
	/**
	 * Sets the server that requests go to.
	 *
	 * @param hostname the server name
	 */
	public void setHostname( String hostname );

	/**
	 * Sends a request and returns the reply.
	 *
	 * @param xml the <code>netapp</code> request element as text
	 * @return the body of the server's reply
	 */
	public String invoke( String xml )
		throws IOException,
		       NaAuthenticationException,
		       NaProtocolException;
}
