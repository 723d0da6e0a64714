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
}
