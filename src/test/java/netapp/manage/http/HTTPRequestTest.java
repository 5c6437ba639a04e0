/*
 * Checks HTTP messages. A Basic authorization header is built from user and password. read stops
 * the body at Content-Length and finds header names in any case.
 */
package netapp.manage.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HTTPRequestTest {

    @Test
    void basicAuthorizationHeader() {
        HTTPRequest request = new HTTPRequest(HTTPMessage.METHOD_POST, "/", HTTPMessage.VERSION_1_1);
        // The password holds both a colon and a non-ASCII letter, and both must pass into the
        // encoded value.
        request.setBasicAuthorization("root", "sécret:1");
        assertEquals("Basic cm9vdDpzw6ljcmV0OjE=", request.getHeader("authorization"));
    }

    @Test
    void readsAPost() throws Exception {
        // Content-Length 7 covers <a/>, the CRLF and one more byte, so the body ends at "e" and
        // "xtra" is left unread.
        String wire = "POST /apis/XMLrequest HTTP/1.0\r\nContent-Length: 7\r\nX-Test: a b\r\n\r\n<a/>\r\nextra";
        HTTPRequest request = HTTPRequest.read(
                new ByteArrayInputStream(wire.getBytes(StandardCharsets.UTF_8)));
        assertEquals(HTTPMessage.METHOD_POST, request.getMethod());
        assertEquals("/apis/XMLrequest", request.getPath());
        assertEquals("a b", request.getHeader("X-Test"));
        assertEquals("<a/>\r\ne", new String(request.getContents(), StandardCharsets.UTF_8));
    }

    @Test
    void headerNamesAreFoundInAnyCase() throws Exception {
        // The lower-case content-length must still be found, limiting the body to four bytes and
        // leaving "next" unread.
        String wire = "HTTP/1.1 200 OK\r\ncontent-length: 4\r\n\r\n<a/>next";
        HTTPResponse response = HTTPResponse.read(
                new ByteArrayInputStream(wire.getBytes(StandardCharsets.UTF_8)));
        assertEquals("<a/>", new String(response.getContents(), StandardCharsets.UTF_8));
    }
}
