/*
 * Downloads a capabilities document to a file and parses it with SAX into a Capabilities object
 * holding layers, tile matrix sets with their matrices, the request encodings listed by the
 * GetTile operation and one URL per encoding. The handler tracks its position with boolean flags
 * that start tags set and end tags clear, instead of a stack. Text is gathered only between a
 * start tag that turns collectingText on and the next end tag, which turns it off and reads
 * textBuffer. parseCapabilities configures the parser, downloads, parses and then reads the
 * handler's result.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.HttpUtils;
import com.miberen.mapapp.util.ScaleUtils;
import com.miberen.mapapp.xml.Capabilities.Layer;
import com.miberen.mapapp.xml.Capabilities.LegendUrl;
import com.miberen.mapapp.xml.Capabilities.RequestEncoding;
import com.miberen.mapapp.xml.Capabilities.ResourceUrl;
import com.miberen.mapapp.xml.Capabilities.Style;
import com.miberen.mapapp.xml.Capabilities.TileMatrix;
import com.miberen.mapapp.xml.Capabilities.TileMatrixSet;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CapabilitiesParser {

    private static class CapabilitiesHandler extends DefaultHandler {

        /**
         * Filled as elements close; parseCapabilities reads it only after parsing has finished.
         */
        private Capabilities capabilities = new Capabilities();
        /**
         * Each of these is created by a start tag, filled by the end tags of its children and
         * added to a list by its own end tag.
         */
        private Layer currentLayer;
        private TileMatrixSet currentSet;
        private TileMatrix currentMatrix;

        private boolean inLayer;
        private boolean inStyle;
        private boolean inBoundingBox;
        /**
         * Tells a TileMatrixSet reference inside a layer's link apart from a top-level
         * TileMatrixSet definition, since both use the same element name.
         */
        private boolean inTileMatrixSetLink;
        private boolean inTileMatrixSet;
        private boolean inTileMatrix;

        private boolean inOperations;
        private boolean inOperation;
        /**
         * Set only when an ows:Operation has name="GetTile"; cleared by the end of any
         * ows:Operation.
         */
        private boolean inGetTileOperation;
        private boolean inAllowedValues;

        private boolean collectingText;
        /**
         * Replaced with an empty builder by each collecting start tag. It is not cleared on end
         * tags, so an end tag reads the text gathered since the most recent collecting start tag.
         */
        private StringBuilder textBuffer;

        /**
         * The encoding from the last recognised GetTile value, and the href of the latest ows:Get,
         * which is null outside a GetTile operation.
         */
        private RequestEncoding currentEncoding;
        private String currentGetUrl;

        @Override
        public void characters(char[] ch, int start, int length) {
            if (collectingText) {
                // SAX may deliver one text node in several calls, so the pieces are appended
                // rather than assigned.
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {

            if ("Layer".equals(name)) {
                capabilities.layers.add(currentLayer);
                inLayer = false;
            } else if ("Style".equals(name)) {
                inStyle = false;
            } else if ("ows:Title".equals(name)) {
                // A title inside a Style is ignored so it does not overwrite the layer title.
                if (inLayer && !inStyle) {
                    currentLayer.title = textBuffer.toString();
                }
            } else if ("ows:WGS84BoundingBox".equals(name)) {
                inBoundingBox = false;
            } else if ("ows:LowerCorner".equals(name)) {
                if (inLayer && inBoundingBox) {
                    String s = textBuffer.toString();
                    // The text is split on single spaces as "lon lat"; for "-180.0 -85.0" this
                    // gives lon -180 and lat -85.
                    String[] vals = s.split(" ");
                    double lon = Double.parseDouble(vals[0]);
                    double lat = Double.parseDouble(vals[1]);
                    currentLayer.boundingBox.setWestSouth(lon, lat);
                }
            } else if ("ows:UpperCorner".equals(name)) {
                if (inLayer && inBoundingBox) {
                    String s = textBuffer.toString();
                    String[] vals = s.split(" ");
                    double lon = Double.parseDouble(vals[0]);
                    double lat = Double.parseDouble(vals[1]);
                    currentLayer.boundingBox.setNorthEast(lon, lat);
                }
            } else if ("TileMatrixSetLink".equals(name)) {
                inTileMatrixSetLink = false;
            } else if ("TileMatrixSet".equals(name)) {
                if (inTileMatrixSet && !inTileMatrixSetLink) {
                    // getZoomBounds returns the lowest zoom at index 0 and the highest at index 1.
                    int[] retVals = ScaleUtils.getZoomBounds(currentSet);
                    currentSet.minZoom = retVals[0];
                    currentSet.maxZoom = retVals[1];
                    capabilities.tileMatrixSets.add(currentSet);
                }
                // Inside a link the collected text is the id of a referenced set, not a
                // definition.
                if (inLayer && inTileMatrixSetLink) {
                    currentLayer.tileMatrixSetIds.add(textBuffer.toString());
                }
                inTileMatrixSet = false;
            } else if ("TileMatrix".equals(name)) {
                if (currentSet != null) {
                    currentSet.tileMatrices.add(currentMatrix);
                }
                inTileMatrix = false;
            } else if ("ows:Identifier".equals(name)) {
                // The branches are checked independently: matrix id inside a matrix, set id
                // directly in a set, and layer id or style name inside a layer.
                if (inTileMatrix && inTileMatrixSet) {
                    currentMatrix.identifier = textBuffer.toString();
                }
                if (inTileMatrixSet && !inTileMatrix) {
                    currentSet.identifier = textBuffer.toString();
                }
                if (inLayer) {
                    if (!inStyle) {
                        currentLayer.identifier = textBuffer.toString();
                    } else {
                        currentLayer.style.name = textBuffer.toString();
                    }
                }
            } else if ("ows:SupportedCRS".equals(name)) {
                if (inTileMatrixSet) {
                    currentSet.supportedCrs = textBuffer.toString();
                }
            } else if ("ScaleDenominator".equals(name)) {
                double scale = Double.parseDouble(textBuffer.toString());
                // The scale is converted to a zoom level at once, and both are stored on the
                // matrix.
                int zoom = ScaleUtils.scaleToZoom(scale);
                currentMatrix.zoomLevel = zoom;
                currentMatrix.scaleDenominator = scale;
            } else if ("TopLeftCorner".equals(name)) {
                String s = textBuffer.toString();
                String[] vals = s.split(" ");
                // With fewer than two parts topLeftCorner stays null.
                if (vals != null && vals.length >= 2) {
                    currentMatrix.topLeftCorner = new double[2];
                    currentMatrix.topLeftCorner[0] = Double.parseDouble(vals[0]);
                    currentMatrix.topLeftCorner[1] = Double.parseDouble(vals[1]);
                }
            } else if ("TileWidth".equals(name)) {
                // Non-integer text throws NumberFormatException, which this handler does not
                // catch.
                currentMatrix.tileWidth = Integer.parseInt(textBuffer.toString());
            } else if ("TileHeight".equals(name)) {
                currentMatrix.tileHeight = Integer.parseInt(textBuffer.toString());
            } else if ("MatrixWidth".equals(name)) {
                currentMatrix.matrixWidth = Integer.parseInt(textBuffer.toString());
            } else if ("MatrixHeight".equals(name)) {
                currentMatrix.matrixHeight = Integer.parseInt(textBuffer.toString());
            } else if ("ows:OperationsMetadata".equals(name)) {
                inOperations = false;
            } else if ("ows:Operation".equals(name)) {
                inOperation = false;
                inGetTileOperation = false;
            } else if ("ows:AllowedValues".equals(name)) {
                inAllowedValues = false;
            } else if ("ows:Value".equals(name)) {
                if (inGetTileOperation) {
                    int res = -1;
                    // Lowercasing makes "RESTful", "REST" and "KVP" match. Other values leave res
                    // at -1 and are skipped.
                    String val = textBuffer.toString().toLowerCase();
                    switch (val) {
                        case "kvp":
                            res = 0;
                            break;
                        case "restful":
                            res = 2;
                            break;
                        case "rest":
                            res = 1;
                            break;
                    }
                    switch (res) {
                        case 0:
                            currentEncoding = RequestEncoding.KVP;
                            // Each match is appended, so duplicates are possible: the values
                            // "RESTful" and "REST" add REST twice. For "RESTful" followed by "KVP"
                            // the list is [REST, KVP] and currentEncoding ends as KVP.
                            capabilities.requestEncodings.add(currentEncoding);
                            break;
                        case 1:
                        case 2:
                            currentEncoding = RequestEncoding.REST;
                            capabilities.requestEncodings.add(currentEncoding);
                            break;
                    }
                } else if (currentEncoding != null && currentGetUrl != null) {
                    // outside of a GetTile operation a value end is handled like the end of ows:Get
                    capabilities.operationUrls.put(currentEncoding, currentGetUrl);
                }
            } else if ("ows:Get".equals(name)) {
                // A later ows:Get for the same encoding replaces the stored URL.
                if (currentEncoding != null && currentGetUrl != null) {
                    capabilities.operationUrls.put(currentEncoding, currentGetUrl);
                }
            }

            // Cleared on every end tag, so text after a nested child closes is not appended to the
            // parent's buffer.
            collectingText = false;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            AppLog.logInfo("startElement: localName: " + localName + ", qName: " + name);
            if ("Layer".equals(name)) {
                currentLayer = new Capabilities.Layer();
                inLayer = true;
            } else if ("Style".equals(name)) {
                if (inLayer && currentLayer != null) {
                    currentLayer.style = new Style();
                }
                inStyle = true;
            } else if ("LegendURL".equals(name)) {
                if (inLayer && inStyle) {
                    currentLayer.style.legendUrl = new LegendUrl();
                    currentLayer.style.legendUrl.format = attributes.getValue("format");
                    currentLayer.style.legendUrl.href = attributes.getValue("xlink:href");
                }
            } else if ("ows:WGS84BoundingBox".equals(name)) {
                // A new box replaces any earlier box on the current layer.
                currentLayer.boundingBox = new BBox();
                inBoundingBox = true;
            } else if ("TileMatrixSetLink".equals(name)) {
                inTileMatrixSetLink = true;
            } else if ("TileMatrixSet".equals(name)) {
                // Inside a link only the referenced id is collected, and no new set is created.
                if (!inTileMatrixSetLink) {
                    currentSet = new TileMatrixSet();
                } else {
                    collectingText = true;
                }
                inTileMatrixSet = true;
            } else if ("TileMatrix".equals(name)) {
                if (inTileMatrixSet) {
                    currentMatrix = new TileMatrix();
                }
                inTileMatrix = true;
            } else if ("ResourceURL".equals(name)) {
                ResourceUrl url = new ResourceUrl();
                url.format = attributes.getValue("format");
                url.resourceType = attributes.getValue("resourceType");
                url.template = attributes.getValue("template");
                // Each layer keeps only its last ResourceURL.
                currentLayer.resourceUrl = url;
            } else if ("ows:OperationsMetadata".equals(name)) {
                inOperations = true;
            } else if ("ows:Operation".equals(name)) {
                if (attributes != null) {
                    String prop = attributes.getValue("name");
                    if (prop != null) {
                        if ("GetTile".equals(prop)) {
                            inGetTileOperation = true;
                        }
                    }

                }
                inOperation = true;
            } else if ("ows:AllowedValues".equals(name)) {
                inAllowedValues = true;
            } else if ("ows:Value".equals(name)) {
                collectingText = true;
            } else if ("ows:Get".equals(name)) {
                // Only a GetTile operation's URL is kept, until the next ows:Get; its end tag stores
                // it under the current encoding.
                currentGetUrl = inGetTileOperation && attributes != null ? attributes.getValue("xlink:href") : null;
            } else if ("ows:Title".equals(name)) {
                collectingText = true;
            } else if ("ows:LowerCorner".equals(name) || "ows:UpperCorner".equals(name)) {
                collectingText = true;
            } else if ("ows:Identifier".equals(name) || "ows:SupportedCRS".equals(name) || "ScaleDenominator"
                    .equals(name) ||
                    "TopLeftCorner".equals(name) || "TileWidth".equals(name) || "TileHeight".equals(name) || "MatrixWidth"
                    .equals(name)
                    || "MatrixHeight".equals(name)) {
                collectingText = true;
            }

            // Each collecting element starts with an empty buffer so it does not inherit text from
            // an earlier element.
            if (collectingText) {
                textBuffer = new StringBuilder();
            }
        }
    }

    private File downloadCapabilities(String url, File baseDir) throws IOException {
        if (!baseDir.exists()) {
            // mkdir creates only the last directory level and its result is not checked.
            baseDir.mkdir();
        }

        // The file name is fixed, so every call targets the same file in baseDir.
        File tmp = new File(baseDir, "capabilities.xml");
        try {
            HttpUtils.downloadToFile(url, tmp);
        } catch (IOException e) {
            AppLog.logException(e);
            // A failed download is logged and its error passed on to the caller.
            throw e;
        }
        return tmp;
    }

    /**
     * Returns null only on ParserConfigurationException. IOException from the download and
     * SAXException from configuration or parsing reach the caller.
     */
    public Capabilities parseCapabilities(String url, File baseDir) throws IOException, SAXException {

        Capabilities cap = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the downloaded document must not pull in external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            CapabilitiesHandler handler = new CapabilitiesHandler();
            // The download runs after the parser is configured, so a configuration failure returns
            // before any download.
            File capFile = downloadCapabilities(url, baseDir);
            // FileReader decodes with the platform default charset.
            FileReader fileReader = new FileReader(capFile);
            sp.parse(new InputSource(fileReader), handler);
            cap = handler.capabilities;
        } catch (ParserConfigurationException e) {
            AppLog.logException(e);
        }

        return cap;
    }
}
