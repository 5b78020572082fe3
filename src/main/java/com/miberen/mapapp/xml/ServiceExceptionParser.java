/*
 * Reads an XML service exception report from a local file and returns the code attribute and text
 * of its ServiceException element. parseFile turns the file into a URI string for parseUrl.
 * parseUrl decodes the stream with the charset from XmlUtils.readEncoding and feeds it to a
 * namespace-aware SAX parser driving ServiceExceptionHandler. The handler fills one
 * ServiceExceptionInfo as events arrive, and that object is returned. I/O and SAX errors propagate
 * to the caller; only a parser configuration failure is logged, and then null is returned.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServiceExceptionParser {

	public static class ServiceExceptionInfo {
		public String code, message;
	}

	private static class ServiceExceptionHandler extends DefaultHandler {

		ServiceExceptionInfo result = new ServiceExceptionInfo();
		private boolean inReport, inException;

		private String currentElement;
		private StringBuilder messageBuilder;

		private boolean isServiceElement(String el) {
			return "ServiceException".equals(el);
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every external entity, such as a referenced DTD, resolves to empty content, so the
			// parser never reads anything beyond the given stream.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text is buffered only while the most recently started element is ServiceException;
			// startElement creates the builder at that moment, so it is never null here.
			if (isServiceElement(currentElement)) {
				messageBuilder.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("ServiceExceptionReport".equals(localName)) {
				inReport = false;
			} else if ("ServiceException".equals(localName)) {
				inException = false;
				// The message is stored at the end tag and the code at the start tag, so with
				// several ServiceException elements the last one's code and message win.
				result.message = messageBuilder.toString();
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			currentElement = localName;
			if ("ServiceExceptionReport".equals(localName)) {
				inReport = true;
			} else if ("ServiceException".equals(localName)) {
				inException = true;
				result.code = attributes.getValue("code");
			}

			if (isServiceElement(currentElement)) {
				messageBuilder = new StringBuilder();
			}
		}
	}

	private ServiceExceptionInfo parseUrl(String url) throws IOException, SAXException {
		ServiceExceptionInfo result = null;
		try {
			// create sax parser factory
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness is required because the handler matches on localName, which SAX
			// fills only when namespace processing is on.
			spf.setNamespaceAware(true);

			// create a SAXParser
			final SAXParser sp = spf.newSAXParser();

			ServiceExceptionHandler contentHandler = new ServiceExceptionHandler();
			String charSet = XmlUtils.readEncoding(new URL(url));
			InputStream inStream = new URL(url).openStream();
			InputStreamReader isr = new InputStreamReader(inStream, charSet);
			sp.parse(new InputSource(isr), contentHandler);
			result = contentHandler.result;
		} catch (ParserConfigurationException e) {
			AppLog.logException(e);
		}
		// Stays null only when the parser could not be configured.
		return result;
	}

	public ServiceExceptionInfo parseFile(File file) throws IOException, SAXException {
		return parseUrl(file.toURI().toString());
	}
}
