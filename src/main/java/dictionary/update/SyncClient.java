/*
 * Talks to a remote file store over HTTP for the sync feature. login or renewSession sends
 * credentials to an auth endpoint, and the headers of a 301 reply supply the user, session id and
 * a data root, which are kept in credentials. Storage calls prefix that root to paths under a
 * fixed app-data tree, split by group folder and data-type folder. Each call runs through a fresh
 * HttpRequest2 built from the shared client, and the transport status and HTTP code become small
 * int result codes. Uploads and publishes fill a .tmp directory with content and a lockfile, then
 * move it onto the final name.
 */
package dictionary.update;

import android.text.TextUtils;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;

/**
 * Client for the sync storage server.
 */
public final class SyncClient {

	/**
	 * Base connection that each request method copies into a new HttpRequest2 before setting the
	 * user and session on the copy.
	 */
	private final HttpRequest2 client;
	/**
	 * User name, session hash and data root. setCredentials, login and renewSession replace it as
	 * a whole, and most request methods read it both to authenticate and to prefix paths.
	 */
	private DictionaryResource credentials;
	private DictionaryRecord terminal;
	/**
	 * Number appended to "group" to choose the folder under the sync tree. Changing it moves the
	 * target of later path-building calls, but checkMobileFolder and checkTangoFolder take their
	 * own group id.
	 */
	private int groupId;
	/**
	 * Chooses the folder name through dataTypeFolder; values outside 1 to 5 fall back to the same
	 * folder as 1.
	 */
	private int dataType;

	/**
	 * The root-based calls return 12 whenever getTag() is empty; login and renewSession are
	 * the only places here that store a data root taken from the server.
	 */
	public SyncClient(HttpRequest2 client, int groupId, int dataType) {
		this.client = client;
		this.credentials = new DictionaryResource("", "");
		this.terminal = new DictionaryRecord("", 1, "", "", "");
		this.groupId = groupId;
		this.dataType = dataType;
	}

	/**
	 * Sends method code 7 through sendDavRequest, which prefixes the data root to both paths; copy
	 * differs only in sending 6.
	 */
	private final ApiResult move(final String sourceEntry, final String destinationEntry) {
		return sendDavRequest(7, sourceEntry, destinationEntry);
	}

	/**
	 * Sends a request with an empty body, for the reads, creates and deletes below.
	 */
	private final ApiResult sendRequest(String entry, int httpMethod) {
		byte[] body = new byte[0];
		return sendRequestWithBody(entry, httpMethod, body);
	}

	/**
	 * Builds a fresh request around the shared client, attaches the stored user and session hash,
	 * and executes in mode 1. The caller has already prefixed the data root to entry, except for
	 * fixed endpoints such as the server clock.
	 */
	private final ApiResult sendRequestWithBody(String entry, int httpMethod, byte[] body) {
		HttpRequest2 request = new HttpRequest2(client);
		ApiRequest requestData = new ApiRequest(httpMethod, entry, new ArrayList<String>(1), 
				body, 0, new ArrayList<String>(1), "");
		String user = credentials.getName();
		String sid = credentials.getHash();
		request.setResponse(user, sid);
		return request.execute(requestData, 1);
	}

	/**
	 * Pulls three values from the header lines of a login reply, in a fixed order: the user-name
	 * header, the hex session value from Set-Cookie, and the Location header, which becomes the
	 * data root (tag). If any one is missing, the result is FALSE with an empty resource, so
	 * callers never store a partial set. Example: headers with a user and a cookie but no Location
	 * give FALSE.
	 */
	private static final ApiResult parseLoginResponse(ArrayList<String> headers) {
		final Pattern userPattern = Pattern.compile("^X-JS-IdiskUsername:\\s*(.*)\\s*$", Pattern.CASE_INSENSITIVE);
		final Pattern sessionPattern = Pattern.compile(
				"^Set-Cookie:\\s*idisk_session=([0-9a-f]*).*$", Pattern.CASE_INSENSITIVE);
		final Pattern locationPattern = Pattern.compile("^Location:\\s*(.*)$", Pattern.CASE_INSENSITIVE);
		DictionaryResource resource = new DictionaryResource("", "", "");
		ApiResult result;
		String theUser;
		String theSid;
		String theTag;
		result = matchHeader(headers, userPattern);
		if (! (Boolean) result.status) {
			return new ApiResult(Boolean.FALSE, resource);
		}
		theUser = (String) result.value;
		result = matchHeader(headers, sessionPattern);  // current sid
		if (! (Boolean) result.status) {
			return new ApiResult(Boolean.FALSE, resource);
		}
		theSid = (String) result.value;
		result = matchHeader(headers, locationPattern);
		if (! (Boolean) result.status) {
			return new ApiResult(Boolean.FALSE, resource);
		}
		theTag = (String) result.value;
		resource = new DictionaryResource(theUser, theSid, theTag);
		return new ApiResult(Boolean.TRUE, resource);
	}

	/**
	 * Maps the data type to its folder name; unknown values, including 0 and negatives, fall back
	 * to the folder for type 1.
	 */
	private static final String dataTypeFolder(int dataType) {
		switch (dataType) {
		case 1:
			return "dic";
		case 2:
			return "env";
		case 3:
			return "favorite";
		case 4:
			return "mobile";
		case 5:
			return "tango";
		default:
			return "dic";
		}
	}

	/**
	 * Example: group 3 gives "group3"; a negative id keeps its minus sign, as in "group-1".
	 */
	private static final String groupFolder(int groupId) {
		return "group" + Integer.toString(groupId);
	}

	/**
	 * Reads the whole file into memory and sends it through putContent. Returns 7 when the file is
	 * missing, or when an IOException occurs before putContent runs, because result starts at 7;
	 * otherwise returns the code from putContent. The array size is the file length cast to int,
	 * and a single read call fills it.
	 */
	private final int uploadFileContent(String filePath, File toUpload) {
		int result = 7;
		FileInputStream stream = null;
		if (! toUpload.exists()) {
			return 7;
		}
		try {
			byte[] content = new byte[(int)toUpload.length()];
			stream = new FileInputStream(toUpload);
	        stream.read(content);
			result = putContent(filePath, content);
		} catch (IOException e) {
			LogHelper.logWarningTagged("uploadFile", e.getMessage());
		} finally {
			// Closing in finally releases the file handle even after a failed read; close errors
			// are only logged.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LogHelper.logWarningTagged("uploadFile", e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Uploads bytes to root + filePath with method code 3. Transport statuses 3, 4, 6 and 9 map to
	 * 2, 13, 8 and 7. Any other status reads the HTTP code: 201 or 204 gives 1, anything else
	 * gives 6, and a missing response object gives 7. Example: transport status 1 with HTTP 204
	 * yields 1; with HTTP 500 it yields 6.
	 */
	private final int putContent(String filePath, byte[] content) {
		int result;
		String root = credentials.getTag();
		if (root.length() == 0) {
			result = 12;
		} else {
			String entry = root + filePath;
			ApiResult apiResult = sendRequestWithBody(entry, 3, content);
			switch ((Integer) apiResult.status) {
			case 3:
				result = 2;
				break;
			case 4:
				result = 13;
				break;
			case 6:
				result = 8;
				break;
			case 9:
				result = 7;
				break;
			default:
				if (apiResult.value == null) {
					result = 7;
				} else {
					int code = ((ApiRequest) apiResult.value).getStatusCode();
					switch (code) {
					case HttpURLConnection.HTTP_CREATED: // fall through
					case HttpURLConnection.HTTP_NO_CONTENT:
						result = 1;
						break;
					default:
						result = 6;
						break;
					}
				}
				break;
			}
		}
		return result;
	}

	private final int putString(String filePath, String content) {
		// getBytes() encodes with the platform default charset; an empty string uploads a
		// zero-length body.
		int result = putContent(filePath, content.getBytes());
		return result;
	}

	/**
	 * Shared by copy and move. Both paths get the data root prefixed, and the destination goes out
	 * as a "Destination" header line built by buildRequest. Returns the raw ApiResult so each
	 * caller maps the codes itself. An empty root short-circuits with status 12 before any network
	 * use.
	 */
	private final ApiResult sendDavRequest(int request, String sourcePath, String destinationPath) {
		int result;
		String root = credentials.getTag();
		if (root.length() == 0) {
			result = 12;
			return new ApiResult(result);
		}
		String entry = root + sourcePath;
		String destinationEntry = root + destinationPath;
		Map<String, String> customHeaders = new HashMap<String, String>(1);
		customHeaders.put("Destination", destinationEntry);
		ApiRequest requestData = buildRequest(entry, request, customHeaders, "");
		String user = credentials.getName();
		String sid = credentials.getHash();
		HttpRequest2 req = new HttpRequest2(client);
		req.setResponse(user, sid);
		return req.execute(requestData, 1);
	}

	/**
	 * True only for a nonempty string whose UTF-8 byte count equals its char count, so every char
	 * lies in the range 0 to 127. Example: "abc" gives 3 == 3, true; a string holding one accented
	 * letter has 1 char but 2 bytes, false.
	 */
	private static final boolean isValidUtf8(String value) {
		boolean result = false;
		try {
			int lng1 = value.length();
			int lng2 = value.getBytes("UTF-8").length;
			if (lng1 == lng2 && lng1 != 0) {
				result = true;
			}
		} catch (UnsupportedEncodingException e) {
			;
		}
		return result;
	}

	/**
	 * Same mapping as putContent without the root check, applied to the result of copy or move:
	 * 201 or 204 is success, and other HTTP codes give 6.
	 */
	private final int toResultCode(ApiResult apiResult) {
		int result;
		switch ((Integer) apiResult.status) {
		case 3:
			result = 2;
			break;
		case 4:
			result = 13;
			break;
		case 6:
			result = 8;
			break;
		case 9:
			result = 7;
			break;
		default:
			if (apiResult.value == null) {
				result = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_CREATED: // fall through
				case HttpURLConnection.HTTP_NO_CONTENT:
					result = 1;
					break;
				default:
					result = 6;
					break;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Probes a path with method code 1 and reads the listing body. On HTTP 200 the first line
	 * containing "<vfs:member" decides: if whitespace follows the tag, the path exists (1),
	 * otherwise 18. A 200 with no such line is also 18, and 404 gives 10. Example: a line
	 * "<vfs:member xlink:href=..." yields 1, while "<vfs:members>" yields 18.
	 */
	private final int checkExists(String path) {
		int result;
		String root = credentials.getTag();
		if (root.length() == 0) {
			result = 12;
			return result;
		}
		String entry = root + path;
		ApiResult apiResult = sendRequest(entry, 1);
		switch ((Integer) apiResult.status) {
		case 3:
			result = 2;
			break;
		case 4:
			result = 13;
			break;
		case 6:
			result = 8;
			break;
		case 9:
			result = 7;
			break;
		default:
			if (apiResult.value == null) {
				result = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_OK:
					String[] lines = (String[]) ((ApiRequest) apiResult.value).getBody();
					for (String line : lines) {
						if (line.contains("<vfs:member")) {
							String pattern = "<vfs:member\\s";
							Pattern regex = Pattern.compile(pattern);
							Matcher matcher = regex.matcher(line);
							if (matcher.find()) {
								result = 1;
							} else {	// parse error
								result = 18;
							}
							// Only the first line that contains the tag is examined; returning
							// here skips the fallback 18 below.
							return result;
						}
					}
					result = 18;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					result = 10;
					break;
				default:
					result = 6;
					break;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Copies source to target on the server with method code 6 through sendDavRequest; root
	 * handling matches move.
	 */
	private final ApiResult copy(String sourcePath, String targetPath) {
		return sendDavRequest(6, sourcePath, targetPath);
	}

	/**
	 * Turns each map entry into a "Key: value" header line; a null map gives no headers, and a
	 * null body becomes empty. HashMap does not keep insertion order, which does not matter for
	 * the single header sendDavRequest passes.
	 */
	private ApiRequest buildRequest(String entry, int httpMethod, Map<String, String> customHeaders, String body) {
		ArrayList<String> header = new ArrayList<String>();
		if (customHeaders != null) {
			for (String key: customHeaders.keySet()) {
				String value = customHeaders.get(key);
				header.add(key + ": " + value);
			}
		}
		if (body == null) {
			body = "";
		}
		ApiRequest requestData = new ApiRequest(
				httpMethod, entry, header, body, 0, new ArrayList<String>(), "");
		return requestData;
	}

	/**
	 * Creates a collection at root + entry with method code 8. HTTP 201 and 405 both count as
	 * success, so calling this on a folder that already exists returns 1, and ensureRootFolders
	 * depends on that when it walks the parent chain.
	 */
	private final int createDirectory(String entry) {
		int result;
		String root = credentials.getTag();
		if (root.length() == 0) {
			result = 12;
			return result;
		}
		entry = root + entry;
		ApiResult apiResult = sendRequest(entry, 8);
		switch ((Integer) apiResult.status) {
		case 3:
			result = 2;
			break;
		case 4:
			result = 13;
			break;
		case 6:
			result = 8;
			break;
		case 9:
			result = 7;
			break;
		default:
			if (apiResult.value == null) {
				result = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_CREATED:
					result = 1;
					break;
				case HttpURLConnection.HTTP_BAD_METHOD:
					// collection already exists
					result = 1;
					break;
				default:
					result = 6;
					break;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Example: with group 3, buildPath("tango", "a") gives
	 * ".AppData/WelraLin/ATOK/Sync/group3/tango/a". The data root is prepended later with no
	 * separator added.
	 */
	private final String buildPath(String root, String filename) {
		StringBuilder builder = new StringBuilder();
		builder.append(".AppData/WelraLin/ATOK/Sync/");
		// Reads the groupId field at call time, so setGroupId between calls changes the target
		// folder.
		builder.append(SyncClient.groupFolder(getGroupId()));
		builder.append('/');
		builder.append(root);
		builder.append('/');
		builder.append(filename);
		return builder.toString();
	}

	/**
	 * Deletes root + filePath with method code 9: HTTP 204 gives 1, 404 gives 18 rather than
	 * success, and other codes give 6.
	 */
	private final int deleteFile(String filePath) {
		int result;
		String root = credentials.getTag();
		if (root.length() == 0) {
			result = 12;
			return result;
		}
		String entry = root + filePath;
		ApiResult apiResult = sendRequest(entry, 9);
		switch ((Integer) apiResult.status) {
		case 3:
			result = 2;
			break;
		case 4:
			result = 13;
			break;
		case 6:
			result = 8;
			break;
		case 9:
			result = 7;
			break;
		default:
			if (apiResult.value == null) {
				result = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_NO_CONTENT:
					result = 1;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					result = 18;
					break;
				default:
					result = 6;
					break;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Lists a path with method code 1. On HTTP 200 it returns status 1 paired with the raw body
	 * lines, which listMemberNames then parses. Transport failures map as in putContent, 404 gives
	 * 18, and no error result carries body lines.
	 */
	private final ApiResult listEntries(String path) {
		String root = credentials.getTag();
		if (root.length() == 0) {
			return new ApiResult(12, null);
		}
		String entry = root + path;
		ApiResult apiResult = sendRequest(entry, 1);
		switch ((Integer) apiResult.status) {
		case 3:
			return new ApiResult(2, null);
		case 4:
			return new ApiResult(13, null);
		case 6:
			return new ApiResult(8, null);
		case 9:
			return new ApiResult(7, null);
		default:
			if (apiResult.value == null) {
				return new ApiResult(7);
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_OK: {
					String[] lines = (String[]) ((ApiRequest) apiResult.value).getBody();
					return new ApiResult(1, lines);
				}
				case HttpURLConnection.HTTP_NOT_FOUND:
					return new ApiResult(18);
				default:
					return new ApiResult(6);
				}
			}
		}
	}

	/**
	 * Returns the part of uri after the first occurrence of base, with one leading and one
	 * trailing slash removed, or an empty string when base is absent. Example: uri "/root/a/b/"
	 * with base "a" gives "/b/", then "b".
	 */
	private static final String relativePath(String uri, String base) {
		int index = uri.indexOf(base);
		if (index == -1) {
			return "";
		}
		String path = uri.substring(index + base.length());
		StringBuilder builder = new StringBuilder(path);
		if (path.length() != 0 
				&& path.charAt(0) == '/') { // delete leading slash
			builder = builder.deleteCharAt(0);
			path = builder.toString();
		}
		if (path.length() != 0 
				&& path.charAt(path.length() - 1) == '/') { // delete trailing slash
			// path was reassigned after the leading slash was dropped, so its last index matches
			// the builder's length.
			builder = builder.deleteCharAt(path.length() - 1);
			path = builder.toString();
		}
		return path;
	}

	// returns the first group of the first matching header
	private static final ApiResult matchHeader(ArrayList<String> headers, Pattern pattern) {
		// matches() needs the pattern to cover the whole header line. The result's status is the
		// found flag and its value the captured text, which is empty when nothing matched.
		StringBuilder buffer = new StringBuilder();
		boolean found = false;
		for (String value : headers) {
			Matcher m = pattern.matcher(value);
			if (m.matches()) {
				found = true;
				buffer.append(m.group(1));
				break;
			}
		}
		return new ApiResult(found, buffer.toString());
	}

    /**
     * Copies the group's "mobile" folder onto its "tango" folder and reports the outcome. 201 or
     * 204 gives 1, 404 gives 20 and other HTTP codes give 6, with transport failures mapped as in
     * putContent. The paths are relative to the data root that sendDavRequest prefixes.
     */
    public int checkDataRoot() {
        int result;
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append(SyncClient.groupFolder(getGroupId()));
    	builder.append('/');
    	String path = builder.toString();
    	ApiResult apiResult = copy(path + "mobile", path + "tango");
		switch ((Integer) apiResult.status) {
		case 3:
			result = 2;
			break;
		case 4:
			result = 13;
			break;
		case 6:
			result = 8;
			break;
		case 9:
			result = 7;
			break;
		default:
			if (apiResult.value == null) {
				result = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_CREATED: 	// fall through
				case HttpURLConnection.HTTP_NO_CONTENT:
					result = 1;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					result = 20;
					break;
				default:
					result = 6;
					break;
				}
			}
			break;
		}
		return result;
    }

	/**
	 * Uses the groupId argument, not the field, and checks "group<N>/mobile" through checkExists.
	 * The results follow its codes: 1 when present, 10 for 404, 18 for a listing without a member
	 * tag.
	 */
	public int checkMobileFolder(int groupId) {
		StringBuilder builder = new StringBuilder();
		builder.append(".AppData/WelraLin/ATOK/Sync/");
		builder.append("group");
		builder.append(Integer.toString(groupId));
		builder.append("/");
		builder.append("mobile");
		String path = builder.toString();
		return checkExists(path);
	}

	/**
	 * Renames oldName to newName inside tango/<path>/ of the current group; any empty argument
	 * gives 7 without a request. The overwrite flag is never sent to the server; it only turns a
	 * 404 reply into 22 instead of 16. A transport status other than 1 is returned as it is,
	 * without the mapping used elsewhere.
	 */
	public int moveTangoEntry(String path, String oldName, String newName, boolean overwrite) {
		int result;
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName)) {
            result = 7;
            return result;
        }
        String root = SyncClient.groupFolder(getGroupId());
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append(root);
    	builder.append("/");
    	builder.append("tango");
    	builder.append("/");
    	builder.append(path);
    	builder.append("/");
    	String prefix = builder.toString();
    	ApiResult apiResult = move(prefix + oldName, prefix + newName);
    	if ((Integer) apiResult.status == 1 && apiResult.value != null) {
			int code = ((ApiRequest) apiResult.value).getStatusCode();
			switch (code) {
			case HttpURLConnection.HTTP_CREATED: 	// fall through
			case HttpURLConnection.HTTP_NO_CONTENT:
				result = 1;
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				if (overwrite) {
					result = 22;
				} else {
					result = 16;
				}
				break;
			default:
				result = 16;
				break;
			}
    	} else {
    		result = (Integer) apiResult.status;
    	}
		return result;
	}

	/**
	 * Rejects a record without a valid UUID with 11, then uploads its record line as
	 * terminal-<uuid>.tsv directly under the sync tree, outside any group folder. It uses the
	 * record passed in, not the stored terminal field.
	 */
	public int registerTerminal(DictionaryRecord terminal) {
		int result;
        if (! terminal.hasValidUuid()) {
            result = 11;
            return result;
        }
    	String content = terminal.toRecordLine();
        String id = terminal.getUuid();
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append("terminal");
    	builder.append("-");
    	builder.append(id);
    	builder.append(".tsv");
    	result = putString(builder.toString(), content);
		return result;
	}

	/**
	 * Lists group<N>/<data-type folder>/<root> and returns the raw lines from listEntries. root is
	 * appended as given, so an empty string lists a path that ends in "/".
	 */
	public ApiResult listFiles(String root) {
		String rootPath = SyncClient.groupFolder(getGroupId());
		String relativePath = dataTypeFolder(getDataType());
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append(rootPath);
    	builder.append("/");
    	builder.append(relativePath);
    	builder.append("/");
    	builder.append(root);
    	String path = builder.toString();
    	return listEntries(path);
	}

	public void setDataType(int type) {
		this.dataType = type;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * Accepts the pair only when isValidMd5 passes on a resource built from it, then returns 1;
	 * otherwise it returns 14 and keeps the previous credentials. On success the previous
	 * resource, data root included, is replaced by one built from user and sid alone.
	 */
	public int setCredentials(String user, String sid) {
		int result;
    	DictionaryResource credentials = new DictionaryResource(user, sid);
    	if (credentials.isValidMd5()) {
    		this.credentials = credentials;
    		result = 1;
    	} else {
    		result = 14;
    	}
    	return result;
	}

	public void setTerminal(DictionaryRecord terminal) {
		this.terminal = terminal;
	}

	public int tryLock(String path, String file) {
		int result;
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(file)) {
            result = 7;
            return result;
        }
        String root = SyncClient.groupFolder(getGroupId());
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append(root);
    	builder.append("/");
    	builder.append("tango");
    	builder.append("/");
    	builder.append(path);
    	builder.append("/");
    	String prefix = builder.toString();
    	ApiResult apiResult = move(prefix + file, prefix + "lockfile");
    	if ((Integer) apiResult.status == 1 && apiResult.value != null) {
    		int code = ((ApiRequest) apiResult.value).getStatusCode();
    		switch (code) {
    		case HttpURLConnection.HTTP_CREATED:
    		case HttpURLConnection.HTTP_NO_CONTENT:
    			result = 1;
    			break;
    		default:
    			result = 17;
    			break;
    		}
    	} else {
    		result = (Integer) apiResult.status;
    	}
		return result;
	}

	/**
	 * Needs stored credentials that pass loadCredentials (otherwise its status, 12) and a matching
	 * user name (otherwise 11). It sends the stored session hash as the token query value along
	 * with the day count. On a 301 reply the headers are parsed as in login; when all three are
	 * present they replace the stored user, session and data root. A 301 without them gives 10,
	 * HTTP 500 and above gives 6, and other codes give 2.
	 */
	public int renewSession(String user, int days) {
		int status;
		ApiResult credentialsResult = loadCredentials();
        status = (Integer) credentialsResult.status;
        if (status != 1) {
        	return status;
        }
        String target = ((DictionaryResource) credentialsResult.value).getName();
       	if (! user.equals(target)) {
       		status = 11;
		    return status;
		}
        String sid = ((DictionaryResource) credentialsResult.value).getHash();
        HttpRequest2 request = new HttpRequest2(client);
        String entry = "/authhandle/login"
				+ "?token=" + sid + "&days=" + Integer.toString(days);
		ArrayList<String> customHeaders = new ArrayList<String>();
		ArrayList<String> lines = new ArrayList<String>();
		ApiRequest toExecute = new ApiRequest(1, entry, customHeaders, "", 0, lines, "");
		request.setResponse(target, sid);
		request.setCancelled(false);
		ApiResult apiResult = request.execute(toExecute, 1);
		switch ((Integer) apiResult.status) {
		case 3:
			status = 2;
			break;
		case 4:
			status = 13;
			break;
		case 6:
			status = 8;
			break;
		case 9:
			status = 7;
			break;
		default:
			if (apiResult.value == null) {
				status = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_MOVED_PERM:
					ApiResult headerResult = SyncClient.parseLoginResponse(
							((ApiRequest) apiResult.value).getHeaders());
					if ((Boolean) headerResult.status) {
						String resUser = ((DictionaryResource) headerResult.value).getName();
						String resSid = ((DictionaryResource) headerResult.value).getHash();
						String resRoot = ((DictionaryResource) headerResult.value).getTag();
						this.credentials = new DictionaryResource(resUser, resSid, resRoot);
						status = 1;
					} else {
						status = 10;
					}
					break;
				default:
					if (code >= 500) {
						status = 6;
					} else {
						status = 2;
					}
					break;
				}
			}
			break;
		}
		return status;
	}

	/**
	 * Uploads a file as tango/<name> through tango/<name>.tmp. It creates that directory, uploads
	 * the content into it, writes an empty lockfile, then moves the .tmp directory onto the final
	 * name. At the first failing step it logs and returns that step's code, and the earlier steps
	 * stay as they are on the server.
	 */
	public int uploadTangoList(String name, File toUpload) {
		int result;
		String filePath = buildPath("tango", name);
		String dirPath = filePath + ".tmp";
		result = createDirectory(dirPath);
		if (result != 1) {
			LogHelper.logWarningTagged("uploadMergedTangoList", "failed to create directory");
			return result;
		}
		String contentPath = dirPath + "/content";
		result = uploadFileContent(contentPath, toUpload);
		if (result != 1) {
			LogHelper.logWarningTagged("uploadMergedTangoList", "failed to upload");
			return result;
		}
		String lockPath = dirPath + "/lockfile";
		result = putString(lockPath, "");
		if (result != 1) {
			LogHelper.logWarningTagged("uploadMergedTangoList", "failed to create lockfile");
			return result;
		}
		// The move result is mapped like a put, so 201 or 204 counts as success.
		return toResultCode(move(dirPath, filePath));
	}

	public int downloadFile(String fileName, String manifestFile) {
		// The File object is only a path in the cache directory, named by the current time in
		// milliseconds; nothing is created here.
		File manifest = new File(BaseAtok.getInstance().getCacheDir(), "" + System.currentTimeMillis());
		UpdateChecker checker = new UpdateChecker(this, manifest.getAbsolutePath(), manifestFile);
    	// fileName is used as the folder segment under the group, not as a file name.
    	return downloadTo(checker, fileName);
	}		

	/**
	 * Same handshake as renewSession, with days=0 and no user check. A 301 reply counts as a valid
	 * session (1) without parsing or storing any header; HTTP 500 and above gives 6, and other
	 * codes give 2.
	 */
	public int validateSession() {
		int status;
		ApiResult credentialsResult = loadCredentials();
        status = (Integer) credentialsResult.status;
        if (status != 1) {
        	return status;
        }
        String target = ((DictionaryResource) credentialsResult.value).getName();
        String sid = ((DictionaryResource) credentialsResult.value).getHash();
        HttpRequest2 request = new HttpRequest2(client);
        String entry = "/authhandle/login"
				+ "?token=" + sid + "&days=0";
		ArrayList<String> customHeaders = new ArrayList<String>();
		ArrayList<String> lines = new ArrayList<String>();
		ApiRequest toExecute = new ApiRequest(1, entry, customHeaders, "", 0, lines, "");
		request.setResponse(target, sid);
		request.setCancelled(false);
		ApiResult apiResult = request.execute(toExecute, 1);
		switch ((Integer) apiResult.status) {
		case 3:
			status = 2;
			break;
		case 4:
			status = 13;
			break;
		case 6:
			status = 8;
			break;
		case 9:
			status = 7;
			break;
		default:
			if (apiResult.value == null) {
				status = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_MOVED_PERM:
					status = 1;
					break;
				default:
					if (code >= 500) {
						status = 6;
					} else {
						status = 2;
					}
					break;
				}
			}
			break;
		}
		return status;
	}

	/**
	 * Like checkMobileFolder, but for the tango folder; append(int) renders the id just as
	 * groupFolder does.
	 */
	public int checkTangoFolder(int groupId) {
		StringBuilder builder = new StringBuilder();
		builder.append(".AppData/WelraLin/ATOK/Sync/");
		builder.append("group");
		builder.append(groupId);
		builder.append("/tango");
		String path = builder.toString();
		return checkExists(path);
	}

	/**
	 * Publishes tango/<filename>/content as mobile/<tangoFile>. It creates mobile/<tangoFile>.tmp,
	 * copies the content into it on the server, writes a lockfile whose body is the text
	 * "lockfile", then moves the .tmp folder onto the final name. Empty arguments give 7, and the
	 * first failing step's code is returned.
	 */
	public int publishTango(String filename, String tangoFile) {
		int result;
		if (TextUtils.isEmpty(filename) || TextUtils.isEmpty(tangoFile)) {
            result = 7;
            return result;
		}
		filename = buildPath("tango", filename);
		String tango = filename + "/content";
		String details = buildPath("mobile", tangoFile);
		String dirPath = details + ".tmp";
		ApiResult apiResult;
		result = createDirectory(dirPath);
		if (result != 1) {
			return result;
		}
		apiResult = copy(tango, dirPath + "/content");
		result = toResultCode(apiResult);
		if (result != 1) {
			return result;
		}
		String lockfile = dirPath + "/lockfile";
		result = putString(lockfile, "lockfile");
		if (result != 1) {
			return result;
		}
		result = toResultCode(move(dirPath, details));
		return result;
	}

	/**
	 * Logs in with an explicit user and session value instead of the stored ones. If either is
	 * empty or holds a char outside 0 to 127, it returns 4 without a request, and transport status
	 * 4 also maps to 4 here. A 301 reply with all three headers stores user, session and data root
	 * and gives 1. Missing headers give 10, HTTP 500 and above gives 6, and other codes give 2.
	 */
	public int login(String user, String sid, int days) {
		int status;
		if (! SyncClient.isValidUtf8(user) || ! SyncClient.isValidUtf8(sid)) {
			return 4;
		}
        HttpRequest2 request = new HttpRequest2(client);
        String entry = "/authhandle/login"
        		+ "?days=" + Integer.toString(days);
		ArrayList<String> customHeaders = new ArrayList<String>();
		ArrayList<String> lines = new ArrayList<String>();
		ApiRequest toExecute = new ApiRequest(1, entry, customHeaders, "", 0, lines, "");
		request.setResponse(user, sid);
		request.setCancelled(false);
		ApiResult apiResult = request.execute(toExecute, 1);
		switch ((Integer) apiResult.status) {
		case 3:
			status = 2;
			break;
		case 4:
			status = 4;
			break;
		case 6:
			status = 8;
			break;
		case 9:
			status = 7;
			break;
		default:
			if (apiResult.value == null) {
				status = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_MOVED_PERM:
					ApiResult headerResult = SyncClient.parseLoginResponse(
							((ApiRequest) apiResult.value).getHeaders());
					if ((Boolean) headerResult.status) {
						String resUser = ((DictionaryResource) headerResult.value).getName();
						String resSid = ((DictionaryResource) headerResult.value).getHash();
						String resRoot = ((DictionaryResource) headerResult.value).getTag();
						this.credentials = new DictionaryResource(resUser, resSid, resRoot);
						status = 1;
					} else {
						status = 10;
					}
					break;
				default:
					if (code >= 500) {
						status = 6;
					} else {
						status = 2;
					}
					break;
				}
			}
			break;
		}
		return status;
	}

	/**
	 * Checks filename with DictionaryFileInfo.isValidFormat (11 on failure), then deletes
	 * group<N>/<root>/<filename>. root is used as given, without any check.
	 */
	public int deleteEntry(String root, String filename) {
		int result;
		if (! DictionaryFileInfo.isValidFormat(filename)) {
            result = 11;
            return result;
        }
    	String rootPath = SyncClient.groupFolder(getGroupId());
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append(rootPath);
    	builder.append("/");
    	builder.append(root);
    	builder.append("/");
    	builder.append(filename);
    	String filePath = builder.toString();
		result = deleteFile(filePath);
		return result;
	}

	/**
	 * Downloads from the current data-type folder through downloadTo.
	 */
	public int download(UpdateChecker checker) {
		return downloadTo(checker, dataTypeFolder(getDataType()));
	}

	/**
	 * Requests group<N>/<path>/<checker code>/content with the data root prefixed. It passes the
	 * checker's name into the request and executes in mode 5, where other calls use mode 1. This
	 * mapping adds transport statuses 8, 10 and 11, which become 10, 21 and 23. HTTP 200 gives 1,
	 * 404 gives 18, and other codes give 6.
	 */
	public int downloadTo(UpdateChecker checker, String path) {
		int status;
		String target = credentials.getName();
		String sid = credentials.getHash();
    	String root = credentials.getTag();
    	if (root.length() == 0) {
    		status = 12;
    		return status;
    	}
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append(SyncClient.groupFolder(getGroupId()));
    	builder.append('/');
		builder.append(path);
    	builder.append('/');
		builder.append(checker.getCode());
		builder.append("/content");
		String entry = builder.toString();
		HttpRequest2 request = new HttpRequest2(client);
		String target2 = root + entry;
		ArrayList<String> customHeaders = new ArrayList<String>();
		ArrayList<String> lines = new ArrayList<String>();
		ApiRequest toExecute = new ApiRequest(1, target2, customHeaders, "", 0, lines, checker.getName());
		// The request is stored on the checker before execute runs.
		checker.info = request;
		request.setResponse(target, sid);
		ApiResult apiResult = request.execute(toExecute, 5);
		// The counters are copied once execute returns, whatever the outcome, so the checker holds
		// them even after a failed download.
		checker.defaultTotal = request.getBytesReceived();
		checker.defaultDone = request.getBytesSent();
		switch ((Integer) apiResult.status) {
		case 3:
			status = 2;
			break;
		case 4:
			status = 13;
			break;
		case 6:
			status = 8;
			break;
		case 8:
			status = 10;
			break;
		case 9:
			status = 7;
			break;
		case 10:
			status = 21;
			break;
		case 11:
			status = 23;
			break;
		default:
			if (apiResult.value == null) {
				status = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_OK:
					status = 1;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					status = 18;
					break;
				default:
					status = 6;
					break;
				}
			}
			break;
		}
		return status;
	}

	public final int getDataType() {
		return dataType;
	}

	public final int getGroupId() {
		return groupId;
	}

	public final HttpRequest2 getClient() {
		return client;
	}

	/**
	 * Lists the group folder for parentPath (the data-type folder when it is empty) and reads
	 * member names from the first body line that contains "<vfs:member". Each xlink:href on that
	 * line is made relative to the listed path, has its .tmp suffix toggled when asked, and is
	 * kept only if DictionaryFileInfo.isValidFormat accepts it. Returns 1 with the list, 18 when
	 * no member line exists or no name survives, or the listing's own status. A listing with
	 * status 1 but no lines returns 1 with no list.
	 */
	public ApiResult listMemberNames(
				boolean stripExtension, String parentPath) {
		List<String> found = new ArrayList<String>();
		String rootPath = SyncClient.groupFolder(getGroupId());
		if (TextUtils.isEmpty(parentPath)) {
			parentPath = dataTypeFolder(getDataType());
		}
    	StringBuilder builder = new StringBuilder();
    	builder.append(".AppData/WelraLin/ATOK/Sync/");
    	builder.append(rootPath);
    	builder.append('/');
		builder.append(parentPath);
    	String path = builder.toString();
    	Integer status;
		ApiResult apiResult = listEntries(path);
		status = (Integer) apiResult.status;
        if (status != 1) {
        	return new ApiResult(status);
        }
        if (apiResult.value == null || ((String[]) apiResult.value).length == 0) {
        	return new ApiResult(status);
        }
        String[] lines = (String[]) apiResult.value;
        String value = "";
        String pattern = "<vfs:member";
        Pattern regex = null;
        Matcher matcher = null;
        for (String line : lines) {
            if (line.contains(pattern)) {
                value = line;
                break;
            }
        }
        if (TextUtils.isEmpty(value)) {
        	return new ApiResult(18);
        }
        // collect the href of every member, relative to the listed path
        pattern = "<vfs:member\\s+xlink:href=\"([^\"]*)\"";
        regex = Pattern.compile(pattern);
        matcher = regex.matcher(value);
        String filename = "";
        regex = Pattern.compile("\\.tmp$");
        int offset = 0;
        // find(offset) restarts at the end of the previous match, so each href on the line is
        // visited once.
        while (matcher.find(offset)) {
        	value = matcher.group(1);
        	filename = relativePath(value, path);
        	// The .tmp suffix is toggled, not just removed: "abc.tmp" becomes "abc", and "abc"
        	// becomes "abc.tmp"; the 4 chars cut are the suffix.
        	if (stripExtension) {
        		if (regex.matcher(filename).find()) {
        			filename = filename.substring(0, filename.length() - 4);
        		} else {
        			filename = filename + ".tmp";
        		}
        	}
        	if (DictionaryFileInfo.isValidFormat(filename)) {
        		found.add(filename);
        	}
        	offset = matcher.end();
        }
        if (found.size() > 0) {
        	return new ApiResult(1, found);
        }
        return new ApiResult(18);
	}

	/**
	 * Asks /authhandle/serverclock for the time; this path is sent without the data root. The
	 * first body line is parsed as a decimal long. If that fails, the response headers are parsed
	 * through HttpRequest2.parseDate, and 10 means neither worked. Transport status 4 maps to 6
	 * here, not 13, and on failure the value stays at its starting 0.
	 */
	public ApiResult getServerClock() {
		int status;
		Long now = 0L;
		ApiResult apiResult = sendRequest("/authhandle/serverclock", 1);
		status = (Integer) apiResult.status;
        switch (status) {
        case 3:
			status = 2;
			break;
        case 4:
			status = 6;
			break;
		case 6:
			status = 8;
			break;
		case 9:
			status = 7;
			break;
        default:
			if (apiResult.value == null) {
				status = 7;
			} else {
				int code = ((ApiRequest) apiResult.value).getStatusCode();
				switch (code) {
				case HttpURLConnection.HTTP_OK: {
					String[] data = (String[]) ((ApiRequest) apiResult.value).getBody();
					// An empty body gives 7 before any parse attempt.
					if (data.length < 1) {
						status = 7;
					} else {
						try {
							now = Long.parseLong(data[0], 10);
							return new ApiResult(1, now);
						} catch (NumberFormatException ignore) {
							// fall back to the date in the response headers
							ApiResult dateValue = HttpRequest2.parseDate(
									((ApiRequest) apiResult.value).getHeaders());
							if ((Boolean) dateValue.status && dateValue.value != null) {
								return new ApiResult(1, (Long) dateValue.value);
							} else {
								status = 10;
							}
						}
					}
					break;
	        	}
				default:
					status = 6;
					break;
				}
			}
			break;
        }
		return new ApiResult(status, now);
	}

	/**
	 * When isValidMd5 passes, returns the stored user and session hash as a new resource without
	 * the data root (status 1); otherwise returns 12 with a null value. renewSession and
	 * validateSession start from this.
	 */
	public final ApiResult loadCredentials() {
        DictionaryResource resource;
        String sid = "", user = "";
        if (credentials.isValidMd5()) {
            user = credentials.getName();
            sid = credentials.getHash();
            resource = new DictionaryResource(user, sid);
            return new ApiResult(1, resource);
        }
        return new ApiResult(12, null);
    }

    /**
     * Checks the sync root; a 1, or an 18 (a 200 without a member tag), counts as present. Any
     * other result creates .AppData, then each nested folder down to the sync root in order, and
     * stops at the first failure. Parents come first, so each folder is created inside one that
     * already exists or was just made. Folders that already exist pass, because createDirectory
     * treats 405 as success. Example: a 404 on the sync root (10) sets off all four creates.
     */
    public int ensureRootFolders() {
        int err = 1;
        int status;
    	String dataRoot = ".AppData";
		String modelRoot = dataRoot + "/WelraLin";
		String atokRoot = modelRoot + "/ATOK";
		String syncRoot = atokRoot + "/Sync";
    	status = checkExists(syncRoot);
    	switch (status) {
    	case 1:
    		err = 1;
    		break;
    	case 18:
    		err = 1;
    		break;
    	default:
    		String[] folders = new String[] {
    	    		dataRoot, 
    	    		modelRoot,
    	    		atokRoot,
    	    	    syncRoot, 
    	        };
	    	// sequentially create root level folders, if necessary
	        for (String folder : folders) {
	        	err = createDirectory(folder);
		        switch (err) {
		        case 1:
		        	break;
		        default:
		        	return err;
		        }
	        }
    		break;
    	}
        return err;
    }

}
