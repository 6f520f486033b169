// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads XML property lists (binary ones are not read here). */
public class NSPropertyListSerialization {
	public static final int PropertyListImmutable = 0;
	public static final int PropertyListXMLFormat = 100;
	public static final int PropertyListBinaryFormat = 200;

	/** The property list in the data, or null with the reason in errorDescription[0]. */
	public static Object propertyListFromData(NSData data, int mutability, int[] format, String[] errorDescription) {
		// The mutability argument is ignored: dictionaries always come back mutable and arrays
		// immutable, unlike Cocoa, which honours it.
		byte[] b = data.bytes(0, data.length());
		try {
			// Binary lists and old OpenStep-style text lists (the latter through the failed XML
			// parse) both give null here, whereas Cocoa reads both.
			if (new String(b, 0, Math.min(6, b.length), "ISO-8859-1").equals("bplist")) {
				errorDescription[0] = "Binary property lists are not read by this Cocoa stand-in";
				return null;
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(b)).getDocumentElement();
			if (format != null) {
				format[0] = PropertyListXMLFormat;
			}
			return value(root.getTagName().equals("plist") ? firstElement(root.getFirstChild()) : root);
		} catch (Exception e) {
			errorDescription[0] = e.toString();
			return null;
		}
	}

	private static Element firstElement(Node n) {
		while (n != null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static Object value(Element e) {
		String tag = e.getTagName();
		String text = e.getTextContent().trim();
		switch (tag) {
		case "dict": {
			NSMutableDictionary d = new NSMutableDictionary();
			for (Element k = firstElement(e.getFirstChild()); k != null; k = firstElement(k.getNextSibling())) {
				Element v = firstElement(k.getNextSibling());
				d.setObjectForKey(value(v), k.getTextContent());
				k = v;
			}
			return d;
		}
		case "array": {
			ArrayList<Object> a = new ArrayList<Object>();
			for (Element v = firstElement(e.getFirstChild()); v != null; v = firstElement(v.getNextSibling())) {
				a.add(value(v));
			}
			return new NSArray(a.toArray());
		}
		case "string":
			return e.getTextContent();
		case "integer": {
			long l = Long.parseLong(text);
			return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		}
		case "real":
			return Double.valueOf(text);
		case "true":
			return Boolean.TRUE;
		case "false":
			return Boolean.FALSE;
		case "data":
			return new NSData(Base64.getMimeDecoder().decode(text));
		case "date":
			return new NSGregorianDate(java.time.Instant.parse(text).toEpochMilli() / 1000.0 - NSDate.REFERENCE_SECONDS_SINCE_1970, (NSDate) null);
		default:
			throw new IllegalArgumentException("Unknown property list element <" + tag + ">");
		}
	}
}
