package com.miberen.mapapp.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlUtils {

	/**
	 * Read the 'encoding' value from the xml declaration of a stream, "UTF-8" if there is none.
	 */
	static String readEncoding(InputStream is) throws IOException {
		// The pattern takes the first double-quoted run of letters, digits, spaces or hyphens at
		// or after "encoding=". For <?xml version="1.0" encoding="UTF-8"?> the search starts past
		// "1.0", so "UTF-8" is returned.
		Pattern p = Pattern.compile("\"([A-Za-z0-9 -]+)\"");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is), 1024);
			// Only the first line is examined. A declaration without an encoding, or spread over
			// several lines, gives "UTF-8".
			String line = br.readLine();
			if (line != null) {
				int xmlTagIndex = line.indexOf("<?xml");
				if (xmlTagIndex != -1) {
					int encodingIndex = line.indexOf("encoding=");
					if (encodingIndex != -1) {
						Matcher m = p.matcher(line);
						if (m.find(encodingIndex)) {
							return m.group(1);
						}
					}
				}
			}
		} finally {
			if (br != null) {
				// Closing the reader also closes the given stream, so callers cannot read from it
				// afterwards.
				br.close();
			}
		}

		return "UTF-8";
	}

	static final String openTag(String tag) {
		return new StringBuilder("<").append(tag).append(">").toString();
	}

	static final String floatElement(String tag, float value) {
		return textElement(tag, Float.toString(value));
	}

	static final String textElement(String tag, String value) {
		// Null, empty or whitespace-only values give an empty string, so the element is left out
		// entirely.
		if (value != null) {
			value = value.trim();
			if (value.length() > 0) {
				return openTag(tag) + value + "</" + tag + ">\n";
			}
		}

		return "";
	}

	/**
	 * create an open tag with an attribute in a single line.
	 */
	static final String openTagWithAttr(String tag, String attrName, String attrVal) {
		return new StringBuilder("<").append(tag).append(" ").append(attrName).append("=\"").append(attrVal).append("\">\n").toString();
	}

	/**
	 * create a tag with attributes.
	 * 
	 * @param tag - the tag name.
	 * @param attrNames - the tag's attribute names.
	 * @param attrVals - the attribute values.
	 */
	static final String tagWithAttributes(String tag, String[] attrNames, String[] attrVals) {
		return buildTag(tag, attrNames, attrVals, false);
	}

	private final static String buildTag(String tag, String[] attrNames, String[] attrVals, boolean empty) {
		// Names and values are paired by index.
		if (attrNames.length != attrVals.length)
			throw new IllegalArgumentException("attribute names and values must have the same length.");

		StringBuilder sb = new StringBuilder();
		sb.append("<").append(tag);
		for (int i = 0; i < attrNames.length; i++) {
			// Attribute values are inserted as given, without escaping.
			sb.append(" ").append(attrNames[i]).append("=\"").append(attrVals[i]).append("\"");
		}

		// With empty set the result is a self-closing tag, e.g. <wpt lat="1" lon="2" />.
		if (empty)
			sb.append(" /");
		sb.append(">\n");

		return sb.toString();
	}

	/**
	 * Read the xml encoding of the document at the given URL.
	 * 
	 * @param url - the URL to read from.
	 */
	static String readEncoding(URL url) throws IOException {
		// Returns only the declared encoding, not the content. The opened stream is closed by
		// readEncoding.
		return readEncoding(url.openStream());
	}

	/**
	 * Create an open tag followed by a line feed.
	 */
	static final String openTagLine(String tag) {
		return new StringBuilder("<").append(tag).append(">\n").toString();
	}

	/**
	 * Create an empty tag with attributes in a single line.
	 */
	static final String emptyTagWithAttributes(String tag, String[] attrNames, String[] attrVals) {
		return buildTag(tag, attrNames, attrVals, true);
	}

	static final String closeTagLine(String tag) {
		return new StringBuilder("</").append(tag).append(">\n").toString();
	}

	static String escapeXml(String txt) {
		if (txt == null) {
			txt = "";

		} else {
			// '&' is replaced first so the ampersands added for "&lt;" and "&gt;" are not escaped
			// again. For example "a<b" becomes "a&lt;b", not "a&amp;lt;b".
			int idx = txt.indexOf('&');
			if (idx != -1)
				txt = txt.replace("&", "&amp;");
			idx = txt.indexOf('<');
			if (idx != -1)
				txt = txt.replace("<", "&lt;");
			idx = txt.indexOf('>');
			if (idx != -1)
				txt = txt.replace(">", "&gt;");
		}

		return txt;
	}
	
	public static boolean isBlank(String string) {
		return string == null || string.trim().length() == 0;
	}
}
