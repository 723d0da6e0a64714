package app.feed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX handler of FeedService: passes a word list through AltFeedHandler and hands its header
 * out as FeedMeta and its entries as WordEntry.
 */
final class ItemHandler extends DefaultHandler
{
	private final AltFeedHandler handler = new AltFeedHandler();

	ParseStatus getResult()
	{
		return handler.getResult();
	}

	void setResult(ParseStatus result)
	{
		handler.setResult(result);
	}

	void finishParse()
	{
		handler.finishParse();
	}

	void abortParse()
	{
		handler.abortParse();
	}

	/** The header; null once parsing finished. */
	FeedMeta getLoadedItems()
	{
		FeedSettings h = handler.getLoadedRecord();
		return h == null ? null : new FeedMeta(h.first, h.second, h.third, h.fourth, h.fifth, h.sixth);
	}

	/** The next entry; null once parsing finished. */
	WordEntry getLoadedItem()
	{
		FeedDetail d = handler.getLoadedFeed();
		return d == null ? null : new WordEntry(d.title, d.id, d.link, d.summary, d.updated, d.wordId, d.reading, d.word);
	}

	@Override
	public void startDocument()
	{
		handler.startDocument();
	}

	@Override
	public void endDocument()
	{
		handler.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
	{
		handler.startElement(namespaceURI, localName, qName, attributes);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	{
		handler.endElement(namespaceURI, localName, qName);
	}

	@Override
	public void characters(char[] text, int start, int length)
	{
		handler.characters(text, start, length);
	}

	@Override
	public void fatalError(SAXParseException spe)
	{
		handler.fatalError(spe);
	}
}
