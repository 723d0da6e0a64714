/*
 * Performs one HTTP request built from configured settings and sends the response body to one of
 * four sinks chosen by `mode`: a list of text lines, a CRLF text file, a dictionary update, or a
 * raw binary file. Callers call `configure`, optionally set post data and a target, then call
 * `execute`. Afterwards they read the result code, status, headers, lines and byte counts from the
 * getters. `execute` runs the request and continues only on result 1. It then flattens the headers
 * into "name: value" strings, picks gzip or plain reading from those strings, and dispatches on
 * mode. Failures are caught and stored as integer codes in `resultCode` rather than thrown.
 */
package app.net;

import android.util.Pair;

import com.taltero.mobile.core.common.LogHelper;

import dictionary.update.DictionaryUpdater;

import fileutils.BufferedTextReader;
import fileutils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Holds the state of a fetch. Only the constructor resets most fields; `execute` zeroes just
 * `totalBytes`, so earlier headers, lines and counters stay until overwritten.
 */
class HttpFetchTask {

    private String url;
    private HashMap<String, String> headers;
    private String userAgent;
    /**
     * Used as both the connect timeout and the read timeout of the request.
     */
    private int timeout;
    private String cookie;
    private String token;
    private boolean useCache;

    /**
     * Values set by the shown code: 0 before any run, 1 success, 3 host, socket or SSL peer
     * failure, 4 HTTP 401, 6 timeout or HTTP 408, 8 unknown mode, 9 any other caught error.
     */
    private int resultCode;   // 結果コード
    private boolean cancelled;
    private byte[] postData;
    private ArrayList<String> responseHeaders;
    private ArrayList<String> bodyLines;
    /**
     * Stays -1 until a response passes the result check in `execute`.
     */
    private long contentLength;
    /**
     * -1 before `execute`, which sets it to 0; the readers then add to it, except mode 2, which
     * replaces it.
     */
    private long totalBytes;   // 累計のbyte数
    private int httpStatus;    // レスポンスのstatusコード
    private int mode;          // 0:行をArrayListに読み込む、1:テキストをファイルに保存、2:辞書更新、3:バイナリをファイルに保存
    private File targetFile;
    private String targetPath;
    private String serverMessage;

    // 辞書更新のときだけ使用する要素
    private int recordCount;   // レコード数(辞書更新で使用)

    HttpFetchTask() {
        url = "";

        headers = null;
        userAgent = "";
        timeout = 0;
        cookie = "";
        token = "";
        useCache = false;

        resultCode = 0;

        cancelled = false;
        postData = new byte[0];
        responseHeaders = null;
        bodyLines = null;
        contentLength = -1;
        totalBytes = -1;
        httpStatus = 0;

        mode = 0;
        targetFile = null;
        targetPath = "";

        serverMessage = "";
        recordCount = 0;
    }

    public void cancel() {
        cancelled = true;
    }

    int getRecordCount() {
        return recordCount;
    }

    long getContentLength() {
        return contentLength;
    }

    int getResultCode() {
        return resultCode;
    }

    void execute() {
        totalBytes = 0;
        HttpResponse response;
        response = this.receiveData2();
        // Any code other than 1 returns here, leaving headers, body lines and content length from
        // any earlier run untouched.
        if (this.resultCode != 1) {
            return;
        }

        // ヘッダ
        responseHeaders = new ArrayList();
        // Each pair becomes a line such as "Content-Encoding: gzip". `isGzipEncoded` matches its
        // regex against these strings, so this must run before the body is read.
        List<Pair<String, String>> fields = (List<Pair<String, String>>) response.getHeaderFields();
        for (Pair<String, String> field : fields) {
            String fieldLine = field.first + ": " + field.second;
            responseHeaders.add(fieldLine);
        }
        // content length
        contentLength = response.getContentLength();

        // ボディ
        InputStream buffReader = null;
        int result = 1;
        try {
            buffReader = response.getBody();
            // A null body is tolerated only when the URL contains the token login path and ends
            // with the 28-day parameter; otherwise the thrown exception turns into result 9.
            if (buffReader == null && (!this.url.contains("/token/login?serial=") || !this.url.endsWith("&days=" + "28"))) {
                throw new IllegalStateException();
            }
            if (buffReader != null) {
                if (isGzipEncoded(responseHeaders)) {
                    result = readGzipBody(buffReader);
                } else {
                    result = readBody(buffReader);
                }
            }
        } catch (Exception e) {
            result = 9;
            resultCode = result;
            return;

        } finally {
            // The stream is closed on every path; a failure while closing is ignored and does not
            // change the result.
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                }
            }
        }

        resultCode = result;
    }

    public ArrayList getBodyLines() {
        return bodyLines;
    }

    public ArrayList getResponseHeaders() {
        return responseHeaders;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    long getTotalBytes() {
        return totalBytes;
    }

    String getServerMessage() { return serverMessage; }

    /**
     * Must be called before `execute`, since the constructor leaves `url` empty and `headers`
     * null.
     */
    void configure(String urlParam, HashMap headersParam, String userAgentParam, int timeoutParam, String cookieParam, String tokenParam, boolean useCacheParam) {
        this.url = urlParam;
        this.headers = headersParam;
        this.userAgent = userAgentParam;
        this.timeout = timeoutParam;
        this.cookie = cookieParam;
        this.token = tokenParam;
        this.useCache = useCacheParam;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void setPostText(String text) {
        postData = text.getBytes();
    }

    void setPostData(byte[] data) {
        postData = data;
    }

    /**
     * Modes 1 and 2 use `targetFile`, mode 3 uses `targetPath`, and mode 0 ignores both.
     */
    void setTarget(String path, int modeCode) {
        this.mode = modeCode;
        this.targetPath = path;
        this.targetFile = new File(path);
    }

    /**
     * `result` starts at 6, so a `SocketTimeoutException` or status 408 leaves it at 6. Status 401
     * gives 4, and every other status, including 404 or 500, gives 1, so its body is read. The
     * response is returned even when the result is not 1.
     */
    private HttpResponse receiveData2() {
        int result = 6;
        HttpRequestTask client = null;
        HttpResponse response = null;

        Exception exception = null;

        try {
            HttpRequest request = new HttpRequest.Builder().setConnectTimeout(timeout).setReadTimeout(timeout).setMethod(userAgent).setFollowRedirects(false).setUseCaches(useCache).setHeaders(headers).setBody(postData).setCredentials(cookie, token).setUrl(this.url).build();

            client = new HttpRequestTask(request);
            client.execute();
            httpStatus = client.getStatusCode();
            response = client.getResponse();
            switch (httpStatus) {
                case 401:
                    result = 4;
                    break;
                case 408: // Timeout
                    break;
                default:
                    result = 1;
                    break;
            }
        } catch (SocketTimeoutException e) {
            // タイムアウト時は結果コード6のまま
            exception = e;

        } catch (UnknownHostException | SSLPeerUnverifiedException | SocketException e) {
            exception = e;
            result = 3;

        } catch (IllegalArgumentException | IOException | IllegalStateException | NullPointerException e) {
            exception = e;
            result = 9;

        } finally {
            if (client != null) {
                // The client is reset whether or not the request threw.
                client.reset();
            }
        }

        // Only failures caused by an exception are logged; a 401 or 408 status logs nothing.
        if (result != 1 && exception != null) {
            LogHelper.logWarningWithCause("ATOK NET", "receiveData()\n", exception);
        }
        this.resultCode = result;
        return response;
    }

    /**
     * The header name matches in any case, so "content-encoding: gzip" yields group "gzip" and
     * returns true.
     */
    private static boolean isGzipEncoded(ArrayList<String> responseHeaders) {
        // ヘッダ
        String contentEncoding = "";
        Pattern pattern = Pattern.compile("^Content-Encoding:\\s*(.*)$", Pattern.CASE_INSENSITIVE);

        // 最初に見つかったContent-Encodingだけを見る
        for (String header : responseHeaders) {
            Matcher result = pattern.matcher(header);
            if (result.matches()) {
                contentEncoding = result.group(1);
                break;
            }
        }
        // The value comparison is exact: "GZIP" or "gzip, br" return false and the body is read as
        // plain.
        return contentEncoding.equals("gzip");
    }

    /**
     * Wraps the stream in a decompressor and reuses `readBody`, so every mode can take gzip input.
     * An `IOException` here, such as a body without a valid gzip header, gives result 9.
     */
    private int readGzipBody(InputStream buffReader) {
        int result = 0;

        InputStream inputStream = null;

        try {
            inputStream = new GZIPInputStream(new BufferedInputStream(buffReader));

            result = readBody(inputStream);

        } catch (IOException e) {
            result = 9;
            LogHelper.logWarningTagged("ATOK NET", e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    private int readBody(InputStream buffReader) {
        int result = 0;

        if (this.mode == 0) {
            // 行をArrayListに読み込む
            result = readLines(buffReader);
        } else {
            // Non-list modes clear any lines from an earlier run so callers do not see stale data.
            bodyLines = null;

            if (this.mode == 1) {
                result = writeLinesToFile(buffReader);

            } else if (this.mode == 2) {
                // `DictionaryUpdater` supplies the result and all three counters; `totalBytes` is
                // assigned here, not added to.
                result = DictionaryUpdater.applyUpdate(buffReader, targetFile, targetPath);
                recordCount = DictionaryUpdater.getFormatVersion();
                totalBytes = DictionaryUpdater.getBytesWritten();
                serverMessage = DictionaryUpdater.getLastFile();

            } else if (this.mode == 3) {
                result = writeBytesToFile(buffReader);

            } else {
                result = 8;
            }
        }

        return result;
    }

    /**
     * Copies the stream one byte at a time through buffers. The count comes from the written
     * file's length after flushing. On an `IOException` the result stays 9 and nothing is added to
     * `totalBytes`.
     */
    private int writeBytesToFile(InputStream buffReader) {
        int result = 9;
        long bytes = 0;
        File file = new File(targetPath);
        try (FileOutputStream writer = new FileOutputStream(file);
             InputStream inputStream = new BufferedInputStream(buffReader);
             OutputStream outputStream = new BufferedOutputStream(writer);) {
            int readByte;
            while (true) {
                readByte = inputStream.read();
                if (readByte == -1) {
                    break;
                }
                outputStream.write(readByte);
            }
            outputStream.flush();
            bytes = file.length();
            result = 1;

        } catch (IOException e) {
        } finally {
            totalBytes += bytes;
        }
        return result;
    }

    /**
     * Counts the bytes of each line without its line terminator in the platform default charset.
     * Lines "ab" and "cde" give 5, even if the body had 7 bytes with CRLFs.
     */
    private int readLines(InputStream buffReader) {
        int result;
        long bytes = 0;

        BufferedTextReader bufferedReader = FileUtils.createReader(new InputStreamReader(buffReader));

        String line;
        try {
            ArrayList<String> tempLines = new ArrayList<>();
            long readBytes = 0;

            while ((line = bufferedReader.readLine()) != null) {
                tempLines.add(line);
                readBytes += line.getBytes().length;
            }
            // The list is published only after the whole stream is read, so a failed read never
            // leaves a partial list; on failure it is set to null.
            bodyLines = new ArrayList<>(tempLines);
            result = 1;
            bytes = readBytes;

        } catch (IOException e) {
            bodyLines = null;
            result = 9;
        }
        totalBytes += bytes;
        return result;
    }

    /**
     * Rewrites every line with a CRLF ending and counts its bytes plus 2. For lines "ab" and "cde"
     * that is 4 + 5 = 9.
     */
    private int writeLinesToFile(InputStream in) {
        int result = 9;
        long bytes = 0;

        BufferedTextReader bufferedReader = FileUtils.createReader(new InputStreamReader(in));

        BufferedWriter writer = null;

        String line;
        try {
            writer = new BufferedWriter(new FileWriter(targetFile));
            while ((line = bufferedReader.readLine()) != null) {
                writer.write(line + "\r\n");

                bytes += line.getBytes().length + 2;
            }
            result = 1;

        } catch (IOException e) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                // A failure while closing turns an otherwise successful write into 9, but the
                // bytes already counted are still added below.
                result = 9;
            }
        }
        totalBytes += bytes;
        return result;
    }
}
