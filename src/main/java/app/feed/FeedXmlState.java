/*
 * Collects a feed's header and entries from SAX events and hands them one at a time to a reader
 * thread. Text and attributes of recognised tags gather in elements, keyed by tag name. The header
 * is built when the first entry starts, or at document end if none does, and each entry is built
 * at its end tag. After publishing either, the parser thread clears ready and waits until the
 * reader calls resume or parsing finishes, so parsing advances in step with reading.
 */
package app.feed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import app.net.ApiResult;

public final class FeedXmlState {
	/**
	 * True from feed start until the first entry starts; only then are header tags collected.
	 */
	private boolean inFeed = false;
	private boolean inEntry = false;
	/**
	 * Set when author starts; the first text inside a child of author is stored as the author
	 * value, which also clears both flags.
	 */
	private boolean inAuthor = false;
	private boolean inAuthorChild = false;
	/**
	 * Set by endFeed, finish or an interrupted wait; ends the waits and makes pollEntry hand back
	 * null.
	 */
	private volatile boolean finished = false;
	private volatile boolean ready = true;
	private volatile boolean aborted = false;
	private volatile FeedHeader header;
	private volatile FeedEntry entry;
	private String currentTag = "";
	/**
	 * Attributes of currentTag, copied onto its element by the first text chunk or, if it has no
	 * text, at its end tag.
	 */
	private HashMap attributes = new HashMap();
	/**
	 * Tag name to FeedElement; cleared after the header and after each entry so fields do not
	 * carry into the next entry.
	 */
	private HashMap elements = new HashMap();
	public FeedXmlState() {
	}
	public ParseStatus addText(String text) {
		String key = this.currentTag;
		// startElement removed any earlier value, so the first chunk finds null and creates the
		// element; a later chunk of the same tag is appended to it.
		FeedElement element = (FeedElement) this.elements.get(key);
		if (this.currentTag.length() > 0 && element != null) {
			element.appendText(text);
		} else {
			element = new FeedElement(text);
		}
		if (this.attributes.size() > 0) {
			Collection attrs = this.attributes.entrySet();
			Iterator iter = attrs.iterator();
			while (iter.hasNext()) {
				Entry entry = (Entry) iter.next();
				String k = (String) entry.getKey();
				String v = (String) entry.getValue();
				element.putAttribute(k, v);
			}
		}
		// Inside author, text is kept only once a child has started, so whitespace between author
		// and its child is dropped.
		if (this.inAuthor) {
			if (this.inAuthorChild) {
				key = "author";
				this.elements.put(key, element);
				this.inAuthor = false;
				this.inAuthorChild = false;
				this.currentTag = "";
			}
		} else if (text.length() > 0 && this.currentTag.length() > 0) {
			key = this.currentTag;
			this.elements.put(key, element);
		}
		this.attributes.clear();
		return new ParseStatus();
	}
	public ParseStatus endFeed() {
		// Builds the header here only for a feed that never reached an entry; otherwise it already
		// exists.
		if (!this.inFeed || this.header != null) {
		} else {
			FeedElement title = (FeedElement) this.elements.get("title");
			if (title == null) title = new FeedElement();
			FeedElement link = (FeedElement) this.elements.get("link");
			if (link == null) link = new FeedElement();
			FeedElement updated = (FeedElement) this.elements.get("updated");
			if (updated == null) updated = new FeedElement();
			FeedElement author = (FeedElement) this.elements.get("author");
			if (author == null) author = new FeedElement();
			FeedElement id = (FeedElement) this.elements.get("id");
			if (id == null) id = new FeedElement();
			FeedElement feedType = (FeedElement) this.elements.get("atws:feedtype");
			if (feedType == null) feedType = new FeedElement();
			FeedElement atwsUpdated = (FeedElement) this.elements.get("atws:updated");
			if (atwsUpdated == null) atwsUpdated = new FeedElement();
			this.header = new FeedHeader(title, link, updated, author, id, feedType, atwsUpdated);
			// Missing, empty or 1.0 is accepted; any other version ends parsing with code 7.
			String version = (String) feedType.getAttributes().get("version");
			if (version == null) {
			} else if (version.length() <= 0) {
			} else if (version.equals("1.0")) {
			} else {
				String msg = "unsupported xml version : " + version;
				this.finished = true;
				return new ParseStatus(7, msg);
			}
		}
		this.finished=true;
		return new ParseStatus();
	}
	public ParseStatus endElement(String tag) {
		if ("author".equals(tag)) {
			this.inAuthor = false;
			this.inAuthorChild = false;
		}
		// Missing fields become empty FeedElements; atws:updated fills fileUpdated while plain
		// updated fills updated.
		if ("entry".equals(tag)) {
			FeedElement title = (FeedElement) this.elements.get("title");
			if (title == null) title = new FeedElement();
			FeedElement id = (FeedElement) this.elements.get("id");
			if (id == null) id = new FeedElement();
			FeedElement link = (FeedElement) this.elements.get("link");
			if (link == null) link = new FeedElement();
			FeedElement summary = (FeedElement) this.elements.get("summary");
			if (summary == null) summary = new FeedElement();
			FeedElement updated = (FeedElement) this.elements.get("updated");
			if (updated == null) updated = new FeedElement();
			FeedElement contentUid = (FeedElement) this.elements.get("atws:content_uid");
			if (contentUid == null) contentUid = new FeedElement();
			FeedElement contentTitle = (FeedElement) this.elements.get("atws:content_title");
			if (contentTitle == null) contentTitle = new FeedElement();
			FeedElement contentType = (FeedElement) this.elements.get("atws:content_type");
			if (contentType == null) contentType = new FeedElement();
			FeedElement contentGuidance = (FeedElement) this.elements.get("atws:content_guidance");
			if (contentGuidance == null) contentGuidance = new FeedElement();
			FeedElement copyright = (FeedElement) this.elements.get("atws:copyright");
			if (copyright == null) copyright = new FeedElement();
			FeedElement filename = (FeedElement) this.elements.get("atws:filename");
			if (filename == null) filename = new FeedElement();
			FeedElement contentVersion = (FeedElement) this.elements.get("atws:content_version");
			if (contentVersion == null) contentVersion = new FeedElement();
			FeedElement contentUrl = (FeedElement) this.elements.get("atws:content_url");
			if (contentUrl == null) contentUrl = new FeedElement();
			FeedElement jsAccount = (FeedElement) this.elements.get("atws:js_account");
			if (jsAccount == null) jsAccount = new FeedElement();
			FeedElement contentVisualization = (FeedElement) this.elements.get("atws:content_visualization");
			if (contentVisualization == null) contentVisualization = new FeedElement();
			FeedElement fileUpdated = (FeedElement) this.elements.get("atws:updated");
			if (fileUpdated == null) fileUpdated = new FeedElement();
			this.entry = new FeedEntry(title, id, link, summary, updated, contentUid, contentTitle, contentType, contentGuidance, copyright, 
				filename, contentVersion, contentUrl, jsAccount, contentVisualization, fileUpdated);
			this.currentTag = "";
			this.attributes.clear();
			this.elements.clear();
			this.inEntry = false;
			// Clearing ready makes pollEntry report this entry as done to the reader.
			this.ready = false;
			// Wait until the reader has taken the entry or parsing has ended
			while (true) {
				if (this.ready) break;
				if (this.finished) break;
				if (this.aborted) break;
				try {Thread.sleep(0, 500000);
				}
				catch (InterruptedException ex) {Thread.currentThread().interrupt();
					this.finished = true;
					break;
				}
			}
		} else {
			// End tags other than currentTag's are ignored, which covers nested and unrecognised
			// elements.
			if (this.currentTag.equals(tag)) {
			} else { return new ParseStatus();
			}
			// Pending attributes mean the tag had no text, e.g. <link href="x"/>: currentTag
			// became link, no characters came, so an empty element carrying href is stored here.
			if (this.attributes.size() > 0) {
				FeedElement element = (FeedElement) this.elements.get(this.currentTag);
				if (element == null) element = new FeedElement();
				Collection attrs = this.attributes.entrySet();
				Iterator iter = attrs.iterator();
				while (iter.hasNext()) {
					Entry entry = (Entry) iter.next();
					String attrName = (String) entry.getKey();
					String attrValue = (String) entry.getValue();
					element.putAttribute(attrName, attrValue);
				}
				String key = this.currentTag;
				this.elements.put(key, element);
				this.attributes.clear();
			}
			this.currentTag = "";
		}
		return new ParseStatus();
	}
	public void finish() {
		this.finished = true;
	}
	public ApiResult pollEntry() {
		// done is true when a published entry awaits pickup or parsing is finished, and false once
		// resume was called and the next entry isn't built yet; the reader keeps polling only in
		// that case.
		boolean done = true;
		if (!this.ready) {done = true;
		} else if (this.finished) {done = true;
		} else {done = false;
		}
		// A finished state yields null even if an entry was built, which FeedReader.hasNext reads
		// as the end.
		if (this.finished) {
			return new ApiResult(Boolean.valueOf(done), null);
		} else {
			return new ApiResult(Boolean.valueOf(done), this.entry);
		}
	}
	public ApiResult pollHeader() {
		boolean done = true;
		if (!this.ready) done = true;
		else if (this.finished) done = true;
		else done = false;
		// Unlike pollEntry, the header comes back even after finishing, so a feed with no entries
		// still exposes the header built by endFeed.
		return new ApiResult(Boolean.valueOf(done), this.header);
	}
	public void resume() {
		this.ready = true;
	}
	public ParseStatus startDocument() {
		return new ParseStatus();
	}
	public ParseStatus startElement(String tag, HashMap attrs) {
		if ("feed".equals(tag)) {this.inFeed = true;
		}
		else if ("entry".equals(tag)) {
			// Only the first entry builds the header, from the feed-level tags collected so far.
			if (this.header == null) {
				FeedElement title = (FeedElement) this.elements.get("title");
				if (title == null) title = new FeedElement();
				FeedElement link = (FeedElement) this.elements.get("link");
				if (link == null) link = new FeedElement();
				FeedElement updated = (FeedElement) this.elements.get("updated");
				if (updated == null) updated = new FeedElement();
				FeedElement author = (FeedElement) this.elements.get("author");
				if (author == null) author = new FeedElement();
				FeedElement id = (FeedElement) this.elements.get("id");
				if (id == null) id = new FeedElement();
				FeedElement feedType = (FeedElement) this.elements.get("atws:feedtype");
				if (feedType == null) feedType = new FeedElement();
				FeedElement atwsUpdated = (FeedElement) this.elements.get("atws:updated");
				if (atwsUpdated == null) atwsUpdated = new FeedElement();
				this.header = new FeedHeader(title, link, updated, author, id, feedType, atwsUpdated);
				String version = (String) feedType.getAttributes().get("version");
				if (version == null) {
				} else if (version.length() <= 0) {
				} else if (version.equals("1.0")) {
				} else {
					String msg = "unsupported xml version : " + version;
					// Returns code 7 before clearing elements or waiting, leaving inFeed and
					// inEntry unchanged.
					return new ParseStatus(7, msg);
				}
				this.currentTag = "";
				this.attributes.clear();
				this.elements.clear();
				this.ready = false;
				// Wait until the reader has taken the header or parsing has ended
				while (true) {
					if (this.ready) break;
					if (this.finished) break;
					if (this.aborted) break;
					try {Thread.sleep(0, 500000);
					}
					catch (InterruptedException ex) {Thread.currentThread().interrupt();
						this.finished = true;
						break;
					}
				}
			}
			this.inFeed = false;
			this.inEntry = true;
		} else if (this.inFeed) {
			// Starting a recognised tag drops its earlier value, so a repeated tag such as a
			// second link keeps only the last one's text.
			if ("title".equals(tag) || "link".equals(tag) || "updated".equals(tag) || "author".equals(tag) || "id".equals(tag) || "atws:feedtype".equals(tag) || "atws:updated".equals(tag)) {
				if ("author".equals(tag)) {this.inAuthor = true;
				}
				this.currentTag = tag;
				this.attributes = attrs;
				this.elements.remove(tag);
			} else if (this.inAuthor) {this.inAuthorChild = true;
			} else {this.currentTag = "";
			}
		} else if (this.inEntry) {
			// Within an entry, sixteen tags are collected the same way, with no author handling.
			if ("title".equals(tag) || "id".equals(tag) || "link".equals(tag) || "summary".equals(tag) || "updated".equals(tag) || "atws:content_uid".equals(tag) || "atws:content_title".equals(tag) || "atws:content_type".equals(tag) || "atws:content_guidance".equals(tag) || "atws:copyright".equals(tag) || "atws:filename".equals(tag) || "atws:content_version".equals(tag) || "atws:content_url".equals(tag) || "atws:js_account".equals(tag) || "atws:content_visualization".equals(tag) || "atws:updated".equals(tag)) {
				this.currentTag = tag;
				this.attributes = attrs;
				this.elements.remove(tag);
			} else {
				this.currentTag = "";
			}
		}
		return new ParseStatus();
	}
}
