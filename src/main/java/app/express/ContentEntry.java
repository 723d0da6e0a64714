/*
 * Combines a locally stored ContentRecord with an optional remote Article into one list entry.
 * Getters prefer the remote values and fall back to the record. The state is fixed at construction
 * by comparing the two.
 */
package app.express;

public final class ContentEntry implements Titled {

	private final ContentRecord content;
	private final Article remote;
	private final int state;

	ContentEntry(ContentRecord content) {
		// Leaves remote null and state 0, a value outside the 1–4 range that stateOf returns.
		this(content, null, 0);
	}

	private ContentEntry(ContentRecord content, Article remote, int state) {
		this.content = content;
		this.remote = remote;
		this.state = state;
	}

	// 1: no remote, 2: up to date, 3: remote is newer, 4: remote only
	private static int stateOf(ContentRecord content,
			Article remote) {
		if (remote == null) {
			return 1;
		}
		if (content == null) {
			return 4;
		}
		// Example: lastFedAt 100 and published 150 give 3 (remote is newer), while equal values
		// give 2.
		return content.getLastFedAt() < remote.getPublished() ? 3 : 2;
	}

	/**
	 * @param remote - acceptable null.
	 */
	public static final ContentEntry of(ContentRecord content, Article remote) {
		// Returns null instead of an entry when both sides are absent, so every entry built here
		// has at least one source.
		if (content == null && remote == null) {
			return null;
		}
		int state = stateOf(content, remote);
		return new ContentEntry(content, remote, state);
	}

	public String getFilename() {
		// For entries with a remote, the author fills the filename slot, which matches what
		// insertReceivedContent writes to the filename column.
		return remote != null ? remote.getAuthor() : content.getFilename();
	}

	public String getUid() {
		return remote != null ? remote.getId() : content.getUid();
	}

	public ContentRecord getContent() {
		return content;
	}

	/**
	 * @return - may be null.
	 */
	public Article getRemote() {
		return remote;
	}

	public int getType() {
		return remote != null ? remote.getKind() : content.getType();
	}

	/**
	 * @return one of the states described at stateOf
	 */
	public int getState() {
		return state;
	}

	public boolean isEnabled() {
		// Remote-only entries always count as disabled.
		return content != null ? content.isEnabled() : false;
	}

	@Override
	public String getTitle() {
		return remote != null ? remote.getTitle() : content.getTitle();
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
