/*
 * Checks AuthInfo's verification flags and its static compare. The first test expects that
 * enabling server certificate verification also turns on hostname verification, and that disabling
 * CBA clears both. The second expects compare to ignore the host name, to treat a null key
 * password as the store's password, and to notice a difference in CBA.
 */
package netapp.manage.http;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AuthInfoTest {

    @Test
    void verificationFlagsAreCoupled() {
        AuthInfo info = new AuthInfo("filer");
        info.enableCBA();
        info.enableServerCertVerification();
        assertTrue(info.isHostnameVerificationEnabled());
        info.disableHostnameVerification();
        assertTrue(info.isServerCertVerificationEnabled());
        assertFalse(info.isHostnameVerificationEnabled());

        info.enableHostnameVerification();
        info.disableCBA();
        assertFalse(info.isCBAEnabled());
        assertFalse(info.isServerCertVerificationEnabled());
        assertFalse(info.isHostnameVerificationEnabled());
    }

    @Test
    void compareMatchesSettingsNotHosts() {
        AuthInfo one = new AuthInfo("a");
        AuthInfo two = new AuthInfo("b");
        // Two nulls match, while one null against an object does not.
        assertTrue(AuthInfo.compare(null, null));
        assertFalse(AuthInfo.compare(one, null));
        assertFalse(AuthInfo.compare(null, one));
        assertTrue(AuthInfo.compare(one, two));

        one.setKeyStore("k.jks", "p", null);
        two.setKeyStore("k.jks", "p", "p");
        assertTrue(AuthInfo.compare(one, two), "a null key password falls back to the store's");
        two.enableCBA();
        assertFalse(AuthInfo.compare(one, two));
    }
}
