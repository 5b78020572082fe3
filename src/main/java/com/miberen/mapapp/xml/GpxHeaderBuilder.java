/*
 * Builds the opening text of a GPX document: the XML declaration, the gpx root start tag with
 * version, namespace, creator and schema attributes, and the document name. The writers in this
 * package write this string first, then their own elements, and then close the root themselves,
 * because neither method closes the gpx tag. The 1.0 form puts the name directly under gpx, while
 * the 1.1 form wraps the name and a link inside metadata.
 */
package com.miberen.mapapp.xml;

class GpxHeaderBuilder {

	private final String creator;
	
	/**
	 * Creates header with default creator name ('MAPWORKS'.)
	 */
	GpxHeaderBuilder() {
		this("MAPWORKS");
	}
	
	/**
	 * @param creator The name of the GPX creator. Default will be `MAPWORKS' if null.
	 */
	GpxHeaderBuilder(String creator) {
		// A null creator falls back to the same default the no-argument constructor passes, so the
		// creator attribute is never null.
		this.creator = creator == null ? "MAPWORKS" : creator;
	}

	String buildGpx10(String name) {
		String attrNames[] = new String[] { "version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation" };
		String attrValues[] = new String[] { "1.0", "http://www.topografix.com/GPX/1/0", creator, 
				"http://www.w3.org/2001/XMLSchema-instance",
				"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd" };
		
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n")
			.append(XmlUtils.tagWithAttributes("gpx", attrNames, attrValues))
			.append(XmlUtils.textElement("name", XmlUtils.escapeXml(name))).toString();
	}
	
	String buildGpx11(String name) {
		String attrNames[] = new String[] { "version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation" };
		String attrValues[] = new String[] { "1.1", "http://www.topografix.com/GPX/1/1", creator, 
				"http://www.w3.org/2001/XMLSchema-instance", 
				"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd" };
		
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n")
			.append(XmlUtils.tagWithAttributes("gpx", attrNames, attrValues))
			.append(XmlUtils.openTagLine("metadata"))
			.append(XmlUtils.textElement("name", XmlUtils.escapeXml(name)))
			.append(XmlUtils.openTagWithAttr("link", "href", "http://www.mapworks.example"))
			.append(XmlUtils.textElement("text", "MAPWORKS"))
			.append(XmlUtils.closeTagLine("link"))
			.append(XmlUtils.closeTagLine("metadata")).toString();
	}
}
