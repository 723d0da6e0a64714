/*
 * Collects the text and attributes of known feed and entry tags from SAX-style start, characters
 * and end callbacks into a map keyed by tag name, then packs them into a FeedSettings header when
 * the first entry opens (or at document end) and into a FeedDetail at each entry close. After
 * producing either, the parsing thread polls until another thread calls resume, so the consumer
 * reads getFeedResult or takeEntryResult and then resumes. abort or an interrupt sets done, which
 * ends any wait, keeps later waits from blocking and makes takeEntryResult return no entry.
 */
package app.feed;

import app.net.ApiResult;
import java.util.HashMap;
import java.util.Iterator;

public final class FeedParseHandler
{
	private volatile FeedSettings feedInfo;
	/**
	 * Only the latest closed entry is kept, so it must be read before resume lets the next one
	 * replace it.
	 */
	private volatile FeedDetail entryInfo;
	private boolean inFeed = false;
	private boolean inEntry = false;
	private boolean inAuthor = false;
	private boolean inAuthorChild = false;
	private volatile boolean done = false;
	/**
	 * false means a built header or entry is waiting to be taken; resume sets it true to release
	 * the parsing thread.
	 */
	private volatile boolean ready = true;
	private volatile boolean aborted = false;
	/**
	 * Tag whose text is being collected; empty means incoming character data is ignored.
	 */
	private String currentTag = "";
	/**
	 * Attributes of the tag just opened, attached to its element with the first text chunk or, for
	 * a tag with no text, at its end.
	 */
	private HashMap pendingAttrs = new HashMap();
	/**
	 * Collected elements by tag name; cleared after each header or entry is built so entries never
	 * share values.
	 */
	private HashMap elements = new HashMap();

	public ParseStatus startElement(String name, HashMap attrs)
	{
		if ("feed".equals(name))
		{
			inFeed = true;
		}
		else if ("entry".equals(name))
		{
			// The header is built only once, at the first entry; header tags that never appeared
			// become empty elements so FeedSettings never receives null.
			if (feedInfo == null)
			{
				FeedElement title = (FeedElement)elements.get("title");
				if (title == null)
				{
					title = new FeedElement();
				}

				FeedElement link = (FeedElement)elements.get("link");
				if (link == null)
				{
					link = new FeedElement();
				}

				FeedElement updated = (FeedElement)elements.get("updated");
				if (updated == null)
				{
					updated = new FeedElement();
				}

				FeedElement author = (FeedElement)elements.get("author");
				if (author == null)
				{
					author = new FeedElement();
				}

				FeedElement id = (FeedElement)elements.get("id");
				if (id == null)
				{
					id = new FeedElement();
				}

				FeedElement feedtype = (FeedElement)elements.get("atws:feedtype");
				if (feedtype == null)
				{
					feedtype = new FeedElement();
				}

				FeedElement content_uid = (FeedElement)elements.get("atws:content_uid");
				if (content_uid == null)
				{
					content_uid = new FeedElement();
				}

				FeedElement wordlist_type = (FeedElement)elements.get("atws:wordlist_type");
				if (wordlist_type == null)
				{
					wordlist_type = new FeedElement();
				}

				FeedElement updated_atws = (FeedElement)elements.get("atws:updated");
				if (updated_atws == null)
				{
					updated_atws = new FeedElement();
				}

				feedInfo = new FeedSettings(
					title,
					link,
					updated,
					author,
					id,
					feedtype,
					content_uid,
					wordlist_type,
					updated_atws
				);

				// Only the version attribute of atws:feedtype is checked: missing, empty or 1.0
				// passes, while for example 2.0 returns code 7 before the header state is cleared
				// or inEntry set.
				String version = (String)feedtype.getAttributes().get("version");
				if ((version != null) && (version.length() > 0) && !version.equals("1.0"))
				{
					String message = (new StringBuilder())
						.append("unsupported xml version : ").append(version).toString();
					return new ParseStatus(7, message);
				}

				currentTag = "";
				pendingAttrs.clear();
				elements.clear();
				ready = false;

				// wait until the feed header has been taken by the consumer
				while (!ready && !done && !aborted)
				{
					try
					{
						// Polls every 500000 ns, half a millisecond, instead of blocking on a
						// lock.
						Thread.sleep(0L, 500000);
					}
					catch (InterruptedException ex)
					{
						// Restores the interrupt flag and marks the parse done, which ends this
						// wait and every later one.
						Thread.currentThread().interrupt();
						done = true;
						break;
					}
				}
			}

			inFeed = false;
			inEntry = true;
		} else
		if (inFeed)
		{
			if ("title".equals(name) || "link".equals(name) || "updated".equals(name) || "author".equals(name) || "id".equals(name) || "atws:feedtype".equals(name) || "atws:content_uid".equals(name) || "atws:wordlist_type".equals(name) || "atws:updated".equals(name))
			{
				if ("author".equals(name))
				{
					inAuthor = true;
				}
				currentTag = name;
				pendingAttrs = attrs;
				// Dropping the earlier value makes a repeated tag start over instead of appending
				// to its previous text.
				elements.remove(name);
			}
			else
			if (inAuthor)
			{
				// Inside author, currentTag stays author and the first child only raises this
				// flag, so author takes the first text chunk of that child, for example abc from a
				// name child holding abc.
				inAuthorChild = true;
			} else
			{
				// Text of unlisted header tags is ignored.
				currentTag = "";
			}
		} else
		if (inEntry)
		{
			// Same collection rule for entry fields; header-only tags such as author are not
			// listed, so their text inside an entry is dropped.
			if ("title".equals(name) || "id".equals(name) || "link".equals(name) || "summary".equals(name) || "updated".equals(name) || "atws:word_id".equals(name) || "atws:word".equals(name) || "atws:reading".equals(name) || "atws:style".equals(name) || "atws:comment".equals(name) || "atws:wordtype".equals(name) || "atws:action".equals(name) || "atws:announce".equals(name) || "atws:updated".equals(name))
			{
				currentTag = name;
				pendingAttrs = attrs;
				elements.remove(name);
			} else
			{
				currentTag = "";
			}
		}
		return new ParseStatus();
	}

	public ParseStatus characters(String body)
	{
		FeedElement item = (FeedElement)elements.get(currentTag);
		// SAX may split one text node over several calls, so later chunks append to the element
		// already stored for currentTag.
		if ((currentTag.length() > 0) && (item != null))
		{
			item.appendText(body);
		} else
		{
			// This fresh element is stored below only when the chunk is non-empty and a tag is
			// current; otherwise it is discarded.
			item = new FeedElement(body);
		}
		// Attributes ride on the first chunk and are then cleared, so later chunks of the same tag
		// add none.
		if (pendingAttrs.size() > 0)
		{
			for (Iterator it = pendingAttrs.entrySet().iterator(); it.hasNext();)
			{
				java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
				item.putAttribute((String)entry.getKey(), (String)entry.getValue());
			}

		}
		// Text directly inside author, such as whitespace before its child, is not stored; the
		// first chunk inside a child becomes author and ends author handling.
		if (inAuthor)
		{
			if (inAuthorChild)
			{
				elements.put("author", item);
				inAuthor = false;
				inAuthorChild = false;
				currentTag = "";
			}
		} else
		if (body.length() > 0 && currentTag.length() > 0)
		{
			elements.put(currentTag, item);
		}
		pendingAttrs.clear();
		return new ParseStatus();
	}

	public ParseStatus endElement(String name)
	{
		// Clearing here also covers an author whose children carried no text.
		if ("author".equals(name))
		{
			inAuthor = false;
			inAuthorChild = false;
		}
		if ("entry".equals(name))
		{
			// Every missing entry tag becomes an empty element, so FeedDetail never gets a null
			// field.
			FeedElement title = (FeedElement)elements.get("title");
			if (title == null)
			{
				title = new FeedElement();
			}

			FeedElement id = (FeedElement)elements.get("id");
			if (id == null)
			{
				id = new FeedElement();
			}

			FeedElement link = (FeedElement)elements.get("link");
			if (link == null)
			{
				link = new FeedElement();
			}

			FeedElement summary = (FeedElement)elements.get("summary");
			if (summary == null)
			{
				summary = new FeedElement();
			}

			FeedElement updated = (FeedElement)elements.get("updated");
			if (updated == null)
			{
				updated = new FeedElement();
			}

			FeedElement atwsWordId = (FeedElement)elements.get("atws:word_id");
			if (atwsWordId == null)
			{
				atwsWordId = new FeedElement();
			}

			FeedElement atwsWord = (FeedElement)elements.get("atws:word");
			if (atwsWord == null)
			{
				atwsWord = new FeedElement();
			}

			FeedElement atwsReading = (FeedElement)elements.get("atws:reading");
			if (atwsReading == null)
			{
				atwsReading = new FeedElement();
			}

			FeedElement atwsStyle = (FeedElement)elements.get("atws:style");
			if (atwsStyle == null)
			{
				atwsStyle = new FeedElement();
			}

			FeedElement atwsComment = (FeedElement)elements.get("atws:comment");
			if (atwsComment == null)
			{
				atwsComment = new FeedElement();
			}

			FeedElement atwsWordType = (FeedElement)elements.get("atws:wordtype");
			if (atwsWordType == null)
			{
				atwsWordType = new FeedElement();
			}

			FeedElement atwsAction = (FeedElement)elements.get("atws:action");
			if (atwsAction == null)
			{
				atwsAction = new FeedElement();
			}

			FeedElement atwsAnnounce = (FeedElement)elements.get("atws:announce");
			if (atwsAnnounce == null)
			{
				atwsAnnounce = new FeedElement();
			}

			FeedElement updated_atws = (FeedElement)elements.get("atws:updated");
			if (updated_atws == null)
			{
				updated_atws = new FeedElement();
			}

			entryInfo = new FeedDetail(
				title,
				id,
				link,
				summary,
				updated,
				atwsWordId,
				atwsWord,
				atwsReading,
				atwsStyle,
				atwsComment,
				atwsWordType,
				atwsAction,
				atwsAnnounce,
				updated_atws
			);

			currentTag = "";
			pendingAttrs.clear();
			elements.clear();
			inEntry = false;
			// The entry is now published; the parsing thread holds below until resume, so each
			// entry must be taken before the next can be built.
			ready = false;

			// wait until the entry has been taken by the consumer
			while (!ready && !done && !aborted)
			{
				try
				{
					Thread.sleep(0L, 500000);
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					done = true;
					break;
				}
			}
		}
		else
		if (currentTag.equals(name))
		{
			// Attributes still pending mean the tag had no text, so a link tag carrying only
			// href=u is stored with empty text and that one attribute.
			if (pendingAttrs.size() > 0)
			{
				FeedElement el = (FeedElement)elements.get(currentTag);
				if (el == null)
				{
					el = new FeedElement();
				}
				for (Iterator it = pendingAttrs.entrySet().iterator(); it.hasNext();)
				{
					java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
					el.putAttribute((String)entry.getKey(), (String)entry.getValue());
				}

				elements.put(currentTag, el);
				pendingAttrs.clear();
			}
			currentTag = "";
		}
		return new ParseStatus();
	}

	public void abort()
	{
		done = true;
	}

	public ApiResult takeEntryResult()
	{
		// The flag is true while an item waits to be taken or once parsing is done; after done the
		// entry is always null, so true with null marks the end.
		boolean pending = !ready || done;
		if (done)
		{
			return new ApiResult(Boolean.valueOf(pending), null);
		} else
		{
			return new ApiResult(Boolean.valueOf(pending), entryInfo);
		}
	}

	public ApiResult getFeedResult()
	{
		// The header is still null if no entry has started and the document has not ended.
		boolean pending = !ready || done;
		return new ApiResult(Boolean.valueOf(pending), feedInfo);
	}

	/**
	 * Call only after reading the current header or entry, since the parsing thread then moves on
	 * and overwrites it.
	 */
	public void resume()
	{
		ready = true;
	}

	public ParseStatus startDocument()
	{
		return new ParseStatus();
	}

	public ParseStatus endDocument()
	{
		// A feed with no entries never reaches the entry branch, so the header is built here with
		// the same empty defaults and version check.
		if (inFeed && feedInfo == null)
		{
			FeedElement title = (FeedElement)elements.get("title");
			if (title == null)
			{
				title = new FeedElement();
			}
			FeedElement link = (FeedElement)elements.get("link");
			if (link == null)
			{
				link = new FeedElement();
			}
			FeedElement updated = (FeedElement)elements.get("updated");
			if (updated == null)
			{
				updated = new FeedElement();
			}
			FeedElement author = (FeedElement)elements.get("author");
			if (author == null)
			{
				author = new FeedElement();
			}
			FeedElement id = (FeedElement)elements.get("id");
			if (id == null)
			{
				id = new FeedElement();
			}
			FeedElement feedtype = (FeedElement)elements.get("atws:feedtype");
			if (feedtype == null)
			{
				feedtype = new FeedElement();
			}
			FeedElement content_uid = (FeedElement)elements.get("atws:content_uid");
			if (content_uid == null)
			{
				content_uid = new FeedElement();
			}
			FeedElement wordlist_type = (FeedElement)elements.get("atws:wordlist_type");
			if (wordlist_type == null)
			{
				wordlist_type = new FeedElement();
			}
			FeedElement updated_atws = (FeedElement)elements.get("atws:updated");
			if (updated_atws == null)
			{
				updated_atws = new FeedElement();
			}

			feedInfo = new FeedSettings(
				title,
				link,
				updated,
				author,
				id,
				feedtype,
				content_uid,
				wordlist_type,
				updated_atws
			);

			String version = (String)feedtype.getAttributes().get("version");
			if ((version != null) && (version.length() > 0) && 
					!version.equals("1.0"))
			{
				String message = (new StringBuilder())
					.append("unsupported xml version : ").append(version).toString();
				// done is set on both exits so a consumer polling for results sees that parsing
				// finished.
				done = true;
				return new ParseStatus(7, message);
			}
		}
		done = true;
		return new ParseStatus();
	}
}
