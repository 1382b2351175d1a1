// Stand-in for the DashBoard host's common utilities: writes DOM elements out as XML text.
package com.tallarix.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * XML helpers.
 */
public class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Writes an element and its children as indented UTF-8 XML.
	 *
	 * @param element the element to write
	 * @param out where to write it; left open
	 * @throws IOException if the element cannot be written
	 */
	public static void writeXML(Element element, OutputStream out) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(element), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Could not write XML: " + e.getMessage(), e);
		}
	}
}
