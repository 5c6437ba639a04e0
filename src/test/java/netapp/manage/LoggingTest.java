/*
 * Checks that logging sets up the folder named by the NMSDK_LOG_LOCATION environment variable. The
 * properties file must point log4j at logs/nmsdk.log, two Python scripts and a rotation config
 * must be written, and the line that setKeyStore logs must reach the log file.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import netapp.manage.http.AuthInfo;

import org.junit.jupiter.api.Test;

class LoggingTest {

    @Test
    void firstMessageSetsUpTheLogFolder() throws Exception {
        // The environment variable must be set; with it missing, Paths.get receives null and
        // throws.
        Path base = Paths.get(System.getenv("NMSDK_LOG_LOCATION")).toAbsolutePath();
        // nanoTime makes the name differ on each run, so a line left in the log by an earlier run
        // cannot satisfy the last assertion.
        String marker = "marker-" + System.nanoTime() + ".jks";
        new AuthInfo("filer").setKeyStore(marker, "p", null);

        Path log = base.resolve("logs/nmsdk.log");
        String properties = Files.readString(base.resolve("etc/nmsdk_log.properties"));
        assertTrue(properties.contains("appender.file.fileName = " + log), properties);
        assertTrue(Files.exists(base.resolve("etc/generateLogFileChecksum.py")));
        assertTrue(Files.exists(base.resolve("etc/verifyLogIntegrity.py")));
        String rotate = Files.readString(base.resolve("etc/logrotatescript.config"));
        // The rotation config must begin with the absolute log path followed by a brace, and its
        // placeholder must have been replaced.
        assertTrue(rotate.startsWith(log + " {"), rotate);
        assertFalse(rotate.contains("PLACE_HOLDER"), rotate);
        // No space separates "file" from the name in the expected text.
        assertTrue(Files.readString(log).contains("called with Keystore file" + marker));
    }
}
