/*
 * Event-driven reader for a feed document that a SAX-style caller drives through startElement,
 * characters, endElement and endDocument. Text of selected tags goes into a store keyed by tag
 * name. When the first entry starts, the header fields become a FeedRecord, or at end of document
 * if there was no entry. Each finished entry becomes a FeedInfo. After building either one, the
 * parsing thread sets paused and spins until a consumer reads it with getFeed or getEntry and
 * calls resume, or until cancel or end of document.
 */
package app.feed;

import app.net.ApiResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FeedParser
{
	/**
	 * Attributes of the last tracked element that started. They are applied to its FeedElement at
	 * the next text or at its end tag, then cleared so they apply once.
	 */
	private HashMap attrs;
	/**
	 * Tag name to FeedElement for the header or entry being read; cleared after each header and
	 * each entry.
	 */
	private HashMap store;
	/**
	 * An empty value means incoming text is not stored.
	 */
	private String lastTag;
	private FeedRecord info;
	private FeedInfo data;
	private boolean inFeed;
	private boolean inEntry;
	private boolean inAuthor;
	private boolean authorDone;
	/**
	 * These flags are volatile because the parsing thread spins on them while the consumer thread
	 * changes them through resume and cancel.
	 */
	private volatile boolean endDocDone;
	private volatile boolean paused;
	private volatile boolean active;

	public FeedParser()
	{
		inFeed = false;
		inEntry = false;
		inAuthor = false;
		authorDone = false;
		endDocDone = false;
		paused = false;
		active = true;
		lastTag = "";
		attrs = new HashMap();
		store = new HashMap();
	}

	/**
	 * Text for the current tag is appended when the tag already has a stored element; otherwise a
	 * new element is made. A text split into several callbacks therefore accumulates in one
	 * element.
	 */
	public ParseStatus characters(String text)
	{
		FeedElement e = (FeedElement) store.get(lastTag);

		if (lastTag.length() > 0 && e != null) {
			e.appendText(text);
		} else {
			e = new FeedElement(text);
		}

		if (attrs.size() > 0) {
			Iterator it = attrs.entrySet().iterator();
			while (it.hasNext() == true) {
				Map.Entry me = (Map.Entry) it.next();
				e.putAttribute((String) me.getKey(), (String) me.getValue());
			}
		}

		// Author text is stored only after a child element of author has started. For example, the
		// whitespace between <author> and <name> arrives with authorDone still false and is
		// dropped. The text inside <name> is then stored under "author", and author tracking ends
		// there.
		if (inAuthor == true) {
			if (authorDone == true) {
				store.put("author", e);
				inAuthor = false;
				authorDone = false;
				lastTag = "";
			}
		} else if (text.length() > 0 && lastTag.length() > 0) {
			store.put(lastTag, e);
		}

		attrs.clear();
		return new ParseStatus();
	}

	public ParseStatus endDocument()
	{
		// Handles a feed with no entry, where the header was never built at an entry start.
		if (inFeed == true && info == null) {
			FeedElement t = (FeedElement) store.get("title");
			if (t == null) {
				t = new FeedElement();
			}
			FeedElement l = (FeedElement) store.get("link");
			if (l == null) {
				l = new FeedElement();
			}
			FeedElement u = (FeedElement) store.get("updated");
			if (u == null) {
				u = new FeedElement();
			}
			FeedElement a = (FeedElement) store.get("author");
			if (a == null) {
				a = new FeedElement();
			}
			FeedElement i = (FeedElement) store.get("id");
			if (i == null) {
				i = new FeedElement();
			}
			FeedElement fe = (FeedElement) store.get("atws:feedtype");
			if (fe == null) {
				fe = new FeedElement();
			}
			FeedElement cu = (FeedElement) store.get("atws:content_uid");
			if (cu == null) {
				cu = new FeedElement();
			}
			FeedElement au = (FeedElement) store.get("atws:updated");
			if (au == null) {
				au = new FeedElement();
			}
			info = new FeedRecord(t, l, u, a, i, fe, cu, au);
			Map fa = fe.getAttributes();

			String v = (String) fa.get("version");
			// Only a non-empty version attribute on atws:feedtype other than "1.0" fails, with
			// code 7. A missing or empty version passes.
			if (v != null && v.length() > 0 && v.equals("1.0") == false) {
				String m = "unsupported xml version : " + v;
				endDocDone = true;
				return new ParseStatus(7, m);
			}
		}

		// Setting endDocDone releases any waiting loop and makes getEntry return null from now on.
		endDocDone = true;
		return new ParseStatus();
	}

	public ParseStatus endElement(String name)
	{
		if ("author".equals(name) == true) {
			inAuthor = false;
			authorDone = false;
		}
		if ("entry".equals(name) == true) {
			FeedElement t = (FeedElement) store.get("title");
			if (t == null) {
				t = new FeedElement();
			}
			FeedElement i = (FeedElement) store.get("id");
			if (i == null) {
				i = new FeedElement();
			}
			FeedElement l = (FeedElement) store.get("link");
			if (l == null) {
				l = new FeedElement();
			}
			FeedElement s = (FeedElement) store.get("summary");
			if (s == null) {
				s = new FeedElement();
			}
			FeedElement u = (FeedElement) store.get("updated");
			if (u == null) {
				u = new FeedElement();
			}
			FeedElement au = (FeedElement) store.get("atws:updated");
			if (au == null) {
				au = new FeedElement();
			}
			data = new FeedInfo(t, i, l, s, u, au);
			lastTag = "";
			attrs.clear();
			store.clear();
			inEntry = false;
			// The parser thread blocks here until resume, cancel or end of document.
			// Thread.sleep(0, 500000) waits about half a millisecond per check.
			paused = true;

			// wait until the consumer has taken the entry and resumes parsing
			while (paused == true && !endDocDone && active == true) {
				try {
					Thread.sleep(0, 500000);
				} catch (InterruptedException e) {
					// An interrupt restores the flag and marks the document finished, so the
					// consumer sees no further entries.
					Thread.currentThread().interrupt();
					endDocDone = true;
					break;
				}
			}
		} else if (lastTag.equals(name) == true) {
			// Covers elements with attributes but no text, such as <link href="..."/>. No
			// characters call ran, so the attributes are stored here.
			if (attrs.size() > 0) {
				FeedElement e = (FeedElement) store.get(lastTag);
				if (e == null) {
					e = new FeedElement();
				}

				Iterator it = attrs.entrySet().iterator();
				while (it.hasNext() == true) {
					Map.Entry me = (Map.Entry) it.next();
					e.putAttribute((String) me.getKey(), (String) me.getValue());
				}
				store.put(lastTag, e);
				attrs.clear();
			}
			lastTag = "";
		}
		return new ParseStatus();
	}

	public void cancel()
	{
		// Ends any waiting loop and makes getEntry return a null value.
		endDocDone = true;
	}

	public ApiResult getEntry()
	{
		boolean ret = true;
		// The flag is true only while paused on a built header or entry, or after the document
		// ends. Between entries it is false, but the value can still be the previous entry.
		if (paused == false && endDocDone == false) {
			ret = false;
		}

		if (endDocDone == true) {
			return new ApiResult(ret, null);
		}

		return new ApiResult(ret, data);
	}

	public ApiResult getFeed()
	{
		boolean ret = true;
		if (paused == false && endDocDone == false) {
			ret = false;
		}
		// info stays null until the first entry starts or the document ends.
		return new ApiResult(ret, info);
	}

	public void resume()
	{
		// The waiting parse thread notices this within about half a millisecond and continues.
		paused = false;
	}

	public ParseStatus startDocument()
	{
		return new ParseStatus();
	}

	public ParseStatus startElement(String name, HashMap attributes)
	{
		// A <feed> start switches on header tracking; the first <entry> switches to entry tracking
		// for the rest of the document.
		if ("feed".equals(name) == true) {
			inFeed = true;
		} else if ("entry".equals(name) == true) {
			// The header is built only once, on the first entry. Later entries skip straight to
			// entry mode.
			if (info == null) {
				FeedElement t = (FeedElement) store.get("title");
				if (t == null) {
					t = new FeedElement();
				}
				FeedElement l = (FeedElement) store.get("link");
				if (l == null) {
					l = new FeedElement();
				}
				FeedElement u = (FeedElement) store.get("updated");
				if (u == null) {
					u = new FeedElement();
				}
				FeedElement a = (FeedElement) store.get("author");
				if (a == null) {
					a = new FeedElement();
				}
				FeedElement i = (FeedElement) store.get("id");
				if (i == null) {
					i = new FeedElement();
				}
				FeedElement fe = (FeedElement) store.get("atws:feedtype");
				if (fe == null) {
					fe = new FeedElement();
				}
				FeedElement cu = (FeedElement) store.get("atws:content_uid");
				if (cu == null) {
					cu = new FeedElement();
				}
				FeedElement au = (FeedElement) store.get("atws:updated");
				if (au == null) {
					au = new FeedElement();
				}
				info = new FeedRecord(t, l, u, a, i, fe, cu, au);
				Map fa = fe.getAttributes();

				String v = (String) fa.get("version");
				if (v != null && v.length() > 0 && v.equals("1.0") == false) {
					String m = "unsupported xml version : " + v;
					// On an unsupported version this returns before pausing and before switching
					// to entry mode.
					return new ParseStatus(7, m);
				}

				lastTag = "";
				attrs.clear();
				store.clear();
				paused = true;
				// wait until the consumer has taken the feed header and resumes parsing
				while (paused == true && !endDocDone && active == true) {
					try {
						Thread.sleep(0, 500000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						endDocDone = true;
						break;
					}
				}
			}
			inFeed = false;
			inEntry = true;
		} else if (inFeed == true) {
			if ("title".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				// Removing the stored value makes a repeated tag replace the earlier one instead
				// of appending to it.
				store.remove(name);
			} else if ("link".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("updated".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("author".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
				inAuthor = true;
			} else if ("id".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("atws:feedtype".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("atws:content_uid".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("atws:updated".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if (inAuthor == true) {
				authorDone = true;
			} else {
				lastTag = "";
			}
		} else if (inEntry == true) {
			if ("title".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("id".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("link".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("summary".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("updated".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else if ("atws:updated".equals(name) == true) {
				lastTag = name;
				attrs = attributes;
				store.remove(name);
			} else {
				lastTag = "";
			}
		}
		return new ParseStatus();
	}
}
