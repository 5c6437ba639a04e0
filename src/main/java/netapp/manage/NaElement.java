package netapp.manage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element of an API request or reply: a name, text content,
 * attributes and child elements.
 */
public class NaElement
{
	// the element name
	private String _name;

	// the text content, or null if there is none
	private String _content;

	// the attributes, in the order they were added
	private Map<String, String> _attrs;

	// the child elements, in order
	private List<NaElement> _children;

	/**
	 * Creates an element with no content, attributes or children.
	 *
	 * @param name the element name
	 */
	public NaElement( String name )
	{
		_name = name;
		_content = null;
		_attrs = new LinkedHashMap<String, String>();
		_children = new ArrayList<NaElement>();
	}

	/**
	 * Gets the element name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Gets the text content.
	 *
	 * @return the content, or null if there is none
	 */
	public String getContent()
	{
		return _content;
	}

	/**
	 * Sets the text content.
	 *
	 * @param content the unescaped text
	 */
	public void setContent( String content )
	{
		_content = content;
	}

	/**
	 * Gets the value of an attribute.
	 *
	 * @param name the attribute name
	 * @return the value, or null if the attribute is not set
	 */
	public String getAttr( String name )
	{
		return _attrs.get(name);
	}

	/**
	 * Adds an attribute, replacing any of the same name.
	 *
	 * @param name the attribute name
	 * @param value the unescaped value
	 */
	public void addAttr( String name, String value )
	{
		_attrs.put(name, value);
	}

	/**
	 * Gets the first child element of a name.
	 *
	 * @param name the child element name
	 * @return the child, or null if there is none of that name
	 */
	public NaElement getChildByName( String name )
	{
		for( NaElement child : _children ){
			if( child.getName().equals(name) ){
				return child;
			}
		}
		return null;
	}

	/**
	 * Adds a child element after the existing ones.
	 *
	 * @param child the element to add
	 */
	public void addChildElem( NaElement child )
	{
		_children.add(child);
	}

	/**
	 * Writes the element as XML, with its attributes, its escaped
	 * text and its children.
	 *
	 * @return the XML text
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<" + _name);
		Iterator<Map.Entry<String, String>> i = _attrs.entrySet().iterator();
		while( i.hasNext() ){
			Map.Entry<String, String> attr = i.next();
			sb.append(" " + attr.getKey() + "=\"" + escape(attr.getValue()) + "\"");
		}
		sb.append(">");
		if( _content != null ){
			sb.append(escape(_content));
		}
		for( NaElement child : _children ){
			sb.append(child.toString());
		}
		sb.append("</" + _name + ">");
		return sb.toString();
	}

	/**
	 * Escapes the characters that XML text and attribute values may
	 * not hold as they are.
	 */
	private static String escape( String text )
	{
		return text.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
