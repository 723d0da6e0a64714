/*
 * Drives FeedXmlState directly with parser-style callbacks. One test checks that an unsupported
 * feed type version gives the first entry status 7. The other test runs the callbacks on a second
 * thread while the test thread polls for the header and the entry.
 */
package app.feed;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class FeedXmlStateTest {

	// A supported version makes startElement("entry") wait until a reader takes the header, so
	// only the refused version is driven here.
	private static int firstEntryStatus(String version) {
		FeedXmlState state = new FeedXmlState();
		state.startDocument();
		state.startElement("feed", new HashMap());
		HashMap attrs = new HashMap();
		attrs.put("version", version);
		state.startElement("atws:feedtype", attrs);
		state.endElement("atws:feedtype");
		return state.startElement("entry", new HashMap()).getCode();
	}

	@Test
	public void indexOfAnUnknownFeedTypeVersionIsRefused() {
		assertEquals(7, firstEntryStatus("2.0"));
	}

	@Test
	public void entryTextAfterAnEmptyHeaderAuthorIsKept() throws Exception {
		final FeedXmlState state = new FeedXmlState();
		Thread parser = new Thread() {
			@Override
			public void run() {
				state.startElement("feed", new HashMap());
				state.startElement("author", new HashMap());
				state.endElement("author");
				state.startElement("entry", new HashMap());
				state.startElement("atws:content_uid", new HashMap());
				state.addText("g1");
				state.endElement("atws:content_uid");
				state.endElement("entry");
				state.endFeed();
			}
		};
		parser.start();
		// Polls up to 5000 times with 1 ms sleeps, roughly five seconds, until the header is
		// ready.
		for (int i = 0; i < 5000 && !((Boolean) state.pollHeader().status).booleanValue(); i++) Thread.sleep(1);
		// Releases the parser thread, which waits at startElement("entry") until the header has
		// been taken.
		state.resume();
		for (int i = 0; i < 5000 && !((Boolean) state.pollEntry().status).booleanValue(); i++) Thread.sleep(1);
		FeedEntry entry = (FeedEntry) state.pollEntry().value;
		state.finish();
		parser.join();
		// An empty author element in the header must not swallow the entry's content uid text.
		assertEquals("g1", entry.getContentUid().getText());
	}
}
