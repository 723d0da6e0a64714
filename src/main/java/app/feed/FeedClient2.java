/*
 * Talks to a feed server through a replaceable HttpRequest2: it downloads content with token and
 * session cookies, and it refreshes a session token by following the server's redirects. Both
 * public flows build header lines and run the shared client. They then turn HTTP statuses, client
 * error codes and server error bodies into small integer result codes through the map helpers. The
 * client field and the Credentials in session are shared state: reconfigure swaps in a new client
 * for another host, port or scheme, and handleRedirect (given an email) or a 302 Set-Cookie in
 * download rewrites the session. Tokens tied to appKey are stored XOR-masked and Base64-encoded by
 * encodeToken, and decodeToken unmasks them before they are used.
 */
package app.feed;

import android.util.Base64;

import app.net.ApiRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;
import cloud.garrobex.CloudUtils;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.common.LogHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedClient2
{
    /**
     * Replaced by reconfigure whenever the target host, port or scheme changes, so anyone holding
     * an earlier getClient() result keeps the old instance.
     */
    private HttpRequest2 client = null;
    /**
     * Compared with the request host in download and passed as endPointURL by requestUpdateToken;
     * a match means the token is kept in the masked form produced by encodeToken.
     */
    private final String appKey = "ATOKAndroid01";
    /**
     * Holds the session id/email and the token; starts as an empty Credentials and is replaced by
     * setSession or by a successful 201 in handleRedirect.
     */
    private Credentials session = null;
    /**
     * When true, download adds an Accept-Encoding: gzip header.
     */
    private boolean gzip = false;

    public FeedClient2( final HttpRequest2 httpRequest2, final boolean gzip )
    {
        this.client = httpRequest2;
        this.session = new Credentials();
        this.gzip = gzip;
    }

    // Converts a token update result into the code returned by updateSessionToken.
    private static int mapResult( final int clientCode )
    {
        int code;
        // Example: a 403 with an invalid principal yields 6 from requestUpdateToken, which maps to
        // 5 here; 4 and 15 both become 3, and any unlisted code, such as 3 or 17, becomes 16.
        switch( clientCode )
        {
        case 4:
        case 15:
            code = 3;
            break;
        case 5:
            code = 4;
            break;
        case 6:
            code = 5;
            break;
        case 7:
            code = 7;
            break;
        case 8:
            code = 9;
            break;
        case 9:
            code = 17;
            break;
        case 10:
            code = 10;
            break;
        case 11:
            code = 6;
            break;
        case 12:
            code = 8;
            break;
        case 13:
            code = 11;
            break;
        case 14:
            code = 12;
            break;
        case 16:
            code = 13;
            break;
        case 18:
            code = 15;
            break;
        case 19:
            code = 14;
            break;
        default:
            code = 16;
            break;
        }
        return code;
    }

    /**
     * Logs the caller's prefix plus the client error code unless the code is 1, then maps client
     * codes 3 to 8 to result codes; anything else, including 1, falls to 10. Example: code 7 from
     * the requestUpdateToken prefix logs "subJsUpdateToken : http client error 7" and returns 5.
     */
    private static int mapClientError( final int clientCode, final String from )
    {
        String log = from;
        if( clientCode != 1 )
        {
            log += "http client error " + clientCode;
            LogHelper.logInfoTagged( "ATOK FEED", log );
        }
        int code;
        switch( clientCode )
        {
        case 3:
            code = 4;
            break;
        case 4:
            code = 6;
            break;
        case 5:
            code = 7;
            break;
        case 6:
            code = 12;
            break;
        case 7:
            code = 5;
            break;
        case 8:
            code = 14;
            break;
        default:
            code = 10;
            break;
        }
        return code;
    }

    /**
     * Reverses encodeToken: Base64-decodes, splits off the first 16 bytes as the key and XORs the
     * rest with it, which restores the original because XOR with the same key cancels out. Returns
     * "" when the input is empty, shorter than 16 characters, or decodes to an empty string;
     * callers treat "" as a bad token.
     */
    private static String decodeToken( final String encodedToken )
    {
        if( encodedToken.length() == 0 )
        {
            // no token
            return "";
        }
        else
        {
            if( 16 <= encodedToken.length() )
            {
                String token = CloudUtils.decodeBase64( encodedToken.getBytes() );
                if( token.length() == 0 )
                {
                    // bad token
                    return "";
                }
                else
                {
                    // the first 16 bytes are the XOR key, the rest is the masked token
                    byte[] tempToken = token.getBytes();
                    byte[] seed = new byte[16];
                    System.arraycopy( tempToken, 0, seed, 0, 16 );
                    byte[] decodedHex = new byte[tempToken.length - 16];
                    System.arraycopy( tempToken, 16, decodedHex, 0, tempToken.length - 16 );
                    // The masked bytes pass through a String only because xorBytes takes a String
                    // and turns it back into bytes.
                    String result = new String( decodedHex );
                    byte[] decoded = xorBytes( result, seed );
                    return new String( decoded );
                }
            }
            else
            {
                // bad token
                return "";
            }
        }
    }

    /**
     * Turns an HTTP status into a result code and always logs it with the caller's prefix. 503 is
     * tested before the general 5xx range, so maintenance gets 19 rather than 8. For example, 404
     * gives 10, 502 gives 8, and a status outside 400 to 599, such as 201, gives 4.
     */
    private static int mapHttpStatus( final int status, final String from )
    {
        String log = from;
        int code;
        if( 400 <= status && status <= 499 )
        {
            // client error
            code = 10;
            log += "client internal : status " + status;
        }
        else if( status == 503 )
        {
            // server maintenance
            code = 19;
            log += "server maintenance : status 503";
        }
        else if( 500 <= status && status <= 599 )
        {
            // server error
            code = 8;
            log += "server internal : status " + status;
        }
        else
        {
            // other status
            code = 4;
            log += "network error : status " + status;
        }
        LogHelper.logInfoTagged( "ATOK FEED", log );
        return code;
    }

    // Masks the token with a random 16-byte key and Base64-encodes key followed by masked token.
    public static String encodeToken( final String tokenString )
    {
        if( tokenString.length() == 0 )
        {
            // no token
            return "";
        }
        else
        {
            // Key bytes are 0..127, so for an ASCII token each masked byte also stays below 0x80
            // and, with an ASCII-compatible default charset, the String round trip below keeps it
            // as one byte, leaving the key exactly in the first 16 bytes that decodeToken splits
            // off.
            byte[] xor = randomKey();
            byte[] base64 = xorBytes( tokenString, xor );
            // Layout is the 16 key bytes followed by the masked token; a 40-byte token gives 56
            // bytes, which Base64 turns into 76 characters, well above the 16 that decodeToken
            // requires.
            byte[] aes = new byte[xor.length + base64.length];
            System.arraycopy( xor, 0, aes, 0, xor.length );
            System.arraycopy( base64, 0, aes, xor.length, base64.length );
            return Base64.encodeToString( new String( aes ).getBytes(), Base64.NO_WRAP );
        }
    }

    /**
     * Returns (true, group 1 of the first header that fully matches) or (false, "") when none
     * does; the break means later matching headers are ignored.
     */
    private static ApiResult matchHeaders( final ArrayList<String> headers, final Pattern pattern )
    {
        boolean matched = false;
        StringBuilder builder = new StringBuilder();
        for( String header : headers )
        {
            Matcher matcher = pattern.matcher( header );
            if( matcher.matches() )
            {
                matched = true;
                builder.append( matcher.group( 1 ) );
                break;
            }
        }
        return new ApiResult( matched, builder.toString() );
    }

    /**
     * Builds a 16-byte key with each byte in 0..127, using a new java.util.Random on each call.
     */
    private static byte[] randomKey()
    {
        byte[] key = new byte[16];
        Random rand = new Random();
        for( int i = 0; i < 16; i++ )
        {
            key[i] = (byte) rand.nextInt( 0x80 );
        }
        return key;
    }

    /**
     * Pulls the session value out of the first Set-Cookie header that matches, ignoring case. The
     * value must be followed by ";", whitespace and more text: Set-Cookie: session=abc; Path=/
     * gives abc, while a header ending right after the value does not match and yields (false,
     * "").
     */
    private static ApiResult findSessionCookie( final ArrayList<String> headers )
    {
        final Pattern SetCookie = Pattern.compile( "^Set-Cookie:\\s*.*\\s*session=(.*);\\s.*$",
                Pattern.CASE_INSENSITIVE );

        ApiResult result = matchHeaders( headers, SetCookie );
        Boolean matched = (Boolean) result.status;
        String token = matched ? (String) result.value : "";
        return new ApiResult( matched, token );
    }

    /**
     * Returns the full text after "Location:" and any spaces from the first matching header, or
     * (false, "") if none matches.
     */
    private static ApiResult findLocation( final ArrayList<String> headers )
    {
        final Pattern Location = Pattern.compile( "^Location:\\s*(.*)$", Pattern.CASE_INSENSITIVE );

        ApiResult result = matchHeaders( headers, Location );
        Boolean matched = (Boolean) result.status;
        String url = matched ? (String) result.value : "";
        return new ApiResult( matched, url );
    }

    /**
     * Follows a Location header: parses it, repoints the client through reconfigure and reports a
     * code. It returns 1 when an email was given, rebuilding the session with that email and the
     * Location URL as token. It returns 2 when no email was given, so the caller should request
     * the returned path. It returns 14 for a URL with no host or no scheme flag, and 4 when no
     * Location header exists. The value is the new path plus query, or "" for codes 4 and 14.
     */
    private ApiResult handleRedirect( final ArrayList<String> headers, final String email,
            final String endPointURL )
    {
        ApiResult locationResult = findLocation( headers );
        int code = 1;
        String path = "";
        if( (Boolean) locationResult.status )
        {
            ParsedUrl result = parseUrl( (String) locationResult.value );
            String host = result.host;
            String part = result.path;
            int port = result.port;
            int flag = result.usesSsl;
            // parseUrl sets flag -1 only for empty or malformed input, so this test covers those
            // cases as well as a URL without a host.
            if( host.length() == 0 || flag == -1 )
            {
                // corrupt location url
                code = 14;
            }
            else
            {
                path = part;
                reconfigure( host, port, flag );
                if( email.length() != 0 )
                {
                    // For appKey the stored token is the masked form, matching what download and
                    // updateSessionToken later pass to decodeToken; otherwise the raw URL is
                    // stored.
                    if( appKey.equals( endPointURL ) )
                    {
                        String token = encodeToken( (String) locationResult.value );
                        session = new Credentials( email, token, "" );
                    }
                    else
                    {
                        session = new Credentials( email, (String) locationResult.value, "" );
                    }
                }
                else
                {
                    code = 2;
                }
            }
        }
        else
        {
            code = 4;
        }
        return new ApiResult( code, path );
    }

    /**
     * Splits a URL into host, path plus "?query", port and a scheme flag (1 for https, 0 for any
     * other protocol). The port is -1 when the URL names none, and empty or malformed input gives
     * ("", "", -1, -1). Example: an https URL with host h, port 8443, path /a and query b=1 gives
     * (h, "/a?b=1", 8443, 1).
     */
    public static ParsedUrl parseUrl( final String urlString )
    {
        ParsedUrl result;
        if( urlString.length() == 0 )
        {
            result = new ParsedUrl( "", "", -1, -1 );
        }
        else
        {
            try
            {
                URL URL = new URL( urlString );

                int flag;

                if( URL.getProtocol().equals( "https" ) )
                {
                    flag = 1;
                }
                else
                {
                    flag = 0;
                }

                String host = URL.getHost();

                String path = URL.getPath();
                int port = URL.getPort();
                String query = URL.getQuery();
                if( query != null )
                {
                    path += ( "?" + query );
                }
                result = new ParsedUrl( host, path, port, flag );
            }
            catch( MalformedURLException e )
            {
                result = new ParsedUrl( "", "", -1, -1 );
            }
        }
        return result;
    }

    /**
     * XORs the token's bytes with the key and cycles the key through i % xorLen, so with a 16-byte
     * key, byte 17 of the token uses key byte 1.
     */
    private static byte[] xorBytes( final String tokenString, final byte[] xor )
    {
        byte[] base64 = tokenString.getBytes();
        int size = tokenString.length();
        int xorLen = xor.length;
        for( int i = 0; i < size; i++ )
        {
            base64[i] = (byte) ( (byte) ( base64[i] ) ^ (byte) ( xor[i % xorLen] ) );
        }
        return base64;
    }

    /**
     * Runs one request on the current client in execute mode 1. On client status 1 it joins the
     * body chunks into one string and returns (1, HttpResponseData of headers, body and HTTP
     * status). A status-1 result with no response object becomes 9. Any other client status is
     * returned unchanged with a null value, so callers must check the status before casting the
     * value.
     */
    private ApiResult sendRequest( final ArrayList<String> headers, final String data,
            final String urlPath, final int method )
    {
        String url = urlPath;
        ArrayList<String> files = new ArrayList<String>();
        ApiResult headersResult = client.execute(
            new ApiRequest( method, url, headers, data, 0, files, "" ), 1 );
        int code = (Integer) headersResult.status;
        ApiRequest response = (ApiRequest) headersResult.value;
        if( code == 1 )
        {
            if( response != null )
            {
                int loadedCode = response.getStatusCode();
                ArrayList<String> loadedHeaders = response.getHeaders();
                String getBodyData;
                String[] bodyData = (String[]) response.getBody();
                getBodyData = "";
                // A null body is treated as an empty string rather than as an error.
                if( bodyData != null )
                {
                    int size = bodyData.length;
                    for( int i = 0; i < size; i++ )
                    {
                        getBodyData += bodyData[i];
                    }
                }
                return new ApiResult( code, new HttpResponseData(
                        loadedHeaders, getBodyData, loadedCode ) );
            }
            else
            {
                // no response data
                code = 9;
            }
        }
        return new ApiResult( code, null );
    }

    /**
     * Replaces the client with a new HttpRequest2 aimed at url1, port1 and the scheme in flag1. It
     * keeps the old host value and content type and carries over the cancel flag, retry count and
     * any stored response body and error. An empty url1, a port of -1 or a flag of -1 each keep
     * the current value, so a parseUrl result with no port can be passed straight in.
     */
    private void reconfigure( final String url1, final int port1, final int flag1 )
    {
        // new url
        String url = client.getUrl();
        String tempUrl = ( url1.length() > 0 ) ? url1 : url;

        // tmp secure flag
        boolean secure = client.isSecure();
        // A flag of -1 keeps the current scheme; 1 means secure, and any other value means plain.
        boolean tempSecure = ( flag1 == -1 ) ? secure : ( flag1 == 1 );

        // new port
        String host = client.getHost();
        int port = client.getPort();
        int tempPort = ( port1 != -1 ) ? port1 : port;

        // flags
        boolean cancelFlag = client.isCancelled();
        int retryCount = client.getRetryCount();
        boolean hasResponse = client.hasResponse();

        String responseBody = "";
        String error = "";
        if( hasResponse )
        {
            responseBody = client.getResponseBody();
            error = client.getErrorMessage();
        }
        String contentType = client.getContentType();

        // new client
        HttpRequest2 tempClient = new HttpRequest2( tempUrl, tempSecure, host, tempPort, contentType,
                "", "", "", 30000 );
        // flags
        tempClient.setCancelled( cancelFlag );
        tempClient.setRetryCount( retryCount );

        // response and contexts
        if( hasResponse )
        {
            tempClient.setResponse( responseBody, error );
        }
        client = new HttpRequest2( tempClient );
    }

    /**
     * Sends one update-token request (method 2, body "{}") to the path url and returns (code, next
     * path). 201 and 3xx replies go through handleRedirect: with the email, a 201 yields 1 and new
     * credentials, while 301/302/307 pass no email and yield 2 with the path to request next. 403
     * and 404 become 10 unless ErrorResponseParser refines them from the body. Other statuses and
     * client errors return at once through the map helpers, which do their own logging.
     */
    private ApiResult requestUpdateToken( final ArrayList<String> headers, final String url,
            final String email )
    {
        int code = 0;
        String path = "";
        // Log prefix; each branch appends its reason, and the final log is written only for codes
        // of 4 or more.
        String name = "subJsUpdateToken : ";

        ApiResult requestResult = sendRequest( headers, "{}", url, 2 );
        int requestCode = (Integer) requestResult.status;
        String data;
        if( requestCode == 1 )
        {
            ArrayList<String> replyHeaders = ( (HttpResponseData) requestResult.value ).getHeaders();
            data = ( (HttpResponseData) requestResult.value ).getBody();
            int status = ( (HttpResponseData) requestResult.value ).getStatusCode();
            switch( status )
            {
            case 201:
            {
                ApiResult locationResult = handleRedirect( replyHeaders, email, appKey );
                code = (Integer) locationResult.status;
                path = (String) locationResult.value;
                if( code == 14 )
                {
                    name += "location url corrupt";
                }
                else if( code == 4 )
                {
                    name += "parse session token error";
                }
                break;
            }
            case 302:
            case 307:
            case 301:
            {
                ApiResult locationResult = handleRedirect( replyHeaders, "", appKey );
                code = (Integer) locationResult.status;
                path = (String) locationResult.value;
                if( code == 14 )
                {
                    name += "location url corrupt";
                }
                else if( code == 4 )
                {
                    name += "redirect location error : status " + status;
                }
                break;
            }
            case 404:
            {
                name += "client internal : status 404";
                code = 10;
                path = url;
                if( data.length() > 0 )
                {
                    // A 404 whose body parses and reports server code 3 becomes 11; a parsable
                    // body with any other code stays 10, and an unparsable body stays 10 with a
                    // parse note added to the log.
                    ApiResult serverErrorResult = ErrorResponseParser.parseErrorResponse( data, 3 );
                    Boolean valid = (Boolean) serverErrorResult.status;
                    if( valid )
                    {
                        int serverCode = (Integer) serverErrorResult.value;
                        if( serverCode == 3 )
                        {
                            code = 11;
                            name += "\n" + "subJsUpdateToken : invalid serial";
                        }
                    }
                    else
                    {
                        code = 10;
                        name += "\n" + "subJsUpdateToken : parse error response error";
                    }
                }
                break;
            }
            case 403:
            {
                name += "client internal : status 403";
                code = 10;
                path = url;
                if( data.length() > 0 )
                {
                    // Both parses must succeed. Then serial or principal code 1 gives 18,
                    // otherwise code 4 in either gives 6, and any other pair leaves 10. Example:
                    // serial 4 with principal 1 gives 18, because the code-1 test runs first.
                    ApiResult serialErrorResult = ErrorResponseParser.parseErrorResponse( data, 1 );
                    ApiResult principalErrorResult = ErrorResponseParser.parseErrorResponse( data, 4 );
                    Boolean serialValid = (Boolean) serialErrorResult.status;
                    Boolean principalValid = (Boolean) principalErrorResult.status;
                    if( serialValid && principalValid )
                    {
                        int serialCode = (Integer) serialErrorResult.value;
                        int principalCode = (Integer) principalErrorResult.value;
                        if( serialCode == 1 || principalCode == 1 )
                        {
                            code = 18;
                            name += "\n" + "subJsUpdateToken : invalid serial";
                        }
                        else if( serialCode == 4 || principalCode == 4 )
                        {
                            code = 6;
                            name += "\n" + "subJsUpdateToken : invalid principal";
                        }
                    }
                    else
                    {
                        code = 10;
                        name += "\n" + "subJsUpdateToken : parse error response error";
                    }
                }
                break;
            }
            default:
            {
                return new ApiResult( mapHttpStatus( status, name ), url );
            }
            }
        }
        else
        {
            // bad http client error
            int tempCode = requestCode;
            // Client code 4 is remapped to 11 before mapping; mapClientError sends 11 to its
            // default of 10 and logs 11.
            if( requestCode == 4 )
            {
                tempCode = 11;
            }
            return new ApiResult( mapClientError( tempCode, name ), url );
        }
        // Codes 1 and 2 are normal outcomes and 3 never arises here, so only 4 and above are
        // logged.
        if( code >= 4 )
        {
            LogHelper.logInfoTagged( "ATOK FEED", name );
        }
        return new ApiResult( code, path );
    }

    /**
     * Fetches the process's current path on a copy of the client and returns a result code. It
     * returns 1 on success or on user cancel, 2 after a redirect has stored the new path in the
     * process, 3 for an empty 200 result, and an error code otherwise. It builds a Cookie header
     * from the token and session id, saves the body to the file named by process.getName() or
     * keeps it in memory through setUsername, and records byte counts on the process.
     */
    public int download( final FeedDownloadProcess process )
    {
        String token;
        // The host of the process's current request, compared with appKey, picks the token source:
        // the masked session token on a match, otherwise the token of the license checker's
        // account.
        String type = process.request.getHost();

        if( appKey.equals( type ) )
        {
            token = session.getToken();
        }
        else
        {
            token = CloudLicenseChecker.getInstance().getAccount().getToken();
        }
        String email = session.getSessionId();

        String username = process.getName();
        int username_len = username.length();

        ArrayList<String> headers = new ArrayList<String>();
        if( gzip )
        {
            String gzipStr = "Accept-Encoding: gzip";
            headers.add( gzipStr );
        }
        int token_len = token.length();

        String cookie = "";
        if( token_len > 0 )
        {
            if( appKey.equals( type ) )
            {
                // Only the session token is masked, so only it is unmasked here; a token that
                // fails to unmask aborts with 6 before any request is made.
                token = decodeToken( token );
                if( token.length() == 0 )
                {
                    // bad token
                    return 6;
                }
            }
            // Example: token t and session s give Cookie: token="t";session="s". With no token the
            // header is Cookie: session="s", and with neither value no Cookie header is sent.
            cookie = "Cookie: token=\"" + token + "\"";
        }
        if( email.length() > 0 )
        {
            if( token.length() > 0 )
            {
                cookie += ";";
            }
            String headerStr = ( cookie.length() != 0 ) ? cookie : "Cookie: ";
            headerStr += "session";
            headerStr += "=\"";
            headerStr += email;
            headerStr += "\"";
            cookie = headerStr;
        }
        if( cookie.length() > 0 )
        {
            headers.add( cookie );
        }
        // The request runs on a new HttpRequest2 built from the shared client and is stored in
        // process.request, so the process holds this exact request.
        HttpRequest2 tempClient = new HttpRequest2( client );
        process.request = tempClient;

        String path;
        int mode;
        path = process.getLocalPath();
        // A non-empty name runs mode 3 with the name as the file argument; an empty name runs mode
        // 1 and returns the body in memory.
        if( username_len > 0 )
        {
            mode = 3;
        }
        else
        {
            username = "";
            mode = 1;
        }
        ArrayList<String> files = new ArrayList<String>();
        ApiResult downloadResponse = tempClient.execute( new ApiRequest(
                1, path, headers, "", 0, files, username ), mode );
        int err = (Integer) downloadResponse.status;
        String name = "downloadCallback : ";
        int code;
        int size;
        if( err == 1 )
        {
            ApiRequest response = (ApiRequest) downloadResponse.value;
            if( response == null )
            {
                code = 14;
                name += "download data null ";
                LogHelper.logInfoTagged( "ATOK FEED", name );
                return code;
            }
            int responseCode = response.getStatusCode();
            ArrayList<String> loadedHeaders = response.getHeaders();
            String data;
            // In memory mode the body chunks are joined and handed to the process, and the 200
            // check below reads them back through getUsername.
            if( username_len <= 0 )
            {
                data = "";
                String[] value = (String[]) response.getBody();
                size = ( value != null ) ? value.length : 0;
                for( int i = 0; i < size; ++i )
                {
                    data += value[i];
                }
                // body
                process.setUsername( data );
            }
            long receivedSize = tempClient.getBytesReceived();
            process.doneBytes = receivedSize;
            process.totalBytes = tempClient.getBytesSent();
            switch( responseCode )
            {
            case 200:
                // A 200 counts as success only if something arrived: in file mode the file must be
                // non-empty and the received bytes non-zero, and in memory mode the stored body
                // must be non-empty; otherwise the result is 3.
                if( username_len > 0 )
                {
                    File file = new File( username );
                    if( file.length() == 0 || process.doneBytes == 0 )
                    {
                        code = 3;
                        break;
                    }
                }
                else
                {
                    if( process.getUsername().length() == 0 )
                    {
                        code = 3;
                        break;
                    }
                }
                code = 1;
                break;
            case 400:
                // process.retry marks a follow-up request, and its only effect here is to add a
                // "redirect" line to the log text.
                if( process.retry )
                {
                    name += "redirect" + "\n" + "downloadCallback : ";
                }
                name += "illegal temp url : status 400";
                code = 9;
                break;
            case 401:
                if( process.retry )
                {
                    name += "redirect" + "\n" + "downloadCallback : ";
                }
                name += "auth error : status 401";
                code = 6;
                break;
            case 404:
                if( process.retry )
                {
                    name += "redirect" + "\n" + "downloadCallback : ";
                }
                name += "not fond : status 404";
                code = 16;
                break;
            case 410:
                name += "temp url timeout : status 410";
                code = 12;
                break;
            case 302:
            {
                // A 302 first copies the session cookie value into the session token, then falls
                // through to the shared redirect handling.
                ApiResult cookieResult = findSessionCookie( loadedHeaders );
                Boolean valid = (Boolean) cookieResult.status;
                if( valid )
                {
                    session.setToken( (String) cookieResult.value );
                }
            }
            // fall through
            case 301:
            case 307:
            {
                // No email is passed, so a valid Location yields 2 and the new path is saved
                // through setLocalPath, while handleRedirect leaves the session object alone.
                ApiResult redirectResult = handleRedirect( loadedHeaders, "", type );
                code = (Integer) redirectResult.status;
                if( code == 2 )
                {
                    process.setLocalPath( (String) redirectResult.value );
                }
                else if( code == 14 )
                {
                    if( process.retry )
                    {
                        name += "redirect" + "\n" + "downloadCallback : ";
                    }
                    name += "redirect url corrupt";
                }
                else if( code == 4 )
                {
                    if( process.retry )
                    {
                        name += "redirect" + "\n" + "downloadCallback : ";
                    }
                    name += "parse session token error";
                }
                break;
            }
            default:
            {
                // Any other status, such as 500 or 201, returns through mapHttpStatus, which logs
                // it.
                if( process.retry )
                {
                    name += "redirect" + "\n" + "downloadCallback : ";
                }
                return mapHttpStatus( responseCode, name );
            }
            }
        }
        else if( err == 2 )
        {
            // user cancelled
            code = 1;
            // A cancel returns 1, the same code that a completed download returns.
            name += "download cancel ";
            LogHelper.logInfoTagged( "ATOK FEED", name );
            return code;
        }
        else
        {
            // bad http client error
            if( process.retry )
            {
                LogHelper.logInfoTagged( "ATOK FEED", name + "redirect" + "\n" );
            }
            // Client errors are logged inside mapClientError rather than by the check at the end.
            return mapClientError( err, name );
        }
        // Codes 1, 2 and 3 are not logged; 4 and above are logged with the accumulated reason.
        if( code >= 4 )
        {
            LogHelper.logInfoTagged( "ATOK FEED", name );
        }
        return code;
    }

    public String getSessionId()
    {
        return session.getSessionId();
    }

    public ApiResult getSessionHolder()
    {
        // Wraps the current Credentials with status 0; updateSessionToken reads the email and
        // token from it.
        int code = 0;
        return new ApiResult( code, session );
    }

    public final HttpRequest2 getClient()
    {
        return client;
    }

    public void setToken( final String token )
    {
        // Changes the token inside the current Credentials; a later setSession or a 201 redirect
        // replaces that whole object.
        session.setToken( token );
    }

    /**
     * Replaces the whole Credentials with the given session id, the token and an empty third
     * field, and always returns 0.
     */
    public int setSession( final String session, final String token )
    {
        int code = 0;
        this.session = new Credentials( session, token, "" );
        return code;
    }

    /**
     * Refreshes the session token for email. It checks that the email matches the stored one,
     * unmasks the stored token, which is itself a URL, points the client at it and sends update
     * requests, following up to 3 redirects. Every path that reached the server restores the
     * original URL, port and scheme. It returns 0 on success, 2 for a missing or mismatched email,
     * 5 for a missing or unusable token, 9 when redirects run out, and mapResult's code otherwise,
     * e.g. 6 for a 404 invalid-serial reply (11 mapped to 6).
     */
    public int updateSessionToken( final String email )
    {
        if( email.length() == 0 )
        {
            // no username
            LogHelper.logInfoTagged(
                "ATOK FEED",
                ( "updateFeedSessionToken : " + "invalid email" ) );
            return 2;
        }
        ApiResult retErr = getSessionHolder();
        String token = ( (Credentials) retErr.value ).getToken();
        String temp;
        if( !email.equals( ( (Credentials) retErr.value ).getEmail() ) )
        {
            // invalid username
            LogHelper.logInfoTagged(
                "ATOK FEED",
                ( "updateFeedSessionToken : " + "invalid email" ) );
            return 2;
        }
        if( token.length() == 0 )
        {
            //no token
            LogHelper.logInfoTagged(
                "ATOK FEED",
                ( "updateFeedSessionToken : " + "token empty" ) );
            return 5;
        }
        temp = decodeToken( token );
        if( temp.length() == 0 )
        {
            //bad token
            LogHelper.logInfoTagged(
                "ATOK FEED",
                ( "updateFeedSessionToken : " + "decode token invalid" ) );
            return 5;
        }
        // Saves the current connection so it can be restored after the exchange.
        String currentUrl = client.getUrl();
        int currentPort = client.getPort();
        int currentFlag = client.isSecure() ? 1 : 0;

        // determine new connection
        ParsedUrl login = parseUrl( temp );
        String tempUrl = login.host;
        temp = login.path;
        int tempPort = login.port;
        int tempFlag = login.usesSsl;
        if( tempUrl.length() == 0 || tempFlag == -1 )
        {
            //bad token
            LogHelper.logInfoTagged(
                "ATOK FEED",
                ( "updateFeedSessionToken : " + "invalid token url" ) );
            return 5;
        }
        reconfigure( tempUrl, tempPort, tempFlag );
        ArrayList<String> headers = new ArrayList<String>();
        headers.add( "Content-Type: application/json" );
        // Clears any earlier cancel flag that reconfigure carried into the new client.
        client.setCancelled( false );
        int count = 0;
        ApiResult updateReturn = requestUpdateToken( headers, temp, email );
        temp = (String) updateReturn.value;
        int code = (Integer) updateReturn.status;
        while( true )
        {
            // Trace: an initial reply of 2 followed by three follow-ups that each reply 2 pushes
            // count to 4, so at most four requests are sent before returning 9.
            if( code == 2 )
            {
                ++count;
                if( count > 3 )
                {
                    //redirect count over
                    LogHelper.logInfoTagged(
                        "ATOK FEED",
                        ( "updateFeedSessionToken : " + "redirect count over" ) );
                    reconfigure( currentUrl, currentPort, currentFlag );
                    return 9;
                }
                updateReturn = requestUpdateToken( headers, temp, email );
                temp = (String) updateReturn.value;
                code = (Integer) updateReturn.status;
            }
            else
            {
                break;
            }
        }
        reconfigure( currentUrl, currentPort, currentFlag );
        // Success (1) becomes 0; e.g. a 403 invalid principal (6) becomes 5, and a corrupt
        // redirect URL (14) becomes 12.
        return ( code != 1 ) ? mapResult( code ) : 0;
    }
}
