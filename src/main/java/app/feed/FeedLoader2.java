/*
 * Parses feed XML on a background thread, with one AltFeedHandler acting as both SAX content
 * handler and error handler. parseXml and parseUrl return as soon as the thread starts, so callers
 * poll getFeedData, getState and finish for progress and status. Each run first resets the
 * handler's status. Any checked parse failure stores a status with code 2, calls cancel, and logs
 * a warning. The handler lives in a HandlerHolder and is shared by every run of this loader.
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

public final class FeedLoader2
{
	private HandlerHolder parser;

	public FeedLoader2()
	{
		this.parser = new HandlerHolder();
	}

	static HandlerHolder getParser(FeedLoader2 loader)
	{
		return loader.parser;
	}

	/**
	 * Only reads the handler's current status; parsing is not stopped.
	 */
	public ParseStatus finish()
	{
		HandlerHolder currentParser = parser;
		AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);

		ParseStatus result = altFeedHandler.getResult();
		return result;
	}

	/**
	 * Calls the handler's finishParse; the failure paths of both parse methods use it too.
	 */
	public void cancel()
	{
		HandlerHolder currentParser = parser;
		AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
		altFeedHandler.finishParse();
	}

	public FeedDetail getFeedData()
	{
		HandlerHolder currentParser = parser;
		AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
		FeedDetail loadedFeed = altFeedHandler.getLoadedFeed();

		return loadedFeed;
	}

	public FeedSettings getState()
	{
		HandlerHolder currentParser = parser;
		AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
		FeedSettings loadedRecord = altFeedHandler.getLoadedRecord();

		return loadedRecord;
	}

	public void parseXml(String input)
	{
		final String input2 = input;

		// The thread owns the whole parse, so every exception listed below is handled inside it
		// and never reaches the caller.
		Thread worker = new Thread() {
			@Override
			public void run()
			{
				try {
					HandlerHolder currentParser = parser;
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					// The status is reset before parsing, so a code 2 from an earlier run is not
					// reported for this one.
					altFeedHandler.setResult(new ParseStatus());

					InputSource source = new InputSource(new StringReader(input2));

					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader xmlreader = null;
					SAXParser parser = null;

					parser = factory.newSAXParser();
					xmlreader = parser.getXMLReader();

					// external entities are not needed for feed documents
					try {
						xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException x) {
						// the reader does not support these features
					}

					// The static accessor returns the same handler already fetched above; content
					// and error callbacks both go to it.
					currentParser = FeedLoader2.getParser(FeedLoader2.this);
					altFeedHandler = HandlerHolder.getHandler(currentParser);
					xmlreader.setContentHandler(altFeedHandler);

					currentParser = FeedLoader2.getParser(FeedLoader2.this);
					altFeedHandler = HandlerHolder.getHandler(currentParser);
					xmlreader.setErrorHandler(altFeedHandler);
					
					xmlreader.parse(source);
				}
				catch (SAXException e) {
					HandlerHolder currentParser = FeedLoader2.getParser(FeedLoader2.this);
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					altFeedHandler.setResult(new ParseStatus(2, "word xml"));
					cancel();
					LogHelper.logWarningTagged("ATOK FEED", "Word parse SAXException\n" + e.getMessage());
				}
				catch (ParserConfigurationException e) {
					HandlerHolder currentParser = FeedLoader2.getParser(FeedLoader2.this);
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					altFeedHandler.setResult(new ParseStatus(2, "word xml"));
					cancel();
					LogHelper.logWarningTagged("ATOK FEED", "Word parse ParserConfigurationException\n" + e.getMessage());
				}
				catch (IOException e) {
					HandlerHolder currentParser = FeedLoader2.getParser(FeedLoader2.this);
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					altFeedHandler.setResult(new ParseStatus(2, "word xml"));
					cancel();
					LogHelper.logWarningTagged("ATOK FEED", "Word parse IOException\n" + e.getMessage());
				}
				return;
			}
		};
		worker.start();
	}

	/**
	 * The argument is opened as a local file path. A missing file throws FileNotFoundException,
	 * which the IOException branch handles with code 2.
	 */
	public void parseUrl(String url)
	{
		final String url2 = url;

		Thread worker = new Thread() {
			@Override
			public void run()
			{
				InputStream in = null;
				try {
					HandlerHolder currentParser = parser;
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					altFeedHandler.setResult(new ParseStatus());

					File f = new File(url2);
					in = new FileInputStream(f);

					InputSource source = new InputSource(in);

					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader xmlreader = null;
					SAXParser parser = null;

					parser = factory.newSAXParser();
					xmlreader = parser.getXMLReader();

					// external entities are not needed for feed documents
					try {
						xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException x) {
						// the reader does not support these features
					}

					currentParser = FeedLoader2.getParser(FeedLoader2.this);
					altFeedHandler = HandlerHolder.getHandler(currentParser);
					xmlreader.setContentHandler(altFeedHandler);

					currentParser = FeedLoader2.getParser(FeedLoader2.this);
					altFeedHandler = HandlerHolder.getHandler(currentParser);
					xmlreader.setErrorHandler(altFeedHandler);
					
					xmlreader.parse(source);
				}
				catch (SAXException e) {
					HandlerHolder currentParser = FeedLoader2.getParser(FeedLoader2.this);
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					altFeedHandler.setResult(new ParseStatus(2, "word xml"));
					cancel();
					LogHelper.logWarningTagged("ATOK FEED", "Word parseUrl SAXException\n" + e.getMessage());
				}
				catch (ParserConfigurationException e) {
					HandlerHolder currentParser = FeedLoader2.getParser(FeedLoader2.this);
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					altFeedHandler.setResult(new ParseStatus(2, "word xml"));
					cancel();
					LogHelper.logWarningTagged("ATOK FEED", "Word parseUrl ParserConfigurationException\n" + e.getMessage());
				}
				catch (IOException e) {
					HandlerHolder currentParser = FeedLoader2.getParser(FeedLoader2.this);
					AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
					altFeedHandler.setResult(new ParseStatus(2, "word xml"));
					cancel();
					LogHelper.logWarningTagged("ATOK FEED", "Word parseUrl IOException\n" + e.getMessage());
				}
				finally {
					// The stream is closed whether parsing succeeded or failed; an error while
					// closing is ignored.
					if (in != null) {
						try {
							in.close();
						} catch (IOException x) {
						}
					}
				}
				return;
			}
		};
		worker.start();
	}

	public void resume()
	{
		// Calls the handler's abortParse.
		HandlerHolder currentParser = parser;
		AltFeedHandler altFeedHandler = HandlerHolder.getHandler(currentParser);
		altFeedHandler.abortParse();
	}

	private final class HandlerHolder
	{
		/**
		 * One handler is created per loader and reused by every parse.
		 */
		private AltFeedHandler handler;

		private HandlerHolder()
		{
			this.handler = new AltFeedHandler();
		}

		static AltFeedHandler getHandler(HandlerHolder holder)
		{
			return holder.handler;
		}
	}
}
