/*
 * Drives one download through a FeedClient2 and reduces its outcome to a status: 0 on client
 * result 1, 1 when the process state reads 3 or 4 after a download, otherwise a mapped error
 * number. execute passes this object to feedClient.download, keeps the client's session id in
 * response, and repeats the download under its retry rules before mapping whatever result is left.
 */
package app.feed;

import com.taltero.mobile.core.common.LogHelper;

public final class FeedDownloadProcess extends FeedDownload {

	private String localPath;
	private String username;
	private String response;
	public boolean retry;

	public FeedDownloadProcess(FeedClient2 feedClient, String url,
			String localPath) {
		super(feedClient, url, -1, 0);
		this.localPath = localPath;
		retry = false;
	}

	@Override
	public long getDoneBytes() {
		if (request != null) {
			return request.getBytesSent();
		} else {
			return totalBytes;
		}
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getResponse() {
		return response;
	}

	@Override
	public long getTotalBytes() {
		if (request != null) {
			return request.getBytesReceived();
		} else {
			return doneBytes;
		}
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int execute() {
		int result = feedClient.download(this);
		int state = getState();
		// State is checked after every download, so a cancel raised during the call wins over
		// whatever result the call returned.
		if (state == 3 || state == 4) {
			LogHelper.logInfoTagged("ATOK FEED", "FeedDownloadProcess.worker : cancel");
			return 1;
		}
		if (result == 1) {
			response = feedClient.getSessionId();
			return 0;
		} else if (result == 2) {
			// Result 2 still records the session id but falls through to the retry loop instead of
			// returning.
			response = feedClient.getSessionId();
		}
		// result 4 is retried once after a short wait, result 2 up to three times
		boolean waited = false;
		// With the precedence as written, a 4 can be repeated again after an intervening 2,
		// because each 2 clears waited; attempt only limits repeats of 2.
		for (int attempt = 0; !waited && result == 4 || result == 2
				&& attempt < 3; attempt++) {
			if (result == 4) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				// retry is set before each repeat: true when it follows a 2, false after the
				// one-second wait for a 4.
				retry = false;
				waited = true;
			} else {
				retry = true;
				waited = false;
			}
			result = feedClient.download(this);
			if (getState() == 3 || getState() == 4) {
				LogHelper.logInfoTagged("ATOK FEED", "FeedDownloadProcess.worker : cancel");
				return 1;
			}
			if (result == 1) {
				return 0;
			}
			if ((result != 2 && result != 4) || (waited && result == 4)) {
				break;
			}
			if (result == 2
					&& feedClient.getSessionId().length() > 0) {
				response = feedClient.getSessionId();
			}
		}

		if (result != 1) {
			int error;
			// Example: a final 3 becomes 100, a 4 still left after its wait becomes 3, and any
			// unlisted code, including a 2 that outlasted its retries, becomes 16.
			switch (result) {
			case 3:
				error = 100;
				break;

			case 4:
				error = 3;
				break;

			case 5:
				error = 4;
				break;

			case 6:
				error = 5;
				break;

			case 7:
				error = 7;
				break;

			case 8:
				error = 9;
				break;

			case 9:
				error = 17;
				break;

			case 10:
				error = 10;
				break;

			case 11:
				error = 6;
				break;

			case 12:
				error = 8;
				break;

			case 16:
				error = 13;
				break;

			case 18:
				error = 15;
				break;

			case 19:
				error = 14;
				break;

			default:
				error = 16;
				break;
			}
			LogHelper.logInfoTagged("ATOK FEED", "FeedDownloadProcess.worker : result error " + result);
			return error;
		} else {
			return 0;
		}
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
