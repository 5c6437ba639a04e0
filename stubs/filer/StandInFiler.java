/*
 * A stand-in for a storage server, not the real thing: it answers the XML API over HTTP or
 * HTTPS on plain sockets, so that NaServer can be run and tested here. It checks the login,
 * keeps volumes in memory and knows system-get-version, volume-create and volume-list-info.
 * The path /rpc takes the requests of the RPC library's stand-in (stubs/netapp/manage) with no login.
 * Usage: StandInFiler PORT USER PASSWORD [https]; HTTPS takes its key from the keystore that
 * javax.net.ssl.keyStore names (stubs/filer/standin.p12, password "standin").
 */
package filer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInFiler implements Runnable {

    private static final List<String> PATHS = List.of(
            "/servlets/netapp.servlets.admin.XMLrequest_filer",
            "/servlets/netapp.servlets.admin.XMLrequest",
            "/apis/XMLrequest",
            "/rpc");

    private final ServerSocket server;
    private final String login;
    private final Map<String, String> volumes = new LinkedHashMap<>();

    /** Listens on port (0 for a free one) for USER:PASSWORD, over HTTPS when https is true. */
    public StandInFiler(int port, String user, String password, boolean https) throws IOException {
        server = https ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
        login = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        StandInFiler filer = new StandInFiler(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 && args[3].equals("https"));
        System.out.println("stand-in filer listening on port " + filer.getPort());
        filer.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections, each on a thread of its own, until close. */
    public void run() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null) {
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                }
                // Only a body sized by Content-Length is read; a chunked request body, which an
                // HTTP/1.1 server must accept, is not decoded in this stub, so its chunk lines
                // would be read as the next request.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] words = requestLine.split(" ");
                // This stub closes the connection after each reply unless the request sends
                // Connection: keep-alive, unlike HTTP/1.1, where connections stay open by default
                // unless Connection: close is sent.
                boolean keepAlive = "keep-alive".equalsIgnoreCase(headers.get("connection"));
                int status = 200;
                String reply = "";
                String auth = headers.get("authorization");
                if (words.length < 2 || !PATHS.contains(words[1])) {
                    status = 404;
                } else if (!words[1].equals("/rpc") && (auth == null ? socket.getPort() >= 1024 : !auth.equals(login))) {
                    status = 401;
                } else {
                    reply = answer(body, headers.containsKey("x-trace-threshold"));
                    status = reply == null ? 400 : 200;
                }
                byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
                String reason = status == 200 ? "OK" : status == 400 ? "Bad Request"
                        : status == 401 ? "Unauthorized" : "Not Found";
                out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/xml\r\n"
                        + "Content-Length: " + bytes.length + "\r\nConnection: "
                        + (keepAlive ? "Keep-Alive" : "close") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
                if (!keepAlive) {
                    return;
                }
            }
        } catch (IOException | RuntimeException gone) {
            // the client went away or sent no HTTP; drop the connection
        }
    }

    /** A line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    /** The reply to a request body, or null when the body is not a netapp document. */
    private String answer(byte[] body, boolean trace) {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception malformed) {
            return null;
        }
        if (!envelope.getTagName().equals("netapp")) {
            return null;
        }
        Element api = firstChild(envelope, null);
        String name = api == null ? "" : api.getTagName();
        String version = envelope.getAttribute("version");
        String results;
        if (name.equals("system-get-version")) {
            String vfiler = envelope.getAttribute("vfiler");
            results = passed("<version>stand-in filer, API " + escape(version) + "</version>"
                    + (vfiler.isEmpty() ? "" : "<vfiler>" + escape(vfiler) + "</vfiler>"));
        } else if (name.equals("volume-create")) {
            results = createVolume(text(api, "volume"), text(api, "size"));
        } else if (name.equals("volume-list-info")) {
            results = listVolumes(text(api, "volume"));
        } else {
            results = failed(13005, "Unable to find API: " + name);
        }
        return "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\n"
                + "<netapp version='" + escape(version) + "' xmlns='http://www.netapp.com/filer/admin'>"
                + results + (trace ? "<trace-output>" + escape(name) + "</trace-output>" : "")
                + "</netapp>\n";
    }

    private String createVolume(String volume, String size) {
        synchronized (volumes) {
            if (volume == null || volume.isEmpty()) {
                return failed(22, "No volume name given");
            }
            if (volumes.containsKey(volume)) {
                return failed(17, "Volume " + volume + " already exists");
            }
            volumes.put(volume, size == null ? "" : size);
        }
        return passed("");
    }

    private String listVolumes(String volume) {
        StringBuilder list = new StringBuilder();
        synchronized (volumes) {
            if (volume != null && !volumes.containsKey(volume)) {
                return failed(2, "No volume named " + volume);
            }
            for (Map.Entry<String, String> entry : volumes.entrySet()) {
                if (volume == null || volume.equals(entry.getKey())) {
                    list.append("<volume-info><name>" + escape(entry.getKey()) + "</name><size>"
                            + escape(entry.getValue()) + "</size></volume-info>");
                }
            }
        }
        return passed("<volumes>" + list + "</volumes>");
    }

    /** The first child element of parent named name, or of any name when name is null. */
    private static Element firstChild(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || ((Element) node).getTagName().equals(name))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element child = firstChild(parent, name);
        return child == null ? null : child.getTextContent();
    }

    private static String passed(String content) {
        return "<results status='passed'>" + content + "</results>";
    }

    private static String failed(int errno, String reason) {
        return "<results status='failed' errno='" + errno + "' reason='" + escape(reason) + "'/>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
