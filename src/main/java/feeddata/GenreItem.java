package feeddata;

import app.express.Article;
import app.express.ContentEntry;
import app.express.ContentRecord;

/**
 * One row of the genre checklist. status: 1 NEW (offered, not received yet), 2 UP (the server has
 * a newer version), 4 END (no longer offered), 0 up to date.
 */
public final class GenreItem
{
	public final String id;
	public final int source;
	public final String revision;
	public final String title;
	public boolean checked;
	public final int status;
	public final String description;
	public final String detailsPageUrl;
	public final long lastUpdated;
	public final boolean examplesAvailable;

	private GenreItem( ContentEntry entry, int status )
	{
		Article remote = entry.getRemote();
		ContentRecord content = entry.getContent();
		this.id = entry.getUid();
		this.source = entry.getType();
		this.revision = entry.getFilename();
		this.title = entry.getTitle();
		this.checked = entry.isEnabled();
		this.status = status;
		this.description = remote != null && remote.getSummary() != null ? remote.getSummary() : "";
		this.detailsPageUrl = remote != null && remote.getUrl() != null ? remote.getUrl() : "";
		this.lastUpdated = content != null ? content.getLastFedAt() : remote.getPublished();
		this.examplesAvailable = content != null && ( remote == null || remote.isRead() );
	}

	/**
	 * @param feedEnded true when the whole feed has ended (result 500): every genre shows END.
	 */
	public static GenreItem from( ContentEntry entry, boolean feedEnded )
	{
		int status;
		if( feedEnded ) {
			status = 4;
		} else {
			switch( entry.getState() ) {
			case 4:
				status = 1;
				break;
			case 3:
				status = 2;
				break;
			case 1:
				status = 4;
				break;
			default:
				status = 0;
			}
		}
		return new GenreItem( entry, status );
	}
}
