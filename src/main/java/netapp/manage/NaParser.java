package netapp.manage;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML text into a tree of <code>NaElement</code>.
 */
public class NaParser
{
	/**
	 * Parses XML text with the JDK's SAX parser. An external DTD
	 * named by a DOCTYPE is not loaded, and whitespace that only
	 * separates child elements is not kept as content.
	 *
	 * @param reader the XML text
	 * @return the root element
	 * @exception IOException if the text cannot be read
	 * @exception SAXException if the text is not well-formed XML
	 */
	public static NaElement parseTree( Reader reader )
		throws IOException,
		       SAXException
	{
		final Deque<NaElement> open = new ArrayDeque<NaElement>();
		final Deque<StringBuffer> texts = new ArrayDeque<StringBuffer>();
		final Deque<Boolean> parents = new ArrayDeque<Boolean>();
		final NaElement[] root = new NaElement[1];

		DefaultHandler handler = new DefaultHandler(){
			public void startElement( String uri, String localName,
				String qName, Attributes attrs )
			{
				NaElement elem = new NaElement(qName);
				for( int i = 0; i < attrs.getLength(); i++ ){
					elem.addAttr(attrs.getQName(i), attrs.getValue(i));
				}
				if( open.isEmpty() ){
					root[0] = elem;
				}else{
					open.peek().addChildElem(elem);
					parents.pop();
					parents.push(Boolean.TRUE);
				}
				open.push(elem);
				texts.push(new StringBuffer());
				parents.push(Boolean.FALSE);
			}

			public void characters( char[] ch, int start, int length )
			{
				texts.peek().append(ch, start, length);
			}

			public void endElement( String uri, String localName, String qName )
			{
				NaElement elem = open.pop();
				String text = texts.pop().toString();
				boolean separator = parents.pop().booleanValue()
					&& text.trim().length() == 0;
				if( text.length() > 0 && !separator ){
					elem.setContent(text);
				}
			}
		};

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false
			);
			factory.newSAXParser().parse(new InputSource(reader), handler);
		} catch( ParserConfigurationException pce ) {
			throw new SAXException("XML parser unavailable", pce);
		}
		return root[0];
	}
}
