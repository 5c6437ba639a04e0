/*
 * Handshake exception that keeps its own copy of the peer certificate chain when reporting an SSL
 * failure. Because it extends SSLHandshakeException, handlers for that type or for IOException
 * also catch it.
 */
package netapp.manage;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

public class NaSSLException extends SSLHandshakeException {

    /**
     * Null when the constructor got a null chain; otherwise a copy independent of the caller's
     * array.
     */
    private X509Certificate[] remoteCertificate;

    /**
     * Creates a NaSSLException.
     *
     * @param chain
     *            An array of X509Certificates that contains the peer's
     *            certificate chain
     * @param message
     *            The reason for the SSL failure
     */
    public NaSSLException(final X509Certificate[] chain, final String message) {
        super(message);
        ExtendedLoggerManager.logMessage("info", "NaSSLException initialized with certificate chain and reason: " + message, NaSSLException.class.getName());
        if (null != chain) {
            this.remoteCertificate = Arrays.copyOf(chain, chain.length);
        }
    }

    /**
     * Returns the peer's certificate chain.
     *
     * @return An array of X509Certificates that contains the peer's certificate
     *         chain.
     */
    public X509Certificate[] getCertificateChain() {
    	ExtendedLoggerManager.logMessage("debug", "NaSSLException getCertificateChain method called", NaSSLException.class.getName());
        // A null or empty chain is returned as stored; otherwise callers receive a fresh copy of
        // the array.
        if (this.remoteCertificate == null || this.remoteCertificate.length <=0) {
            return remoteCertificate;
        } else {
        		return Arrays.copyOf(remoteCertificate, remoteCertificate.length);
        }
    }
}
