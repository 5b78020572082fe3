/*
 * Downloads a WMS GetCapabilities document over HTTP and builds a WmsCapabilitiesDocument from it,
 * event by event, with a SAX handler. getCapabilities delegates to parseCapabilities, which
 * decodes the response with the charset reported by XmlUtils.readEncoding. CapabilitiesHandler
 * tracks where it is with boolean flags and a layer depth counter. It buffers element text only
 * while collectingText is set, and on each end tag stores the trimmed text into the service
 * section, the capability section or the current layer, chosen by those flags. Error documents are
 * handled by the same pass: ServiceException or WMTException text lands in errorMessage.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for WMS GetCapabilities Document.
 */
public class WmsCapabilitiesParser {

	/**
	 * Returns null only if the SAX parser cannot be configured; IOException, SAXException and
	 * runtime errors thrown by the handler propagate.
	 */
	private WmsCapabilitiesDocument parseCapabilities(String url) throws IOException, SAXException {
		WmsCapabilitiesDocument result = null;
		try {
			// create sax parser factory
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);

			// create a SAXParser
			final SAXParser sp = spf.newSAXParser();

			CapabilitiesHandler contentHandler = new CapabilitiesHandler();
			String charSet = XmlUtils.readEncoding(new URL(url));
			// The cast means the URL must open an HttpURLConnection; any other scheme fails with
			// ClassCastException before parsing starts.
			InputStream inStream = ((HttpURLConnection)new URL(url).openConnection()).getInputStream();
			InputStreamReader isr = new InputStreamReader(inStream, charSet);
			sp.parse(new InputSource(isr), contentHandler);
			result = contentHandler.capabilities;
		} catch (ParserConfigurationException e) {
			AppLog.logException(e);
		}
		return result;
	}

	public WmsCapabilitiesDocument getCapabilities(String url) throws IOException, SAXException {
		return parseCapabilities(url);
	}

	private static class CapabilitiesHandler extends DefaultHandler {

		private static final ArrayList<String> KNOWN_ELEMENTS = new ArrayList<String>();
		static {
			KNOWN_ELEMENTS.add("westBoundLongitude");
			KNOWN_ELEMENTS.add("eastBoundLongitude");
			KNOWN_ELEMENTS.add("northBoundLatitude");
			KNOWN_ELEMENTS.add("southBoundLatitude");
			KNOWN_ELEMENTS.add("ServiceException");
			KNOWN_ELEMENTS.add("WMTException");
		}

		/**
		 * Replaced by a fresh builder at every start tag that turns collectingText on, so it holds
		 * only the text of the latest such element.
		 */
		private StringBuilder sb;
		private WmsCapabilitiesDocument capabilities;
		/**
		 * Of these flags, inService, inGetMap, inGet, inPost, inStyle and inBoundingBox decide
		 * where a value is stored; the handler sets each at its element's start and clears it at
		 * the end.
		 */
		private boolean inService, inName, inTitle, inAbstract, inKeywordList, inKeyword, inOnlineResource, inContactEmail,
				inFees, inAccessConstraints, inCapability, inRequest, inGetMap, inGet, inPost, inFormat, inSrs, inStyle,
				inWmtException, inServiceException, inBoundingBox, collectingText;
		/**
		 * Counts open Layer elements; while it is zero, layer-targeted values are skipped because
		 * currentLayer may still be null.
		 */
		private int layerDepth = 0;
		private WmsCapabilitiesDocument.WmsCapability.WmsLayer rootLayer, currentLayer;
		/**
		 * Hold the four EX_GeographicBoundingBox bounds until its end tag combines them into a
		 * BBox.
		 */
		private double north, south, east, west;

		private String getText() {
			// Trimmed so indentation whitespace around element text is dropped; null if no
			// text-collecting element has started yet.
			return sb != null ? sb.toString().trim() : null;
		}

		public CapabilitiesHandler() {
			capabilities = new WmsCapabilitiesDocument();
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		public void characters(char[] ch, int start, int length) {
			if (collectingText) {
				sb.append(ch, start, length);
			}
		}

		/**
		 * Dispatches on localName; the in* flags decide whether the buffered text belongs to the
		 * service, the GetMap section or the current layer.
		 */
		public void endElement(String uri, String localName, String qName) {
			if ("Service".equals(localName)) {
				inService = false;
			} else if ("Name".equals(localName)) {
				// Names inside a Style are ignored, so a style name never overwrites the layer's
				// own name.
				if (inService)
					capabilities.service.name = getText();
				else if (layerDepth > 0 && !inStyle)
					currentLayer.layerName = getText();
				inName = false;
			} else if ("Title".equals(localName)) {
				if (inService)
					capabilities.service.title = getText();
				else if (layerDepth > 0 && !inStyle)
					currentLayer.title = getText();
				inTitle = false;
			} else if ("Abstract".equals(localName)) {
				if (inService)
					capabilities.service.serviceAbstract = getText();
				else if (layerDepth > 0)
					currentLayer.layerAbstract = getText();
				inAbstract = false;
			} else if ("KeywordList".equals(localName)) {
				inKeywordList = false;
			} else if ("Keyword".equals(localName)) {
				if (inService)
					capabilities.service.keywords.add(getText());
				else if (layerDepth > 0)
					currentLayer.styles.add(getText());
				inKeyword = false;
			} else if ("OnlineResource".equals(localName)) {
				inOnlineResource = false;
			} else if ("ContactElectronicMailAddress".equals(localName)) {
				if (inService)
					capabilities.service.contactMail = getText();
				inContactEmail = false;
			} else if ("Fees".equals(localName)) {
				if (inService)
					capabilities.service.fees = getText();
				inFees = false;
			} else if ("AccessConstraints".equals(localName)) {
				if (inService)
					capabilities.service.accessConstraints = getText();
				inAccessConstraints = false;
			} else if ("Capability".equals(localName)) {
				inCapability = false;
			} else if ("Request".equals(localName)) {
				inRequest = false;
			} else if ("GetMap".equals(localName)) {
				inGetMap = false;
			} else if ("Format".equals(localName)) {
				if (inGetMap)
					capabilities.capability.mapFormats.add(getText());
				inFormat = false;
			} else if ("Get".equals(localName)) {
				inGet = false;
			} else if ("Post".equals(localName)) {
				inPost = false;
			} else if ("Layer".equals(localName)) {
				// currentLayer is left as is here; only the depth drops.
				layerDepth--;
			} else if ("Style".equals(localName)) {
				inStyle = false;
			} else if ("SRS".equals(localName) || "CRS".equals(localName)) {
				if (layerDepth > 0)
					currentLayer.crsList.add(getText());
				inSrs = false;
			} else if ("EX_GeographicBoundingBox".equals(localName)) {
				// Argument order is north, east, south, west, matching the LatLonBoundingBox case
				// in startElement.
				currentLayer.bbox = new BBox(north, east, south, west);
				inBoundingBox = false;
			} else if ("westBoundLongitude".equals(localName)) {
				if (inBoundingBox) {
					// A non-numeric bound throws NumberFormatException, which nothing here
					// catches, so it ends the whole parse.
					west = Double.parseDouble(getText());
				}
			} else if ("eastBoundLongitude".equals(localName)) {
				if (inBoundingBox) {
					east = Double.parseDouble(getText());
				}
			} else if ("northBoundLatitude".equals(localName)) {
				if (inBoundingBox) {
					north = Double.parseDouble(getText());
				}
			} else if ("southBoundLatitude".equals(localName)) {
				if (inBoundingBox) {
					south = Double.parseDouble(getText());
				}
			} else if ("WMTException".equals(localName)) {
				// WMTException and ServiceException text both go to errorMessage, so a later one
				// overwrites an earlier one.
				capabilities.errorMessage = getText();
				inWmtException = false;
			} else if ("ServiceException".equals(localName)) {
				capabilities.errorMessage = getText();
				inServiceException = false;
			} else if ("MinScaleDenominator".equals(localName)) {
				currentLayer.putParsedDouble("MinScaleDenominator", getText());
			} else if ("MaxScaleDenominator".equals(localName)) {
				currentLayer.putParsedDouble("MaxScaleDenominator", getText());
			}

			// Cleared after every end tag so text between a closing tag and the next start tag is
			// not appended.
			collectingText = false;
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			if ("WMT_MS_Capabilities".equals(localName)) {
				capabilities.version = attributes.getValue("version");
			} else if ("Service".equals(localName)) {
				// The service object exists only from here on; endElement writes into it only
				// while inService is set.
				capabilities.service = new WmsCapabilitiesDocument.WmsService();
				inService = true;
			} else if ("Name".equals(localName)) {
				inName = collectingText = true;
			} else if ("Title".equals(localName)) {
				inTitle = collectingText = true;
			} else if ("Abstract".equals(localName)) {
				inAbstract = collectingText = true;
			} else if ("KeywordList".equals(localName)) {
				// The lists are created at KeywordList so the Keyword end tags inside it have
				// somewhere to add their text.
				if (inService)
					capabilities.service.keywords = new ArrayList<String>();
				if (layerDepth > 0)
					currentLayer.styles = new ArrayList<String>();
				inKeywordList = true;
			} else if ("Keyword".equals(localName)) {
				inKeyword = collectingText = true;
			} else if ("OnlineResource".equals(localName)) {
				// Looks the link up by the XLink namespace first and falls back to the qualified
				// name "xlink:href" when the attribute is not reported with a namespace URI.
				String href = attributes.getValue("http://www.w3.org/1999/xlink", "href");
				if (href == null)
					href = attributes.getValue("xlink:href");
				if (inService) {
					capabilities.service.onlineResource = href;
				} else if (inGetMap) {
					// Within GetMap, the enclosing Get or Post element decides which request URL
					// the link is stored as.
					if (inGet)
						capabilities.capability.getMapGetHref = href;
					else if (inPost)
						capabilities.capability.getMapPostHref = href;
				}
				inOnlineResource = true;
			} else if ("ContactElectronicMailAddress".equals(localName)) {
				inContactEmail = collectingText = true;
			} else if ("Fees".equals(localName)) {
				inFees = collectingText = true;
			} else if ("AccessConstraints".equals(localName)) {
				inAccessConstraints = collectingText = true;
			} else if ("Capability".equals(localName)) {
				capabilities.capability = new WmsCapabilitiesDocument.WmsCapability();
				inCapability = true;
			} else if ("Request".equals(localName)) {
				inRequest = true;
			} else if ("GetMap".equals(localName)) {
				// Format text is added only while inGetMap, so formats listed under other requests
				// are buffered but dropped.
				capabilities.capability.mapFormats = new ArrayList<String>();
				inGetMap = true;
			} else if ("Get".equals(localName)) {
				inGet = true;
			} else if ("Post".equals(localName)) {
				inPost = true;
			} else if ("Format".equals(localName)) {
				inFormat = collectingText = true;
			} else if ("Layer".equals(localName)) {
				// The first Layer becomes the root; every deeper Layer is added as a direct child
				// of the root, whatever its depth. For example, Layer > Layer A > Layer B yields a
				// root whose children are [A, B], both with root as parentLayer.
				if (layerDepth == 0) {
					capabilities.capability.rootLayer = rootLayer = currentLayer = new WmsCapabilitiesDocument.WmsCapability.WmsLayer();
				} else {
					// nested layers are all collected as children of the root layer
					if (capabilities.capability.rootLayer.childLayers == null)
						capabilities.capability.rootLayer.childLayers = new ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer>();
					currentLayer = new WmsCapabilitiesDocument.WmsCapability.WmsLayer();
					currentLayer.parentLayer = rootLayer;
					capabilities.capability.rootLayer.childLayers.add(currentLayer);
				}
				// Incremented after the layer is created, so the depth-zero test above identifies
				// only the outermost Layer.
				layerDepth++;
			} else if ("Style".equals(localName)) {
				inStyle = true;
			} else if ("SRS".equals(localName) || "CRS".equals(localName)) {
				if (layerDepth > 0) {
					// Created once per layer, so repeated SRS or CRS elements accumulate in one
					// list.
					if (currentLayer.crsList == null)
						currentLayer.crsList = new ArrayList<String>();
				}
				inSrs = collectingText = true;
			} else if ("LatLonBoundingBox".equals(localName)) {
				if (layerDepth > 0) {
					String minx = attributes.getValue("minx");
					String maxx = attributes.getValue("maxx");
					String miny = attributes.getValue("miny");
					String maxy = attributes.getValue("maxy");
					// Attributes map to north=maxy, east=maxx, south=miny, west=minx; minx=-10
					// miny=40 maxx=5 maxy=55 gives BBox(55, 5, 40, -10).
					currentLayer.bbox = new BBox(Double.parseDouble(maxy), Double.parseDouble(maxx), Double.parseDouble(miny), Double.parseDouble(minx));
				}
			} else if ("EX_GeographicBoundingBox".equals(localName)) {
				// The bounds arrive in child elements, so only the flag is set here and the BBox
				// is built at the end tag.
				inBoundingBox = true;
			} else if ("ScaleHint".equals(localName)) {
				if (layerDepth > 0) {
					String minText = attributes.getValue("min");
					String maxText = attributes.getValue("max");
					// Both attributes are required. If min parses but max does not, ScaleHintMin
					// is already stored while ScaleHintMax and the ScaleHint flag are not.
					if (minText != null && maxText != null) {
						try {
							currentLayer.putDouble("ScaleHintMin", Double.parseDouble(minText.trim()));
							currentLayer.putDouble("ScaleHintMax", Double.parseDouble(maxText.trim()));
							currentLayer.putBoolean("ScaleHint", true);
						} catch (NumberFormatException e) {
							AppLog.logException(e);
						}
					}
				}
				inWmtException = true;
			} else if ("WMTException".equals(localName)) {
				inWmtException = collectingText = true;
			} else if ("ServiceException".equals(localName)) {
				inServiceException = collectingText = true;
			} else if ("northBoundLatitude".equals(localName) || "eastBoundLongitude".equals(localName)
					|| "southBoundLatitude".equals(localName) || "westBoundLongitude".equals(localName)
					|| "MinScaleDenominator".equals(localName) || "MaxScaleDenominator".equals(localName)) {
				// These children carry numbers as text, so their content is buffered for parsing
				// at the end tag.
				collectingText = true;
			}

			// Starting a new builder discards text from any earlier element, so each getText call
			// sees only its own element's text.
			if (collectingText) {
				sb = new StringBuilder();
			}

		}
	}

}
