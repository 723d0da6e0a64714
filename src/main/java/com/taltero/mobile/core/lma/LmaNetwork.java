/*
 * Fetches license data from the license server over HTTP through static methods that all hand off
 * to one shared HttpLmaRemote. request turns a base URL and a parameter map into a GET URL, opens
 * it through ProxyUtils, and passes the response stream to LicenseInfo.parse2. On failure it
 * returns null and records an error code, which callers read afterwards through getErrorCode.
 * getUrl maps a small index to a text document on the license server and returns that document's
 * contents.
 */
package com.taltero.mobile.core.lma;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import app.net.ProxyUtils;
import com.taltero.mobile.core.common.LogHelper;

abstract class LmaNetwork
{
    /**
     * errorCode is written only on failure paths, so after a successful request getErrorCode still
     * returns the code from the last failure, or the initial value.
     */
    private static class HttpLmaRemote
        implements LmaRemote
    {

        /**
         * Starts at the same code that unknown-host and other I/O failures set.
         */
        private long errorCode = 0x80045001L;

        /**
         * Appends each entry as key=value& with the value URL-encoded, then drops the final
         * character: {a:"1 2"} on "h" gives "h?a=1+2&" then "h?a=1+2", and an empty map gives "h?"
         * then "h".
         */
        private String buildQueryUrl(String url, Map map)
        {
            try
            {
                StringBuilder stringbuilder = new StringBuilder();
                stringbuilder.append(url);
                stringbuilder.append("?");
                for(String key : (Set<String>) map.keySet())
                {
                    stringbuilder.append(key);
                    stringbuilder.append("=");
                    stringbuilder.append(URLEncoder.encode((String)map.get(key), "UTF-8"));
                    stringbuilder.append("&");
                }

                String query = stringbuilder.toString();
                int length = query.length();
                if(length > 0)
                {
                    length--;
                    query = query.substring(0, length);
                }
                return query;
            }
            catch(UnsupportedEncodingException unsupportedencodingexception)
            {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                LogHelper.logWarningWithCause(this, "createEncodedQuery", unsupportedencodingexception);
                return null;
            }
        }

        /**
         * Reads to the end of the stream and decodes the bytes read with the default charset.
         */
        private String readStream(InputStream inputstream)
            throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            for(int n; (n = inputstream.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString();
        }

        @Override
        public LicenseInfo request(String url, Map map)
        {
            // Stays null if building the URL or opening the connection throws, which is why the
            // finally block checks it.
            HttpURLConnection connection = null;
            // A null URL fails at once, with no network access.
            if(url == null)
            {
                errorCode = 0x80045001L;
                return null;
            }
            try
            {
                String query = buildQueryUrl(url, map);
                connection = (HttpURLConnection)ProxyUtils.openConnection(new URL(query));
                // Connect and read each get 30 seconds; a timeout is an IOException and so sets
                // the general failure code below.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                return LicenseInfo.parse2(new BufferedInputStream(connection.getInputStream()), false);
            }
            catch(SSLHandshakeException sslhandshakeexception)
            {
                LogHelper.logWarningWithCause(this, "netowrk error...", sslhandshakeexception);
                errorCode = 0x8004511AL;
                return null;
            }
            catch(UnknownHostException unknownhostexception)
            {
                LogHelper.logWarningWithCause(this, "netowrk error...", unknownhostexception);
                errorCode = 0x80045001L;
                return null;
            }
            catch(IOException ioexception)
            {
                LogHelper.logWarningWithCause(this, "Network error...", ioexception);
                errorCode = 0x80045001L;
                return null;
            }
            finally
            {
                // Disconnecting in finally releases the connection on success and on every caught
                // failure.
                if(connection != null)
                {
                    connection.disconnect();
                }
            }
        }

        @Override
        public long getErrorCode()
        {
            return errorCode;
        }

        @Override
        public String getUrl(int i)
        {
            String url;
            if(i != 0)
            {
                if(i != 1)
                {
                    if(i != 2)
                    {
                        url = null;
                    } else
                    {
                        url = LmaUtils.getLicenseServer() + "/docs/test.txt";
                    }
                } else
                {
                    url = LmaUtils.getLicenseServer() + "/docs/activate.txt";
                }
            } else
            {
                url = LmaUtils.getLicenseServer() + "/docs/check.txt";
            }
            if(url == null)
            {
                return null;
            } else
            {
                return fetchText(url);
            }
        }

        // Returns the fetched text up to the first '?', if any.
        String fetchText(String url)
        {
            InputStream inputstream = null;
            try
            {
                URLConnection urlconnection = ProxyUtils.openConnection(new URL(url));
                urlconnection.setConnectTimeout(30000);
                urlconnection.setReadTimeout(30000);
                inputstream = new BufferedInputStream(urlconnection.getInputStream());
                String text = readStream(inputstream);
                if(text == null)
                {
                    return null;
                }
                // For a body of "abc?x=1" this returns "abc"; a body with no '?' is returned
                // whole.
                int index = text.indexOf('?');
                if(index == -1)
                {
                    return text;
                }
                return text.substring(0, index);
            }
            catch(UnknownHostException unknownhostexception)
            {
                LogHelper.logWarningWithCause(this, "netowrk error...", unknownhostexception);
                return null;
            }
            catch(IOException ioexception)
            {
                LogHelper.logWarningWithCause(this, "Network error...", ioexception);
                return null;
            }
            finally
            {
                // The stream is closed on every path, and an error while closing is ignored so it
                // cannot replace the result.
                if(inputstream != null)
                {
                    try
                    {
                        inputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
            }
        }
    }


    /**
     * One instance serves every caller of the static methods, so getErrorCode reflects the most
     * recent failed request made through this class.
     */
    private static final LmaRemote remote = new HttpLmaRemote();

    static LicenseInfo request(String s, Map map)
    {
        return remote.request(s, map);
    }

    static String getUrl(int i)
    {
        return remote.getUrl(i);
    }

    static long getErrorCode()
    {
        return remote.getErrorCode();
    }

    /**
     * The static methods above forward to these three methods unchanged.
     */
    interface LmaRemote
    {

        LicenseInfo request(String s, Map map);

        long getErrorCode();

        String getUrl(int i);
    }

}
