package app.feed;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import app.net.ApiResult;

import com.taltero.mobile.core.common.LogHelper;

/**
 * Passes SAX callbacks of a word file on to FeedParseHandler, as FeedSaxHandler does for the
 * index. Each callback replaces result, so it holds the status of the most recent step.
 */
final class AltFeedHandler extends DefaultHandler
{
	private final FeedParseHandler state = new FeedParseHandler();
	private ParseStatus result = new ParseStatus();

	ParseStatus getResult()
	{
		return result;
	}

	void setResult(ParseStatus result)
	{
		this.result = result;
	}

	/** Ends the parse: waits end and no further entry is handed out. */
	void finishParse()
	{
		state.abort();
	}

	/** Lets the parser go on after an entry or the header was taken. */
	void abortParse()
	{
		state.resume();
	}

	/** Polls like FeedSaxHandler.getEntry: null once parsing finished, empty on timeout. */
	FeedDetail getLoadedFeed()
	{
		Object v = poll(true);
		return v == NONE ? new FeedDetail() : (FeedDetail) v;
	}

	FeedSettings getLoadedRecord()
	{
		Object v = poll(false);
		return v == NONE ? new FeedSettings() : (FeedSettings) v;
	}

	private static final Object NONE = new Object();

	private Object poll(boolean entry)
	{
		for (int loopCount = 0; loopCount <= 300; loopCount++) {
			ApiResult r = entry ? state.takeEntryResult() : state.getFeedResult();
			if (((Boolean) r.status).booleanValue()) {
				return r.value;
			}
			try {
				Thread.sleep(0, 500000);
			} catch (InterruptedException ex) {
				break;
			}
		}
		return NONE;
	}

	static String tagName(String namespaceURI, String localName, String qName)
	{
		if (qName.length() != 0 || localName.length() == 0) return qName;
		if ("http://feed.taltero.com/ns".equals(namespaceURI)) return "atws:" + localName;
		return localName;
	}

	static HashMap attributesOf(Attributes attributes)
	{
		HashMap attrs = new HashMap();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			if (name.length() == 0) name = attributes.getLocalName(i);
			attrs.put(name, attributes.getValue(i));
		}
		return attrs;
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
		result = state.startElement(tagName(namespaceURI, localName, qName), attributesOf(attributes));
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	{
		result = state.endElement(tagName(namespaceURI, localName, qName));
	}

	@Override
	public void characters(char[] text, int start, int length)
	{
		result = state.characters(new String(text, start, length));
	}

	@Override
	public void fatalError(SAXParseException spe)
	{
		LogHelper.logWarningTagged("ATOK FEED", "word xml: " + spe.getLineNumber() + ": " + spe.getMessage());
	}
}
