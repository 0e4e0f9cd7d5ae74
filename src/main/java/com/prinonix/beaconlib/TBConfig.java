/*
 * Reads the app's raw resource named tbconfig as XML and keeps the text of each direct child of
 * the root element under its tag name, so <apiKey>k</apiKey> makes get("apiKey") return "k". A
 * parse or read error is logged and leaves the map empty, and the stream is closed either way.
 */
package com.prinonix.beaconlib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class TBConfig implements Serializable {
	private Map<String, String> map = new HashMap<String, String>();
	
	public TBConfig(Context context) {
		int resId = context.getResources().getIdentifier("tbconfig", "raw", context.getPackageName());
		InputStream source = context.getResources().openRawResource(resId);
		try {
			final Document doc;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    dbf.setNamespaceAware(false);
		    dbf.setValidating(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(source);
			final Element root = doc.getDocumentElement();
			final NodeList nodes = root.getChildNodes();
			for (int i=0; i < nodes.getLength(); ++i) {
				final Node n = nodes.item(i);
				if (n instanceof Element) {
					final Element e = (Element) n;
					String key = e.getTagName();
					// getTextContent keeps nested text and whitespace unchanged, and a repeated
					// tag keeps its last value.
					String value = e.getTextContent();
					map.put(key, value);
				}
			}
		}
		catch (SAXException | IOException | ParserConfigurationException e) {
			Log.e("TBBeacon.Config", "tbconfig could not be read", e);
		}
		finally {
			try { source.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Returns null for any key the file did not define.
	 */
	public String get(String key) { return map.get(key); }
}
