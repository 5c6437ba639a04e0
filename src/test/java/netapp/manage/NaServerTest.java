/*
 * Runs NaServer against two StandInFiler instances, plain HTTP and HTTPS, each on a free port. It
 * also uses single-connection sockets to test a timeout and a bad reply. Each test builds a fresh
 * NaServer through server(), invokes APIs from XML text, and checks the replies, errnos and
 * exceptions. The two filers are shared by all tests, so state such as created volumes outlives
 * the test that made it. connectionUses captures System.err while snoop is on, to see whether
 * keep-alive connections are reused.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLHandshakeException;

import filer.StandInFiler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NaServerTest {

    static StandInFiler http;
    static StandInFiler https;

    @BeforeAll
    static void startStandIns() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reads back. The HTTPS filer takes
        // its key from SSLServerSocketFactory.getDefault(), so javax.net.ssl.keyStore must be set.
        http = new StandInFiler(0, "root", "secret", false);
        https = new StandInFiler(0, "root", "secret", true);
        // run blocks accepting connections until close, so each filer needs a thread of its own.
        new Thread(http).start();
        new Thread(https).start();
    }

    @AfterAll
    static void stopStandIns() throws IOException {
        // Closing the listening socket makes accept throw, which ends run's loop.
        http.close();
        https.close();
    }

    static NaServer server(StandInFiler filer) throws IOException {
        NaServer server = new NaServer("localhost");
        server.setPort(filer.getPort());
        // StandInFiler compares the Authorization header with Basic encoding of exactly
        // root:secret.
        server.setAdminUser("root", "secret");
        return server;
    }

    static NaElement invoke(NaServer server, String request) throws Exception {
        return server.invokeElem(server.getXMLParseInput(request));
    }

    static String version(NaServer server) throws Exception {
        // Fails with NullPointerException if the reply has no version child.
        return invoke(server, "<system-get-version/>").getChildByName("version").getContent();
    }

    @Test
    void loginReturnsTheVersionAndAWrongPasswordIsRefused() throws Exception {
        NaServer server = server(http);
        // The filer echoes the version attribute of the netapp element. This asserts that NaServer
        // sends 1.0 unless setApiVersion changes it.
        assertEquals("stand-in filer, API 1.0", version(server));
        server.setAdminUser("root", "wrong");
        // The filer answers 401 here, and the test expects that to surface as
        // NaAuthenticationException.
        assertThrows(NaAuthenticationException.class, () -> version(server));
    }

    @Test
    void volumesAreKeptAndFailuresCarryTheirErrno() throws Exception {
        NaServer server = server(http);
        // The http filer keeps volumes across tests; only this test creates va and vb.
        invoke(server, "<volume-create><volume>va</volume><size>1g</size></volume-create>");
        invoke(server, "<volume-create><volume>vb</volume><size>2g</size></volume-create>");
        String list = invoke(server, "<volume-list-info/>").getChildByName("volumes").toString();
        // listVolumes writes each volume as volume-info, with name then size, in insertion order.
        assertTrue(list.contains("<name>va</name><size>1g</size>") && list.contains("<name>vb</name>"), list);

        NaAPIFailedException again = assertThrows(NaAPIFailedException.class,
                () -> invoke(server, "<volume-create><volume>va</volume></volume-create>"));
        // The filer answers a duplicate name with errno 17, which must equal
        // NaErrno.EONTAPI_EEXIST.
        assertEquals(NaErrno.EONTAPI_EEXIST, again.getErrno());
        NaAPIFailedException unknown = assertThrows(NaAPIFailedException.class, () -> invoke(server, "<no-such-api/>"));
        // StandInFiler returns errno 13005 for any API name it does not know.
        assertEquals(13005, unknown.getErrno());
        assertEquals("Unable to find API: no-such-api", unknown.getReason());
    }

    @Test
    void hostEquivalenceNeedsNoLogin() throws Exception {
        NaServer server = new NaServer("localhost");
        server.setPort(http.getPort());
        // StandInFiler answers a request without an Authorization header only when the client port
        // is below 1024, and returns 401 otherwise.
        server.setStyle(NaServer.STYLE_HOSTSEQUIV);
        assertEquals("stand-in filer, API 1.0", version(server));
    }

    @Test
    void https() throws Exception {
        NaServer server = server(https);
        server.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
        assertEquals("stand-in filer, API 1.0", version(server));

        // The stand-in's certificate names localhost and 127.0.0.1 only
        NaServer other = new NaServer("127.0.0.2");
        other.setPort(https.getPort());
        other.setAdminUser("root", "secret");
        other.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
        // The hostname check is expected to reject the certificate during the handshake, rather
        // than fail as an API error.
        assertThrows(SSLHandshakeException.class, () -> version(other));
    }

    @Test
    void eachServerTypeReachesItsPath() throws Exception {
        // StandInFiler answers 404 for any path outside its list, so this passes only if each
        // server type posts to a path on that list.
        for (int type : new int[] {NaServer.SERVER_TYPE_AGENT, NaServer.SERVER_TYPE_DFM, NaServer.SERVER_TYPE_NETCACHE}) {
            NaServer server = server(http);
            server.setServerType(type);
            assertEquals("stand-in filer, API 1.0", version(server), "type " + type);
        }
    }

    /**
     * Lets a lambda throw checked exceptions, which Runnable does not allow.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** The "Using new" and "Reusing existing" connection lines that a keep-alive server's steps print. */
    static String[] connectionUses(NaServer server, Steps steps) throws Exception {
        // Keep-alive is turned on before the steps run. The filer keeps a socket open only when
        // the request's Connection header is keep-alive.
        server.setKeepAliveEnabled(true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The test expects snoop output on System.err, so that stream is swapped for a buffer;
        // autoflush keeps lines from lingering in the PrintStream.
        System.setErr(new PrintStream(log, true));
        try {
            server.setSnoop(1);
            steps.run();
        } finally {
            server.setSnoop(0);
            System.setErr(err);
            server.close();
        }
        // Keeps only the lines that start with "*** Using" or "*** Reusing", in order.
        return log.toString().lines().filter(l -> l.matches("\\*\\*\\* (Using|Reusing) .*")).toArray(String[]::new);
    }

    @Test
    void keepAliveReusesOneConnectionUntilClose() throws Exception {
        NaServer server = server(http);
        String[] uses = connectionUses(server, () -> {
            version(server);
            version(server);
            // close drops the cached connection, so the third call must open a new one.
            server.close();
            version(server);
        });
        assertArrayEquals(new String[] {"*** Using new connection", "*** Reusing existing connection",
            "*** Using new connection"}, uses);
    }

    @Test
    void watcherPrunesACachedConnectionToAnotherPort() throws Exception {
        NaServer server = server(http);
        String[] uses = connectionUses(server, () -> {
            version(server);
            server.setPort(https.getPort());
            // The test expects the cached connection, whose port no longer matches the server's,
            // to be dropped during this six-second pause. The next call must therefore open a new
            // connection, even though the port has been set back.
            Thread.sleep(6000);
            server.setPort(http.getPort());
            version(server);
        });
        assertArrayEquals(new String[] {"*** Using new connection", "*** Using new connection"}, uses);
    }

    @Test
    void vfilerTunnellingNeedsVersionOneSeven() throws Exception {
        NaServer server = server(http);
        // StandInFiler echoes the vfiler and version attributes of the netapp element, so the
        // results show what NaServer sent.
        server.setApiVersion(1, 7);
        server.setVfilerTunneling("vf1");
        NaElement results = invoke(server, "<system-get-version/>");
        assertEquals("vf1", results.getChildByName("vfiler").getContent());
        assertEquals("stand-in filer, API 1.7", results.getChildByName("version").getContent());

        // Tunnelling is allowed at 2.0. Lowering the version to 1.6 afterwards is not refused, but
        // a new setVfilerTunneling call then is.
        server.setApiVersion(2, 0);
        server.setVfilerTunneling("vf2");
        server.setApiVersion(1, 6);
        assertThrows(IllegalArgumentException.class, () -> server.setVfilerTunneling("vf1"));
    }

    @Test
    void traceOutputComesBackWhenWanted() throws Exception {
        NaServer server = server(http);
        version(server);
        // StandInFiler adds trace-output only when the request carries an X-Trace-Threshold
        // header; the test expects that header only while the static flag is on.
        assertNull(server.getLastTraceOutput());
        NaServer.setWantsTraceOutput(true);
        try {
            version(server);
        } finally {
            // The flag is static and shared by every NaServer, so it is reset in finally.
            NaServer.setWantsTraceOutput(false);
        }
        // The filer's trace-output holds just the API name.
        assertEquals("system-get-version", server.getLastTraceOutput().getContent());
    }

    @Test
    void rpcStyleGoesThroughTheRPCLibrary() throws Exception {
        NaServer server = new NaServer("localhost");
        server.setStyle(NaServer.STYLE_RPC);
        // The test expects this property to send the RPC library's traffic to the http filer's
        // port. There the /rpc path is answered without a login check.
        System.setProperty("netapp.manage.rpc.port", "" + http.getPort());
        try {
            assertEquals("stand-in filer, API 1.0", version(server));
            NaAPIFailedException e = assertThrows(NaAPIFailedException.class, () -> invoke(server, "<no-such-api/>"));
            assertEquals(13005, e.getErrno());
        } finally {
            // Cleared in finally so that later tests do not inherit the port.
            System.clearProperty("netapp.manage.rpc.port");
        }
    }

    /** A one-connection server that reads a request, sends reply unless it is null, then waits for EOF. */
    static int serveOnce(String reply) throws IOException {
        ServerSocket listener = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            // The listener closes after its one accept, so no second client can connect.
            try (listener; Socket socket = listener.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                // Reads byte by byte until the </netapp> end tag has arrived, without parsing any
                // HTTP.
                while (!request.toString().contains("</netapp>")) {
                    request.append((char) in.read());
                }
                if (reply != null) {
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                }
                // Holding the socket open until the client hangs up leaves a null reply unanswered
                // rather than closed, so the client has to time out.
                while (in.read() >= 0) {
                    // wait for the client to hang up
                }
            } catch (IOException ignored) {
                // the test has its answer
            }
        });
        // A daemon thread does not keep the JVM alive if no client ever connects.
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    @Test
    void timeoutEndsARequestThatIsNeverAnswered() throws Exception {
        NaServer server = new NaServer("localhost");
        server.setPort(serveOnce(null));
        // The assertion below only bounds the wait at ten seconds.
        server.setTimeout(1);
        long start = System.nanoTime();
        assertThrows(SocketTimeoutException.class, () -> version(server));
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    @Test
    void replyWithoutDoctypeIsAProtocolError() throws Exception {
        String body = "<netapp><results status='passed'/></netapp>";
        NaServer server = new NaServer("localhost");
        // The body is ASCII, so its length in chars equals the Content-Length in bytes. The
        // envelope is valid but lacks a DOCTYPE line.
        server.setPort(serveOnce("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body));
        NaProtocolException e = assertThrows(NaProtocolException.class, () -> version(server));
        assertTrue(e.getMessage().contains("DOCTYPE"), e.getMessage());
    }

    @Test
    void toStringHidesThePassword() throws Exception {
        NaServer server = new NaServer("filer1");
        server.setAdminUser("root", "s3cr3t");
        String text = server.toString();
        // toString must show the host and mask the password.
        assertTrue(text.contains("server=filer1") && text.contains("password=(hidden)"), text);
        assertFalse(text.contains("s3cr3t"), text);
    }

    @Test
    void badSettingsAreRefused() throws Exception {
        NaServer server = new NaServer("localhost");
        // 9 lies outside each setting's constants, and a negative timeout is refused as well.
        assertThrows(IllegalArgumentException.class, () -> server.setServerType(9));
        assertThrows(IllegalArgumentException.class, () -> server.setTransportType(9));
        assertThrows(IllegalArgumentException.class, () -> server.setStyle(9));
        assertThrows(IllegalArgumentException.class, () -> server.setTimeout(-1));
    }
}
