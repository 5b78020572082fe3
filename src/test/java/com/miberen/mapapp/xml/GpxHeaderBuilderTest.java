/*
 * Checks the opening gpx element made by GpxHeaderBuilder for GPX 1.0 and 1.1. Each header is
 * parsed with a namespace-aware DOM parser, then its namespace, version, creator and name element
 * are read back. The 1.1 header nests the name inside metadata, while the 1.0 header puts it
 * directly under gpx. A null creator falls back to a fixed default.
 */
package com.miberen.mapapp.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class GpxHeaderBuilderTest {

    /**
     * The builder returns only the opening part, so the closing gpx tag is appended to make a
     * well-formed document before parsing.
     */
    private static Element parse(String header) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI would return null instead of the GPX
        // namespace.
        f.setNamespaceAware(true);
        byte[] xml = (header + "</gpx>").getBytes(StandardCharsets.UTF_8);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /**
     * Returns the text of the first element with that tag anywhere under root. When there is none,
     * item(0) is null and the call throws a NullPointerException.
     */
    private static String text(Element root, String path) {
        return root.getElementsByTagName(path).item(0).getTextContent();
    }

    @Test
    public void buildsGpx10And11Headers() throws Exception {
        // The name contains an ampersand and angle brackets. It parses only if the builder escapes
        // it, and it must come back unescaped.
        Element gpx11 = parse(new GpxHeaderBuilder("Tester").buildGpx11("Tom & Jerry <1>"));
        assertEquals("http://www.topografix.com/GPX/1/1", gpx11.getNamespaceURI());
        assertEquals("1.1", gpx11.getAttribute("version"));
        assertEquals("Tester", gpx11.getAttribute("creator"));
        assertEquals("metadata", gpx11.getElementsByTagName("name").item(0).getParentNode().getNodeName());
        assertEquals("Tom & Jerry <1>", text(gpx11, "name"));

        Element gpx10 = parse(new GpxHeaderBuilder(null).buildGpx10("Trip"));
        assertEquals("http://www.topografix.com/GPX/1/0", gpx10.getNamespaceURI());
        assertEquals("1.0", gpx10.getAttribute("version"));
        assertEquals("MAPWORKS", gpx10.getAttribute("creator"));
        assertEquals("gpx", gpx10.getElementsByTagName("name").item(0).getParentNode().getNodeName());
        assertEquals("Trip", text(gpx10, "name"));
    }
}
