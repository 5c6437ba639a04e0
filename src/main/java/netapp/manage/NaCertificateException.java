/*
 * Certificate exception that keeps its own copy of the peer certificate chain, for rejecting a
 * certificate during a handshake. Its constructor and accessor log through ExtendedLoggerManager.
 */
package netapp.manage;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Thrown to reject the certificate during the SSL/TLS handshake 
 */
public class NaCertificateException extends CertificateException {

	/**
	 * Null when the constructor got a null chain; otherwise a copied array, so later changes to
	 * the caller's array do not show here.
	 */
	private X509Certificate[] remoteCertificate;

    /**
     * Creates a NaCertificateException.
     *
     * @param chain
     *            An array of X509 Certificates that contains the peer's certificate
     *            chain
     * @param message
     *            The reason for the rejection
     */
    public NaCertificateException(final X509Certificate[] chain, final String message) {
        super(message);
        ExtendedLoggerManager.logMessage("debug", "NaCertificateException initialized", NaCertificateException.class.getName());
        if (null != chain) {
            // Only the array is copied; the certificate objects themselves are shared with the
            // caller.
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
    	ExtendedLoggerManager.logMessage("debug", "NaCertificateException getCertificateChain method called", NaCertificateException.class.getName());
        // A null or empty chain is returned as stored; otherwise a new array is returned so
        // callers cannot alter the stored one.
        if (this.remoteCertificate == null || this.remoteCertificate.length <=0) {
            return remoteCertificate;
        } else {
        	ExtendedLoggerManager.logMessage("info", "NaCertificateException remoteCertificate" + remoteCertificate.length, NaCertificateException.class.getName());
            return Arrays.copyOf(remoteCertificate, remoteCertificate.length);
        }
    }
}
