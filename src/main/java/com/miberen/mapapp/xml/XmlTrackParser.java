package com.miberen.mapapp.xml;

import android.content.Context;
import android.net.Uri;

import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for XML import parsers, e.g. GPX.
 *
 */
public abstract class XmlTrackParser {

	/**
	 * parse from an Uri.
	 * 
	 * @param ctx the {@link Context}.
	 * @param listener the {@link GpxDataListener}.
	 * @param uri the source of data.
	 * @param elemListener the optional {@link ElementListener} (can be <code>null</code>)
	 */
	public void parseUri(Context ctx, GpxDataListener listener, Uri uri, ElementListener elemListener) throws IOException, SAXException {
		// The stream opened here is closed by parseStream.
		parseStream(listener, ctx.getContentResolver().openInputStream(uri), elemListener);
	}
	
	/**
	 * parse from an {@link InputStream}.
	 */
	void parseStream(GpxDataListener listener, InputStream is, ElementListener elemListener) throws IOException, SAXException {
		try {
			// Get a SAXParser instance
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the handlers match on localName (GPX, TCX) or on the prefixed qName (KML)
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			SAXParser parser = factory.newSAXParser();
			try {
				// external entities of imported files are not resolved
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				AppLog.logException(e);
			}
			// parse
			parser.parse(is, createHandler(listener, elemListener));
		} catch (ParserConfigurationException e) {
			AppLog.logException(e);
		} finally {
			// The stream is closed on every path, including parse errors.
			if (is != null)
				is.close();
		}
	}

	/**
	 * @param listener - the {@link GpxDataListener} interface.
	 */
	abstract DefaultHandler createHandler(GpxDataListener listener, ElementListener elemListener);
}
