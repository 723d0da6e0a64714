/*
 * Runs SAX parsing of a feed on a background thread, from an in-memory string or from a file path.
 * The calling thread reads results through one shared FeedSaxHandler. Each parse thread first
 * resets the handler's result, turns off external entities, and then routes content and error
 * callbacks to that handler. The caller pulls the header and entries with getHeader and getEntry,
 * and calls resume to let the parser move on. On a SAX, configuration or I/O failure the result
 * becomes code 2, and stop is called so that waiting readers return.
 */
package app.feed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.taltero.mobile.core.common.LogHelper;

public final class FeedFetcher {
	/**
	 * Holds the single handler created with the fetcher; the delegate methods and both parse
	 * threads all reach it through handlerOf, so successive parses on one fetcher share its state.
	 */
	private final class HandlerHolder {
		private FeedSaxHandler handler;

		HandlerHolder() {
			this.handler = new FeedSaxHandler();
		}
		static FeedSaxHandler handlerOf(HandlerHolder holder) {
			return holder.handler;
		}
	}
	private FeedFetcher.HandlerHolder holder;

	public FeedFetcher() {
		this.holder = new FeedFetcher.HandlerHolder();
	}
	static FeedFetcher.HandlerHolder holderOf(FeedFetcher fetcher) {
		return fetcher.holder;
	}
	public ParseStatus getResult() {
		return FeedFetcher.HandlerHolder.handlerOf(this.holder).getResult();
	}
	/**
	 * Marks the parse state finished, which ends the parser's wait loops and makes later entry
	 * polls return null.
	 */
	public void stop() {
		FeedFetcher.HandlerHolder.handlerOf(this.holder).stop();
	}
	public FeedEntry getEntry() {
		return FeedFetcher.HandlerHolder.handlerOf(this.holder).getEntry();
	}
	public FeedHeader getHeader() {
		return FeedFetcher.HandlerHolder.handlerOf(this.holder).getHeader();
	}
	public void resume() {
		FeedFetcher.HandlerHolder.handlerOf(this.holder).resume();
	}
	// Keeps the parser from loading external entities named in the feed
	private static void disableExternalEntities(XMLReader reader) {
		// If the first feature is rejected, its SAXException skips the second and is ignored, so
		// parsing still goes ahead with that reader's defaults.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException ex) {
		}
	}
	/**
	 * Returns at once; results arrive later through getHeader, getEntry and getResult, and the
	 * thread blocks inside parse whenever the state waits for the reader to take a header or
	 * entry.
	 */
	public void parseXml(final String content) {
		(new Thread() {
			@Override
			public void run() {
				try {
					// Clears any status left by an earlier parse before new events arrive.
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus());
					InputSource inputSource = new InputSource(new StringReader(content));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					disableExternalEntities(reader);
					reader.setContentHandler(FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)));
					reader.setErrorHandler(FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)));
					reader.parse(inputSource);
				}
				catch (SAXException ex) {
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus(2, "content xml"));
					// Setting finished through stop lets a polling reader get null at once instead
					// of retrying until its poll limit runs out.
					FeedFetcher.this.stop();
					LogHelper.logWarningTagged("ATOK FEED", "Content parse SAXException\n" + ex.getMessage());
				}
				catch (ParserConfigurationException ex) {
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus(2, "content xml"));
					FeedFetcher.this.stop();
					LogHelper.logWarningTagged("ATOK FEED", "Content parse ParserConfigurationException\n" + ex.getMessage());
				}
				catch (IOException ex) {
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus(2, "content xml"));
					FeedFetcher.this.stop();
					LogHelper.logWarningTagged("ATOK FEED", "Content parse IOException\n" + ex.getMessage());
				}
			}
		}).start();
	}
	/**
	 * Same flow as parseXml but reads a file; a missing or unreadable file surfaces as an
	 * IOException from FileInputStream and ends as code 2.
	 */
	public void parseFile(final String path) {
		(new Thread() {
			@Override
			public void run() {
				InputStream stream = null;
				try {
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus());
					stream = new FileInputStream(new File(path));
					InputSource inputSource = new InputSource(stream);
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					disableExternalEntities(reader);
					reader.setContentHandler(FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)));
					reader.setErrorHandler(FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)));
					reader.parse(inputSource);
				}
				catch (SAXException ex) {
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus(2, "content xml"));
					FeedFetcher.this.stop();
					LogHelper.logWarningTagged("ATOK FEED", "Content parseUrl SAXException\n" + ex.getMessage());
				}
				catch (ParserConfigurationException ex) {
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus(2, "content xml"));
					FeedFetcher.this.stop();
					LogHelper.logWarningTagged("ATOK FEED", "Content parseUrl ParserConfigurationException\n" + ex.getMessage());
				}
				catch (IOException ex) {
					FeedFetcher.HandlerHolder.handlerOf(FeedFetcher.holderOf(FeedFetcher.this)).setResult(new ParseStatus(2, "content xml"));
					FeedFetcher.this.stop();
					LogHelper.logWarningTagged("ATOK FEED", "Content parseUrl IOException\n" + ex.getMessage());
				}
				finally {
					// Closes the stream whatever the outcome; it stays null when opening failed,
					// and close errors are dropped.
					if (stream != null) {
						try {
							stream.close();
						}
						catch (IOException ex) {}
					}
				}
			}
		}).start();
	}
}
