/*
 * Adapts SAX callbacks to a FeedXmlState on the parsing thread, turning tag names into the keys
 * the state expects and keeping each returned status as the current result. On the reader's side,
 * getEntry and getHeader poll the same state with short sleeps until it reports something ready.
 * stop and resume release the parser's waits. Warnings and errors are only logged with their line
 * number.
 */
package app.feed;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import app.net.ApiResult;

import com.taltero.mobile.core.common.LogHelper;

public final class FeedSaxHandler extends DefaultHandler {
	private FeedXmlState state;
	private ParseStatus result;

	public FeedSaxHandler() {
		this.state = new FeedXmlState();
		this.result = new ParseStatus();
	}
	public void stop() {
		if (this.state != null) this.state.finish();
	}
	public ParseStatus getResult() {
		return this.result;
	}
	/**
	 * Polls up to 301 times (loopCount 0 to 300), sleeping 500,000 ns each pass, so a reader waits
	 * roughly 150 ms before getting the empty entry made above; a finished state yields null
	 * instead. An interrupt sets loopCount to 300, which ends the loop after that pass.
	 */
	public FeedEntry getEntry() {
		FeedEntry entry = new FeedEntry();
		if (this.state == null) return entry;
		int loopCount = 0;
		ApiResult apiResult;
		Boolean isDone;
		do {
			apiResult = this.state.pollEntry();
			isDone = (Boolean)(apiResult.status);
			if (isDone.booleanValue()) {
				return (FeedEntry)(apiResult.value);
			}
			try {Thread.sleep(0, 500000);}
			catch (InterruptedException iex) {loopCount = 300;}
			loopCount++;
		} while (loopCount <=  300);
		return entry;
	}
	@Override
	public void characters(char[] text, int start, int length) {
		// Every callback overwrites result, so it reflects only the latest event; text can arrive
		// in several chunks, each handed to the state.
		this.result = this.state.addText(new String(text, start, length));
	}
	/**
	 * Same polling scheme as getEntry, but pollHeader returns the header even after finishing,
	 * which may still be null if none was built.
	 */
	public FeedHeader getHeader() {
		FeedHeader header = new FeedHeader();
		if (this.state == null) return header;
		int loopCount = 0;
		ApiResult apiResult;
		Boolean isDone;
		do {
			apiResult = this.state.pollHeader();
			isDone = (Boolean)(apiResult.status);
			if (isDone.booleanValue()) {
				return (FeedHeader)(apiResult.value);
			}
			try {Thread.sleep(0, 500000);}
			catch (InterruptedException iex) {loopCount = 300;}
			loopCount++;
		} while (loopCount <=  300);
		return header;
	}
	public void resume() {
		if (this.state != null) this.state.resume();
	}
	@Override
	public void endDocument() {
		this.result = this.state.endFeed();
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		String tagName = "";
		// Uses qName when present or when there is no local name; otherwise a local name in the
		// feed namespace gets the atws: prefix, so a namespace-aware parser reporting localName
		// filename with an empty qName yields atws:filename.
		if (qName.length() != 0 || localName.length() == 0) tagName = qName;
		else if ("http://feed.taltero.com/ns".equals(namespaceURI)) tagName = "atws:" + localName;
		else tagName = localName;
		this.result = this.state.endElement(tagName);
	}
	@Override
	public void error(SAXParseException spe) {
		int lineNo = spe.getLineNumber();
		LogHelper.logWarningTagged("ATOK FEED TEST", "エラー: " + lineNo + "行目");
		String msg = spe.getMessage();
		LogHelper.logWarningTagged("ATOK FEED TEST", msg);
	}
	public void setResult(ParseStatus result) {
		this.result = result;
	}
	@Override
	public void fatalError(SAXParseException spe) {
		int lineNo = spe.getLineNumber();
		LogHelper.logWarningTagged("ATOK FEED TEST", "深刻なエラー: " + lineNo + "行目");
		String msg = spe.getMessage();
		LogHelper.logWarningTagged("ATOK FEED TEST", msg);
	}
	@Override
	public void startDocument() {
		this.result = this.state.startDocument();
	}
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
		String tagName = "";
		if (qName.length() != 0 || localName.length() == 0) tagName = qName;
		else if ("http://feed.taltero.com/ns".equals(namespaceURI)) tagName = "atws:" + localName;
		else tagName = localName;
		int attrCount = attributes.getLength();
		HashMap attrs = new HashMap();
		for (int i = 0; i < attrCount; i++) {
			String attrName = attributes.getQName(i);
			String attrValue = attributes.getValue(i);
			// Falls back to the local name only when qName is empty and the value is not, so an
			// attribute with qName "" and value 1.0 is stored under its local name, such as
			// version.
			if (attrName.length() != 0 || attrValue.length() == 0) {
			} else {
				attrName = attributes.getLocalName(i);
			}
			attrs.put(attrName, attrValue);
		}
		this.result = this.state.startElement(tagName, attrs);
	}
	@Override
	public void warning(SAXParseException spe) {
		int lineNo = spe.getLineNumber();
		LogHelper.logErrorTagged("ATOK FEED TEST", "警告: " + lineNo + "行目");
		String msg = spe.getMessage();
		LogHelper.logErrorTagged("ATOK FEED TEST", msg);
	}
}
