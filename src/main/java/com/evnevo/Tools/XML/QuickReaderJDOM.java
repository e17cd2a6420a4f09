package com.evnevo.Tools.XML;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads texts of an XML document by dotted tag paths.
 */
public class QuickReaderJDOM {

	protected Document doc;

	public QuickReaderJDOM(String strXML) throws Exception {
		doc = new SAXBuilder().build(new StringReader(strXML));
	}

	/**
	 * The trimmed text of the first element, in document order, at the path "a.b.c": an element a
	 * anywhere (the root too), its child b, and b's child c. A bare "c" finds c anywhere.
	 * @return the text, or null when there is no such element
	 */
	public String getTagText(String strPath) {
		String[] strNames = strPath.split("\\.");
		List<Element> lstFirst = new ArrayList<Element>();
		Element elRoot = doc.getRootElement();
		if (elRoot.getName().equals(strNames[0]))
			lstFirst.add(elRoot);
		for (Element el : elRoot.getDescendants(Filters.element(strNames[0])))
			lstFirst.add(el);
		for (Element el : lstFirst) {
			Element elFound = el;
			for (int i = 1; i < strNames.length && elFound != null; i++)
				elFound = elFound.getChild(strNames[i]);
			if (elFound != null)
				return elFound.getTextTrim();
		}
		return null;
	}
}
