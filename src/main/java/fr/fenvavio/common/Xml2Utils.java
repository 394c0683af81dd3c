package fr.fenvavio.common;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

/**
 * JDOM parsing and writing. Documents are written on one line, so that they can travel as one
 * line of the socket protocol or inside a PDU field.
 */
public class Xml2Utils {

	private static final Format FORMAT = Format.getCompactFormat().setLineSeparator(LineSeparator.NONE);

	public static Document getDocument(final String xml) throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static Element getRootElement(final String xml) throws JDOMException, IOException {
		return getDocument(xml).getRootElement();
	}

	public static String toString(final Document doc) {
		return new XMLOutputter(FORMAT).outputString(doc);
	}

	public static String toString(final Element element) {
		return new XMLOutputter(FORMAT).outputString(element);
	}

	/**
	 * Replaces the characters that are special in XML or HTML text and quoted attributes, so
	 * "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". Null comes back as null.
	 */
	public static String escapeXml(final String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
