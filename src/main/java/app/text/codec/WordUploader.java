/*
 * Sends one registered word with its reading and style to a word server as a GET query and reports
 * whether the server answered HTTP 200. buildQuery URL-encodes the three values, and upload takes
 * the server address from default shared preferences, falling back to a built-in address, then
 * connects through ProxyUtils.
 */
package app.text.codec;

import android.content.Context;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import app.net.ProxyUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 登録単語を読み・スタイルとともにGETリクエストでサーバーへ送信するクラス。
 */
public abstract class WordUploader {
    /**
     * Produces a query of the form ?word=…&read=…&style=… with each value UTF-8 URL-encoded; if
     * encoding fails it returns an empty string, which upload treats as failure.
     */
    private static String buildQuery(String read,String word,String style){
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("?");
            sb.append("word=");
            sb.append(URLEncoder.encode(word, "UTF-8"));
            sb.append("&");
            sb.append("read=");
            sb.append(URLEncoder.encode(read, "UTF-8"));
            sb.append("&");
            sb.append("style=");
            sb.append(URLEncoder.encode(style, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb = new StringBuilder("");
            LogHelper.logWarningTagged("WORDSENDLOG","Failed to encode");
        }
        final String param = sb.toString();
        return param;
    }

    /**
     * katsuyou is sent as the word parameter and reading as read. An empty query returns false
     * without any request.
     */
    public static boolean upload(String reading, String katsuyou, String style){
        final String param = buildQuery(reading,katsuyou,style);
        if(param.length()==0){
            return false;
        }

        // The word server setting is empty unless set (e.g. a local stand-in); then it replaces
        // the service's upload URL.
        Context context = BaseAtok.getInstance();
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_word_server), "");
        // The query is appended as is, so a configured server must be a base address that a "?"
        // query can follow.
        StringBuilder url = new StringBuilder(server.length() > 0 ? server : "https://word.example/upload/");
        url.append(param);

        boolean result = false;
        HttpURLConnection conn = null;
        try {
            URL urlobj          = new URL(url.toString());
            conn                = (HttpURLConnection)ProxyUtils.openConnection(urlobj);
            // Both timeouts are 5000 ms; a timeout surfaces as an IOException, which is logged and
            // returns false.
            conn.setConnectTimeout(5*1000);
            conn.setReadTimeout(5*1000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "ATOKAndroid301");
            conn.connect();
            int resCode = conn.getResponseCode();
            // Only 200 counts; any other status, including other 2xx codes, leaves result false.
            if(resCode == HttpURLConnection.HTTP_OK){
                result = true;
            }
        } catch (IOException e) {
            LogHelper.logWarningWithCause("WORDSENDLOG","SendRegisterWord()\n",e);
        }
        finally{
            // The connection is released on every path, including after an IOException.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
