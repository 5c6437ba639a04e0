/*
 * Checks XML parsing through NaServer.getXMLParseInput. Escapes are undone on input and written
 * again by toString, and whitespace between child elements is dropped. Output must parse back to
 * the same text, a DOCTYPE naming a missing DTD is ignored, and malformed XML must surface as
 * NaProtocolException.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NaParserTest {

    @Test
    void requestRoundTripsThroughToString() throws Exception {
        NaServer server = new NaServer("localhost");
        String xml = "<volume-create kind=\"a&amp;b\">\n  <volume>v &lt;1&gt;</volume>\n"
                + "  <options><size>1g</size></options>\n</volume-create>";
        NaElement request = server.getXMLParseInput(xml);

        assertEquals("a&b", request.getAttr("kind"));
        // The root's only text is whitespace between its children, which NaParser discards once
        // the element has a child.
        assertNull(request.getContent(), "whitespace between children is no content");
        assertEquals("v <1>", request.getChildByName("volume").getContent());
        assertEquals("1g", request.getChildByName("options").getChildByName("size").getContent());
        assertNull(request.getChildByName("size"));
        // toString writes no whitespace between elements, so the newlines and indents of the input
        // are gone.
        assertEquals("<volume-create kind=\"a&amp;b\"><volume>v &lt;1&gt;</volume>"
                + "<options><size>1g</size></options></volume-create>", request.toString());
        assertEquals(request.toString(), server.getXMLParseInput(request.toString()).toString());
        assertEquals("netapp", server.getXMLParseInput(
                "<!DOCTYPE netapp SYSTEM 'file:/no/such/netapp.dtd'><netapp/>").getName(), "no DTD is loaded");
    }

    @Test
    void malformedInputIsAProtocolError() {
        NaServer server = new NaServer(java.net.InetAddress.getLoopbackAddress());
        assertThrows(NaProtocolException.class, () -> server.getXMLParseInput("<a><b></a>"));
        // An undefined entity is a SAX error, and the test expects it to come back as
        // NaProtocolException as well.
        assertThrows(NaProtocolException.class, () -> server.getXMLParseInput("<a>&bogus;</a>"));
    }
}
