/*
 * Holds the certificate-based authentication settings for one host: keystore file, passwords and
 * type, truststore file and type, and flags for CBA, server certificate verification and hostname
 * verification. Callers fill it through setters and the enable and disable methods, then read it
 * back through getters, while compare decides whether two instances carry the same settings. The
 * flags are coupled: disabling CBA clears both verification flags, and enabling or disabling
 * server certificate verification sets hostname verification the same way. Later calls to the
 * hostname methods override that coupling.
 */
package netapp.manage.http;

import java.util.Objects;

import netapp.manage.ExtendedLoggerManager;

public class AuthInfo {

    private String keyStoreFile = null;
    private String keyStorePasswd = null;
    private String keyPasswd = null;
    /**
     * Both type fields start as "JKS"; trustStoreType has no setter, so it always stays "JKS".
     */
    private String keyStoreType = "JKS";
    private String trustStoreFile = null;
    private String trustStoreType = "JKS";
    private boolean isCBAEnabled = false;
    private String hostName;
    private boolean isServerCertVerificationEnabled;
    private boolean isHostnameVerificationEnabled;

    /**
     * Starts with CBA and both verification flags off and with no key or trust store set.
     */
    public AuthInfo(String hostName) {
        this.hostName = hostName;
        isServerCertVerificationEnabled = false;
        isHostnameVerificationEnabled = false;
    }

    /**
     * keyPasswd may be null; getKeyPasswd then falls back to keyStorePasswd.
     */
    public void setKeyStore(String keyStoreFile, String keyStorePasswd,
                            String keyPasswd) {
        ExtendedLoggerManager.logMessage("debug", "AuthInfo setKeystore called with Keystore file" + keyStoreFile, AuthInfo.class.getName());
        this.keyStoreFile = keyStoreFile;
        this.keyStorePasswd = keyStorePasswd;
        this.keyPasswd = keyPasswd;
    }
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }
    public void setTrustStore(String trustStoreFile) {
        this.trustStoreFile = trustStoreFile;
    }
    public String getKeyStoreFile() {
        return keyStoreFile;
    }
    public String getKeyStorePasswd() {
        return keyStorePasswd;
    }
    public String getKeyPasswd() {
        // For example, after setKeyStore("k.jks", "p", null) this returns "p".
        return (keyPasswd == null) ? keyStorePasswd : keyPasswd;
    }
    public String getKeyStoreType() {
        return keyStoreType;
    }
    public String getTrustStoreFile() {
        return trustStoreFile;
    }
    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setHost(String hostName) {
        this.hostName = hostName;
    }

    public String getHost() {
        return hostName;
    }
    
    /**
     * Only sets the CBA flag; the verification flags keep whatever values they had.
     */
    public void enableCBA() {
        isCBAEnabled = true;
    }
    
    /**
     * Because the verification flags are cleared too, re-enabling CBA later starts with both
     * verifications off.
     */
    public void disableCBA() {
    	ExtendedLoggerManager.logMessage("debug", "AuthInfo disableCBA function called ", AuthInfo.class.getName());
        isCBAEnabled = false;
        isServerCertVerificationEnabled = false;
        isHostnameVerificationEnabled = false;
    }

    public boolean isCBAEnabled() {
        return isCBAEnabled;
    }

    /**
     * Order matters: call disableHostnameVerification after this to check the server certificate
     * without checking the hostname.
     */
    public void enableServerCertVerification() {
    	ExtendedLoggerManager.logMessage("debug", "AuthInfo enableServerCertVerification function called ", AuthInfo.class.getName());
        isServerCertVerificationEnabled = true;
        isHostnameVerificationEnabled = true;
    }
    
    public void disableServerCertVerification() {
    	ExtendedLoggerManager.logMessage("debug", "AuthInfo disableServerCertVerification function called ", AuthInfo.class.getName());
        isServerCertVerificationEnabled = false;
        isHostnameVerificationEnabled = false;
    }

    public boolean isServerCertVerificationEnabled() {
        return isServerCertVerificationEnabled;
    }
    
    public void enableHostnameVerification() {
        isHostnameVerificationEnabled = true;
    }

    public void disableHostnameVerification() {
        isHostnameVerificationEnabled = false;
    }

    public boolean isHostnameVerificationEnabled() {
        return isHostnameVerificationEnabled;
    }
    
    /**
     * Returns true when both are null and false when only one is null. Otherwise it returns true
     * only if the server-cert and CBA flags and all six store values match.
     */
    public static boolean compare(AuthInfo info, AuthInfo info1) {
        ExtendedLoggerManager.logMessage("debug", "AuthInfo compare function called ", AuthInfo.class.getName());
    	if (info == null && info1 == null) {
            return true;
        } else if (info == null && info1 != null) {
            return false;
        } else if (info != null && info1 == null) {
            return false;
        }
        if (info.isServerCertVerificationEnabled() == info1.isServerCertVerificationEnabled() &&
            info.isCBAEnabled() == info1.isCBAEnabled()  &&
            Objects.equals(info.getKeyStoreFile(), info1.getKeyStoreFile()) &&
            Objects.equals(info.getKeyStorePasswd(), info1.getKeyStorePasswd()) &&
            Objects.equals(info.getKeyPasswd(), info1.getKeyPasswd()) &&
            Objects.equals(info.getKeyStoreType(), info1.getKeyStoreType()) &&
            Objects.equals(info.getTrustStoreFile(), info1.getTrustStoreFile()) &&
            Objects.equals(info.getTrustStoreType(), info1.getTrustStoreType()))
        {
            return true;
        } else {
            return false;
        }
    }
}
