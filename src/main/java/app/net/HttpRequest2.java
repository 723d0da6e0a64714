/*
 * Runs requests through one HttpFetchTask connection per call. execute turns an ApiRequest and a
 * mode into a PreparedRequest whose body is bytes, text or an opened file. executeRequest then
 * builds the headers and URL, configures and runs the connection, and copies the status, response
 * headers and body lines into a new ApiRequest. Results are ApiResult pairs whose first item is a
 * code: 1 means success, and 9 here means a null request or an unreadable upload. The static
 * lastStatusCode and lastResponseBody are shared by all instances; parseDate and parseUrl are
 * standalone helpers.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpRequest2 {

    /**
     * Shared by every instance; executeRequest replaces it only in connection mode 2 when the
     * record count is 2.
     */
    private static String lastResponseBody = "";
    /**
     * Starts at 1 and takes the connection's record count after each mode 2 request, whichever
     * instance made it.
     */
    private static int lastStatusCode = 1;
    private final String url;
    private final boolean secure;
    private final String host;
    private final int port;
    private final String contentType;
    private boolean cancelled;
    private int retryCount;
    private String responseBody;
    private String errorMessage;
    /**
     * Null until execute creates a fresh one; cancel and the byte counters check for that.
     */
    private HttpFetchTask connection;

    /**
     * Starts with empty response and error text, not cancelled, and no connection until execute
     * runs.
     */
    public HttpRequest2(String url, boolean secure, String host, int port, String contentType, String str4, String str5, String str6, int retryCount) {
        this.url = url;
        this.secure = secure;
        this.host = host;
        this.port = port;
        this.contentType = contentType;
        this.cancelled = false;
        this.retryCount = retryCount;
        this.responseBody = "";
        this.errorMessage = "";
        this.connection = null;
    }

    public HttpRequest2(String url, boolean secure, String host, int port, int retryCount) {
        this(url, secure, host, port, "", "", "", "", retryCount);
    }

    /**
     * Field-by-field copy; both objects then hold the same connection, so cancelling either stops
     * the same transfer.
     */
    public HttpRequest2(HttpRequest2 httpRequest2) {
        this.url = httpRequest2.url;
        this.secure = httpRequest2.secure;
        this.host = httpRequest2.host;
        this.port = httpRequest2.port;
        this.contentType = httpRequest2.contentType;
        this.cancelled = httpRequest2.cancelled;
        this.retryCount = httpRequest2.retryCount;
        this.responseBody = httpRequest2.responseBody;
        this.errorMessage = httpRequest2.errorMessage;
        this.connection = httpRequest2.connection;
    }

    /**
     * Maps a method code to its verb, so 4 gives PROPFIND; codes outside 0 to 11 give an empty
     * string, which configure receives as is.
     */
    private static String methodName(int methodCode) {
        switch (methodCode) {
            case 0:
                return "HEAD";

            case 1:
                return "GET";

            case 2:
                return "POST";

            case 3:
                return "PUT";

            case 4:
                return "PROPFIND";

            case 5:
                return "PROPPATCH";

            case 6:
                return "COPY";

            case 7:
                return "MOVE";

            case 8:
                return "MKCOL";

            case 9:
                return "DELETE";

            case 10:
                return "LOCK";

            case 11:
                return "UNLOCK";

            default:
                return "";
        }
    }

    /**
     * Runs a prepared request on its connection. It returns (1, copy with response data) on
     * success, and otherwise a code with null: 9 for a null request or a failed upload read, the
     * connection's own result code when that is not 1, and 2 on cancellation.
     */
    private static ApiResult executeRequest(PreparedRequest preparedRequest, int mode) {
        String[] bodyArray = null;
        if (preparedRequest == null) {
            return new ApiResult(Integer.valueOf(9), null);
        }

        HashMap headers = new HashMap();
        if (preparedRequest.userAgent.length() != 0) {
            headers.put("User-Agent", preparedRequest.userAgent);
        }
        // Request headers are given as "Name: value" lines
        Iterator it = preparedRequest.requestHeaders.iterator();
        while (it.hasNext()) {
            // Splits on colon-space, so a line without it, or with a second one such as "X: a: b",
            // is dropped. Later duplicates replace earlier ones, including a User-Agent entry.
            String[] split = ((String) it.next()).split(": ");
            if (split.length == 2) {
                headers.put(split[0], split[1]);
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(preparedRequest.secure ? "https://" : "http://");
        stringBuilder.append(preparedRequest.hostName);
        stringBuilder.append(preparedRequest.resourcePath);
        String requestUrl = stringBuilder.toString();
        String methodName = methodName(preparedRequest.methodCode);
        preparedRequest.connection.configure(requestUrl, headers, methodName, preparedRequest.method, preparedRequest.path, preparedRequest.query, preparedRequest.followRedirects);
        Object requestBody = preparedRequest.requestBody;
        if (requestBody != null) {
            if (requestBody instanceof String) {
                preparedRequest.connection.setPostText((String) requestBody);
            } else if (requestBody instanceof byte[]) {
                preparedRequest.connection.setPostData((byte[]) requestBody);
            } else if (requestBody instanceof InputStream) {
                // A file upload (modes 2 and 4) is read whole and sent as bytes; a read error
                // gives code 9.
                ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
                // Reads in 8 KiB chunks until read returns -1; the stream is not closed here,
                // since execute closes it after this returns.
                byte[] buffer = new byte[8192];
                try {
                    int count;
                    while ((count = ((InputStream) requestBody).read(buffer)) != -1) {
                        fileBytes.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    return new ApiResult(Integer.valueOf(9), null);
                }
                preparedRequest.connection.setPostData(fileBytes.toByteArray());
            }
        }
        // Modes 1 and above hand the request's responseBody slot, cast to String, together with
        // the mode to the connection as its target; mode 0 sets none.
        if (mode >= 1) {
            preparedRequest.connection.setTarget((String) preparedRequest.responseBody, mode);
        }
        preparedRequest.connection.execute();

        Integer resultCode = Integer.valueOf(preparedRequest.connection.getResultCode());
        if (resultCode.intValue() != 1) {
            return new ApiResult(resultCode, null);
        }
        // Cancellation is checked only after a result code of 1, so a cancelled transfer that also
        // failed reports its failure code instead of 2.
        if (preparedRequest.connection.isCancelled()) {
            return new ApiResult(Integer.valueOf(2), null);
        }
        ArrayList responseHeaders = preparedRequest.connection.getResponseHeaders();
        ArrayList bodyLines = preparedRequest.connection.getBodyLines();
        // Connection mode 2 (execute mode 5) stores the record count in the shared lastStatusCode.
        // The server message replaces lastResponseBody only when that count is 2; otherwise the
        // previous message stays.
        if (mode == 2) {
            int recordCount = preparedRequest.connection.getRecordCount();
            lastStatusCode = recordCount;
            if (recordCount == 2) {
                lastResponseBody = preparedRequest.connection.getServerMessage();
            }
        }
        if (bodyLines != null) {
            // A null line list leaves the body null in the copy, not an empty array.
            bodyArray = (String[]) bodyLines.toArray(new String[bodyLines.size()]);
        }
        Integer httpStatus = Integer.valueOf(preparedRequest.connection.getHttpStatus());
        // The copy keeps every input field and swaps in the HTTP status, response headers and body
        // lines.
        PreparedRequest preparedRequest2 = new PreparedRequest(preparedRequest.methodCode, preparedRequest.resourcePath, preparedRequest.requestHeaders, preparedRequest.requestBody, httpStatus.intValue(), responseHeaders, bodyArray, preparedRequest.hostName, preparedRequest.secure, preparedRequest.userAgent, preparedRequest.path, preparedRequest.query, preparedRequest.method, preparedRequest.followRedirects, preparedRequest.connection, preparedRequest.ref);
        return new ApiResult(Integer.valueOf(1), preparedRequest2);
    }

    // Parses the first "Date:" header line; returns (parsed, time in millis)
    public static ApiResult parseDate(ArrayList headerLines) {
        // The pattern needs "Date:" at the start of a line, in that case. The loop returns at the
        // first match even if its value fails to parse, so later Date lines are never tried. With
        // no match at all the result is (false, 0).
        Pattern datePattern = Pattern.compile("^Date:\\s*(.*)$");
        Iterator it = headerLines.iterator();
        while (true) {
            boolean parsed = false;
            long time = 0;
            if (it.hasNext()) {
                Matcher matcher = datePattern.matcher((String) it.next());
                if (!matcher.matches()) {
                    continue;
                }
                // The US locale lets English day and month names parse whatever the device locale
                // is.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                String group = matcher.group(1);
                // A value wrapped in square brackets is unwrapped first, so "[x]" becomes "x".
                if (group.length() > 0 && group.charAt(0) == '[' && group.charAt(group.length() - 1) == ']') {
                    group = group.substring(1, group.length() - 1);
                }
                try {
                    Date parse = simpleDateFormat.parse(group);
                    time = parse.getTime();
                    parsed = true;
                } catch (ParseException e) {
                    time = 0;
                }
            }
            return new ApiResult(Boolean.valueOf(parsed), Long.valueOf(time));
        }
    }

    public static ApiResult parseUrl(String spec) {
        if (spec.length() == 0) {
            return new ApiResult(Boolean.FALSE, null);
        }
        try {
            URL url = new URL(spec);
            ParsedUrl parsedUrl = new ParsedUrl(url.getProtocol().equals("https"), url.getHost(), url.getPort(), url.getPath(), url.getRef() == null ? "" : url.getRef(), url.getQuery() == null ? "" : url.getQuery());
            return new ApiResult(Boolean.TRUE, parsedUrl);
        } catch (MalformedURLException unused) {
            return new ApiResult(Boolean.FALSE, null);
        }
    }

    /**
     * Returns false before execute has made a connection; otherwise cancels the latest connection
     * and returns true, leaving the cancelled field unchanged.
     */
    public boolean cancel() {
        if (this.connection == null) {
            return false;
        }
        this.connection.cancel();
        return true;
    }

    /**
     * Reads the class-wide value, so it may come from another instance's request.
     */
    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public int getPort() {
        return this.port;
    }

    public String getContentType() {
        return this.contentType;
    }

    public final boolean isSecure() {
        return this.secure;
    }

    public final String getUrl() {
        return this.url;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public String getLastResponseBody() {
        return lastResponseBody;
    }

    public String getHost() {
        return this.host;
    }

    public String getResponseBody() {
        return this.responseBody;
    }

    /**
     * True only when both the response text and the error text are non-empty.
     */
    public boolean hasResponse() {
        return this.responseBody.length() != 0 && this.errorMessage.length() != 0;
    }

    /**
     * The mode picks both the body and the connection mode. Modes 2 and 4 upload the file named by
     * requestBody with connection modes 0 and 1; 3 gives 1, 5 gives 2, 6 gives 3, and any other
     * mode sends bytes with mode 0. A non-1 code comes back with null.
     */
    public ApiResult execute(ApiRequest apiRequest, int mode) {
        Object body;
        if (apiRequest == null) {
            return new ApiResult(Integer.valueOf(9), null);
        }
        // Replaces any earlier connection, so cancel and the byte counters then refer to this
        // call.
        this.connection = new HttpFetchTask();
        int connectionMode = 2;
        if (mode == 2 || mode == 4) {
            // The request body names a file to upload
            File file = new File((String) apiRequest.requestBody);
            FileInputStream fileInputStream;
            try {
                // An empty or missing file (File.length gives 0 for both) leaves the body null, so
                // nothing is uploaded.
                if (file.length() > 0) {
                    fileInputStream = new FileInputStream(file);
                } else {
                    fileInputStream = null;
                }
            } catch (FileNotFoundException e) {
                fileInputStream = null;
            }
            connectionMode = mode == 4 ? 1 : 0;
            body = fileInputStream;
        } else {
            byte[] bytes = new byte[0];
            Object requestBody = apiRequest.requestBody;
            if (requestBody instanceof String) {
                // Uses the platform default charset; an empty string or array becomes a null body.
                bytes = ((String) requestBody).getBytes();
            } else if (requestBody instanceof byte[]) {
                bytes = (byte[]) requestBody;
            }
            if (bytes.length <= 0) {
                bytes = null;
            }
            if (mode == 3) {
                body = bytes;
                connectionMode = 1;
            } else if (mode == 5) {
                body = bytes;
            } else if (mode == 6) {
                body = bytes;
                connectionMode = 3;
            } else {
                body = bytes;
                connectionMode = 0;
            }
        }
        // This object's fields fill PreparedRequest by position: url becomes the host name, host
        // the user agent, responseBody and errorMessage the path and query, retryCount the method,
        // cancelled followRedirects, and contentType the ref.
        ApiResult requestResult = executeRequest(new PreparedRequest(apiRequest.methodCode, apiRequest.resourcePath, apiRequest.requestHeaders, body, apiRequest.statusCode, apiRequest.responseHeaders, apiRequest.responseBody, this.url, this.secure, this.host, this.responseBody, this.errorMessage, this.retryCount, this.cancelled, this.connection, this.contentType), connectionMode);
        // The stream is closed whatever the outcome, and close errors are ignored.
        if (body instanceof FileInputStream) {
            try {
                ((FileInputStream) body).close();
            } catch (IOException e) {
            }
        }
        Integer status = (Integer) requestResult.status;
        if (status.intValue() != 1) {
            return new ApiResult(status, null);
        }
        PreparedRequest preparedRequest = (PreparedRequest) requestResult.value;
        // Keeps the caller's original requestBody (the file path for uploads), not the stream that
        // was sent.
        ApiRequest apiRequest2 = new ApiRequest(apiRequest.methodCode, apiRequest.resourcePath, apiRequest.requestHeaders, apiRequest.requestBody, preparedRequest.statusCode, preparedRequest.responseHeaders, preparedRequest.responseBody);
        return new ApiResult(status, apiRequest2);
    }

    /**
     * Both counters report the latest connection's values and give 0 before any execute call.
     */
    public long getBytesSent() {
        if (this.connection == null) {
            return 0;
        }
        return this.connection.getTotalBytes();
    }

    public long getBytesReceived() {
        if (this.connection == null) {
            return 0;
        }
        return this.connection.getContentLength();
    }

    /**
     * These two values go into the next execute as the prepared request's path and query.
     */
    public void setResponse(String responseBody, String errorMessage) {
        this.responseBody = responseBody;
        this.errorMessage = errorMessage;
    }

    /**
     * Carried into the next execute as the prepared request's followRedirects flag.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Carried into the next execute as the prepared request's method number.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
