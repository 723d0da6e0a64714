/*
 * Links a SAX parse running on its own thread to a caller that pulls results. Each SAX callback is
 * forwarded to a FeedParser, and the status it returns replaces result. The caller polls the
 * parser for the header through getLoadedRecord and then for each entry through getLoadedFeed,
 * calling stop() after each one. result is volatile because the parse thread writes it while the
 * caller reads it. A failed parse sets status 2 and calls finish().
 */
package app.feed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import app.net.ApiResult;

import com.taltero.mobile.core.common.LogHelper;

/**
 * Runs a SAX parse of a category list (FeedParser) on a background thread, as FeedLoader2 does for
 * word files. The reader takes the header and then each entry, and stop() lets the parser go on.
 */
final class FeedLoader extends DefaultHandler
{
	private final FeedParser state = new FeedParser();
	private volatile ParseStatus result = new ParseStatus();

	ParseStatus getResult()
	{
		return result;
	}

	/** Lets the parser go on after the header or an entry was taken. */
	void stop()
	{
		state.resume();
	}

	/** Ends the parse. */
	void finish()
	{
		state.cancel();
	}

	/** Null once parsing finished; an empty FeedInfo on timeout. */
	FeedInfo getLoadedFeed()
	{
		// Up to 301 tries with a 0.5 ms sleep requested between them, about 150 ms in all at that
		// rate; an interrupt ends the wait at once.
		for (int loopCount = 0; loopCount <= 300; loopCount++) {
			ApiResult r = state.getEntry();
			// A false status means nothing is ready yet, so the loop sleeps and asks again.
			if (((Boolean) r.status).booleanValue()) return (FeedInfo) r.value;
			if (!pause()) break;
		}
		// Reached on timeout or interrupt; an empty FeedInfo rather than null keeps the caller
		// from taking this for the end of the parse.
		return new FeedInfo();
	}

	FeedRecord getLoadedRecord()
	{
		for (int loopCount = 0; loopCount <= 300; loopCount++) {
			ApiResult r = state.getFeed();
			if (((Boolean) r.status).booleanValue()) return (FeedRecord) r.value;
			if (!pause()) break;
		}
		// The same timeout path for the header: an empty FeedRecord, never null.
		return new FeedRecord();
	}

	private static boolean pause()
	{
		try {
			Thread.sleep(0, 500000);
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}

	void parseString(final String xml)
	{
		parse(xml, false);
	}

	void parseFile(final String path)
	{
		parse(path, true);
	}

	private void parse(final String source, final boolean isFile)
	{
		// Returns as soon as the thread starts; results come later through the polling getters.
		new Thread() {
			@Override
			public void run()
			{
				InputStream in = null;
				try {
					// Reset first so that a status left by an earlier run on this loader is not
					// read as this run's.
					result = new ParseStatus();
					InputSource input;
					if (isFile) {
						in = new FileInputStream(source);
						input = new InputSource(in);
					} else {
						input = new InputSource(new StringReader(source));
					}
					XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					try {
						// Turning off external entities stops the document from pulling in outside
						// files or URLs; a reader that rejects these features still parses, just
						// without them.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception x) {
						// the reader does not support these features
					}
					// This object is both content and error handler; DefaultHandler's fatalError
					// throws, so a malformed document lands in the catch below.
					reader.setContentHandler(FeedLoader.this);
					reader.setErrorHandler(FeedLoader.this);
					reader.parse(input);
				} catch (Exception e) {
					// Any failure, from opening the file through parsing, ends here: status 2
					// replaces whatever the last callback set, and finish() cancels the parser.
					result = new ParseStatus(2, "category xml");
					finish();
					LogHelper.logWarningTagged("ATOK FEED", "Category parse failed\n" + e.getMessage());
				} finally {
					// in is only set for file input; a string source has nothing to close.
					if (in != null) {
						try {
							in.close();
						} catch (Exception x) {
						}
					}
				}
			}
		}.start();
	}

	@Override
	public void startDocument()
	{
		result = state.startDocument();
	}

	@Override
	public void endDocument()
	{
		result = state.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
	{
		// Names and attributes go through AltFeedHandler's helpers, so this parser and the
		// word-file parser see names such as atws:updated in the same form.
		result = state.startElement(AltFeedHandler.tagName(namespaceURI, localName, qName), AltFeedHandler.attributesOf(attributes));
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	{
		result = state.endElement(AltFeedHandler.tagName(namespaceURI, localName, qName));
	}

	@Override
	public void characters(char[] text, int start, int length)
	{
		// SAX may split one text node across several calls; each piece goes to the parser as its
		// own string.
		result = state.characters(new String(text, start, length));
	}
}
