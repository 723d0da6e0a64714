/*
 * Parses a wordlist XML string or file on a new background thread, feeding SAX events to one
 * ItemHandler created with the service and reached through StoreHolder; the getters read that
 * handler's status, feed metadata and current word entry. Any parser, configuration or I/O failure
 * sets status code 2, calls reset (the handler's finishParse) and logs a warning; release asks the
 * handler to abort.
 */
package app.feed;

import com.taltero.mobile.core.common.LogHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class FeedService
{
	/**
	 * Every parse on this service shares the holder's single handler, so one parse at a time per
	 * service.
	 */
	private StoreHolder holder;

	private final class StoreHolder
	{
		private ItemHandler store;

		static ItemHandler getStore(StoreHolder sh)
		{
			return sh.store;
		}
		
		StoreHolder()
		{
			store = new ItemHandler();
		}
	}

	public FeedService()
	{
		holder = new StoreHolder();
	}

	public ParseStatus getStatus()
	{
		return StoreHolder.getStore(holder).getResult();
	}

	public void reset()
	{
		StoreHolder.getStore(holder).finishParse();
	}

	public FeedMeta getFeedMeta()
	{
		return StoreHolder.getStore(holder).getLoadedItems();
	}

	public WordEntry getWordEntry()
	{
		return StoreHolder.getStore(holder).getLoadedItem();
	}

	// keeps the parser from resolving external entities where it supports the switch
	private static void disableExternalEntities(XMLReader reader)
	{
		// setFeature reports an unknown or unsupported feature with subclasses of SAXException; if
		// the first call throws, the second is skipped and the reader keeps its defaults.
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{}
	}

	public void parseXml(final String xml)
	{
		// The thread is started and the method returns at once; results must be polled through the
		// getters.
		Thread parseThread = new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					// A status left by an earlier parse is replaced only once this thread runs,
					// not when parseXml returns.
					StoreHolder.getStore(holder).setResult(new ParseStatus());
					InputSource theDocumentAsAnInputStream = new InputSource(new StringReader(xml));
					XMLReader theXMLReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					disableExternalEntities(theXMLReader);
					theXMLReader.setContentHandler(StoreHolder.getStore(holder));
					theXMLReader.setErrorHandler(StoreHolder.getStore(holder));
					theXMLReader.parse(theDocumentAsAnInputStream);
				}
				catch (SAXException e)
				{
					// Failure order: status 2 is set before finishParse runs, then the message is
					// logged; every caught exception in both parse methods follows these steps.
					StoreHolder.getStore(holder).setResult
						(new ParseStatus(2, "wordlist xml"));
					reset();
					LogHelper.logWarningTagged
						(
							"ATOK FEED",
							"WordList parse SAXException\n" + e.getMessage()
						);
				}
				catch (ParserConfigurationException e)
				{
					StoreHolder.getStore(holder).setResult
						(new ParseStatus(2, "wordlist xml"));
					reset();
					LogHelper.logWarningTagged
						(
						"ATOK FEED",
						"WordList parse ParserConfigurationException\n" + e.getMessage()
						);
				}
				catch (IOException e)
				{
					StoreHolder.getStore(holder).setResult
					(new ParseStatus(2, "wordlist xml"));
					reset();
					LogHelper.logWarningTagged
						(
							"ATOK FEED", 
							"WordList parse IOException\n" + e.getMessage()
						);
				}
			}

			
		};
		parseThread.start();
	}

	public void parseFile(final String filePath)
	{
		Thread parseThread = new Thread()
		{
			@Override
			public void run()
			{
				InputStream stream = null;
				try
				{
					StoreHolder.getStore(holder).setResult(new ParseStatus());
					// A missing or unreadable file throws FileNotFoundException, an IOException,
					// and takes the status-2 path below.
					stream = new FileInputStream(new File(filePath));
					InputSource theDocumentAsAnInputStream = new InputSource(stream);
					XMLReader theXMLReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					disableExternalEntities(theXMLReader);
					theXMLReader.setContentHandler(StoreHolder.getStore(holder));
					theXMLReader.setErrorHandler(StoreHolder.getStore(holder));
					theXMLReader.parse(theDocumentAsAnInputStream);
				}
				catch (SAXException e)
				{
					StoreHolder.getStore(holder).setResult
						(new ParseStatus(2, "wordlist xml"));
					reset();
					LogHelper.logWarningTagged
						(
							"ATOK FEED",
							"WordList parseUrl SAXException\n" + e.getMessage()
						);
				}
				catch (ParserConfigurationException e)
				{
					StoreHolder.getStore(holder).setResult
					(new ParseStatus(2, "wordlist xml"));
					reset();
					LogHelper.logWarningTagged
						(
							"ATOK FEED", 
							"WordList parseUrl ParserConfigurationException\n" + e.getMessage()
						);
				}
				catch (IOException e)
				{
					StoreHolder.getStore(holder).setResult
					(new ParseStatus(2, "wordlist xml"));
					reset();
					LogHelper.logWarningTagged
						(
							"ATOK FEED",
							"WordList parseUrl IOException\n" + e.getMessage()
						);
				}
				finally
				{
					// The stream is closed on success and failure alike; a failure while closing
					// is ignored.
					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (IOException e)
						{}
					}
				}

			}
		};
		parseThread.start();		
	}

	public void release()
	{
		StoreHolder.getStore(holder).abortParse();
	}

}
