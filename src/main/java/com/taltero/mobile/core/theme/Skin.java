/*
 * Holds a skin's foreground color and background settings, and stores them as skin.xml in a
 * subdirectory of the directory given to the constructor. save writes a skin element in the skins
 * namespace, with a foreground attribute and a nested background element. load reads that file
 * back with a pull parser and updates only the fields whose elements it finds. Both methods find
 * the subdirectory through SkinStorage.resolveChild, and they log I/O and parse errors and report
 * them by returning false.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;
import android.util.Xml;

import com.taltero.mobile.core.common.LogHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Skin {
	static final String CUSTOM_THEME2 = "CustomTheme";
    static final String ATOK_SKINS_NAMESPACE = "http://www.welralin.com/atokmobile/skins";
    static final String FOREGROUND_ATTR = "foreground";
    int foregroundColor;
    BackgroundSettings background;
    private final File skinDir;

    public Skin(File dp, int color) {
    	foregroundColor = color;
    	skinDir = dp;
    	background = new BackgroundSettings();
    }

	public int getRed() {
		return Color.red(foregroundColor);
	}
	
	/**
	 * Returns false for a null or empty name, a missing skin directory or skin.xml, or a read or
	 * parse error. Fields updated before an error keep their new values.
	 */
	public boolean load(String name) {
		if(name != null && name.length() > 0) {
			File file = SkinStorage.resolveChild(skinDir, name);
			if(!file.exists()) {
				return false;
			}
			File skinFile = new File(file, "skin.xml");
			if(!skinFile.exists()) {
				return false;
			}
			XmlPullParser parser = Xml.newPullParser();
			Reader reader = null;
			try {
				reader = new FileReader(skinFile);
				parser.setInput(reader);
				parser.getEventType();
				while(true) {
					int next = parser.next();
					if(next == XmlPullParser.END_DOCUMENT) {
						break;
					}
					// Handles only start tags in the skins namespace; unnamespaced elements, text
					// and end tags are passed over.
					if(next != XmlPullParser.START_TAG || !Skin.ATOK_SKINS_NAMESPACE.equals(parser.getNamespace())) {
						continue;
					}
					String tagName = parser.getName();
					if("skin".equalsIgnoreCase(tagName)) {
						String foreground = parser.getAttributeValue("", "foreground");
						try {
							foregroundColor = Color.parseColor(foreground);
						}
						catch(IllegalArgumentException illegal2) {
							// an invalid color keeps the current foreground
						}
						continue;
					}
					// A later background element replaces the settings read from an earlier one.
					if("background".equalsIgnoreCase(tagName)) {
						background = BackgroundSettings.parse(parser);
					}
				}
			}
			catch(XmlPullParserException xmlPull) {
				LogHelper.logDebugTagged("CustomTheme", xmlPull.getLocalizedMessage());
				return false;
			}
			catch(IOException ioex) {
				LogHelper.logDebugTagged("CustomTheme", ioex.getLocalizedMessage());
				return false;
			}
			finally {
				if(reader != null) {
					try {
						reader.close();
					}
					catch(IOException ioex2) {
						LogHelper.logDebugTagged("CustomTheme", ioex2.getLocalizedMessage());
					}
				}
			}
			// Reaching the end of the document counts as success even with no skin element, which
			// leaves the constructor's values in place.
			return true;
		}
		return false;
	}

	/**
	 * Creates the skin directory if it is absent and overwrites any existing skin.xml. A failed
	 * mkdirs, a write error or a close error makes it return false.
	 */
	public boolean save(String name) {
		if(name!=null && name.length()>0) {
			File skinDir = SkinStorage.resolveChild(this.skinDir, name);
			if( !skinDir.exists() ) {
				if( !skinDir.mkdirs() )
					return false;
			}

			File skinXml = new File(skinDir, "skin.xml");

			// write skin.xml
			XmlSerializer serializer = Xml.newSerializer();
			Writer writer = null;
			try {
				writer = new FileWriter(skinXml);
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag(ATOK_SKINS_NAMESPACE, "skin");
				// Written as zero-padded 8-digit ARGB hex, e.g. 0xFF102030 becomes "#ff102030", which load
				// reads back through Color.parseColor.
				serializer.attribute("", FOREGROUND_ATTR, String.format("#%08x", foregroundColor));

				serializer.startTag(ATOK_SKINS_NAMESPACE, "background");
				// The background settings serialize themselves between the background start and
				// end tags written here.
				background.write(serializer);
				serializer.endTag(ATOK_SKINS_NAMESPACE, "background");

				serializer.endTag(ATOK_SKINS_NAMESPACE, "skin");
				serializer.endDocument();
			}
			catch( IOException e ){
				LogHelper.logDebugTagged(CUSTOM_THEME2, e.getLocalizedMessage());
				return false;
			}
			finally {
				try {
					if ( writer != null)
						writer.close();
				} catch (IOException e) {
					LogHelper.logDebugTagged(CUSTOM_THEME2, e.getLocalizedMessage());
					return false;
				}
			}
		}
		else
			return false;

		return true;
	}

	/**
	 * Clamps the value to 0..255 before building an opaque gray, so 300 gives rgb(255,255,255) and
	 * -5 gives rgb(0,0,0).
	 */
	public void setGray(int value) {
		value = Math.max(value, 0);
		value = Math.min(value, 255);
		foregroundColor = Color.rgb(value, value, value);
	}

}
