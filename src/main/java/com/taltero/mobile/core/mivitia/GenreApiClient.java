/*
 * Wraps an HttpRequest2 client to fetch genre data: the latest version info, the genre list,
 * single genre archives and the recommend file. Each call sends the default headers through
 * MiviTiaRequests.sendRequest. The list and the downloads pass a save path, and the list is then
 * read back from that file. A status of 0 counts as success, after which the list and version
 * calls parse the result. A failed read of the saved file is reported as status 26 and malformed
 * JSON as status 12.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.mivitia.MiviTiaRequests;
import cloud.garrobex.CloudUtils;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

public class GenreApiClient {
    /**
     * Set once by the constructor, and the same client serves every request this object sends.
     */
    private HttpRequest2 client;

    public GenreApiClient(HttpRequest2 httpRequest2) {
        this.client = httpRequest2;
    }

    /**
     * A client of the genre server: the code's own host, or the base URL stored as "server" in the
     * "mivitia" preferences (for example "http://127.0.0.1:8080/" for a local stand-in).
     */
    static HttpRequest2 newHttpRequest(Context context) {
        String server = context.getSharedPreferences("mivitia", Context.MODE_PRIVATE).getString("server", "");
        String host = server.isEmpty() ? CloudUtils.getMiviTiaHost(context) : server.replaceFirst("^https?://", "");
        return new HttpRequest2(host, !server.startsWith("http://"), "", -1, CloudUtils.getBetaKey(context), "", "", "", 30000);
    }

    /**
     * Result of fetchGenreList: the parsed category tree and the path of the recommend file,
     * carried as the value of an ApiResult with status 0.
     */
    static class GenreList {
        ArrayList categories;
        String recommendPath;

        public GenreList(ArrayList categories, String recommendPath) {
            this.categories = categories;
            this.recommendPath = recommendPath;
        }
    }

    /**
     * Both keys are required; a missing one makes getString throw JSONException, which
     * fetchVersion reports as status 12.
     */
    private VersionInfo parseVersion(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        String version = json.getString("version");
        String path = json.getString("path");
        return new VersionInfo(version, path);
    }

    /**
     * Saves the archive in the contents directory under the genre's id plus ".zip" (id 42 gives
     * 42.zip) and returns the raw request status.
     */
    public int downloadGenre(Genre genre, Context context) {
        ArrayList extraHeaders = defaultHeaders();
        String filePath = GenrePaths.getContentsDir(context).getPath() + File.separator + genre.id + ".zip";
        String path = genre.path;
        // The request path must not start with a slash, so "/g/42.zip" is sent as "g/42.zip".
        String apiPath = path.startsWith("/") ? path.substring(1) : path;
        return (int) MiviTiaRequests.sendRequest(client, extraHeaders, filePath, apiPath, 1, 2).status;
    }

    public ApiResult fetchGenreList(String apiPath, Context context) {
        ArrayList extraHeaders = defaultHeaders();
        String savePath = GenrePaths.getAppDir(context).getPath() + File.separator + "genrelist_origin.bin";
        // The list is saved to genrelist_origin.bin, the same file loadGenreListFile reads back
        // below, so parsing only starts after the download reports status 0.
        ApiResult result = MiviTiaRequests.sendRequest(client, extraHeaders, savePath, apiPath, 1, 1);

        if ((int) result.status == 0) {
            try {
                String jsonStr = GenreJsonCodec.loadGenreListFile(context);
                JSONObject json = new JSONObject(jsonStr);
                ArrayList categories = GenreJsonCodec.parseCategories(json);
                String recommendPath = GenreJsonCodec.getRecommendPath(json);
                GenreList genreList = new GenreList(categories, recommendPath);
                return new ApiResult(0, genreList);
            } catch (IllegalStateException e) {
                return new ApiResult(26, null);
            } catch (JSONException e) {
                return new ApiResult(12, null);
            }
        } else {
            return new ApiResult((int) result.status, null);
        }
    }

    public ApiResult fetchVersion() {
        ArrayList extraHeaders = defaultHeaders();
        // An empty save path is passed, and on success the response body is taken from
        // result.value as HttpResponseData.
        ApiResult result = MiviTiaRequests.sendRequest(client, extraHeaders, "", "latest", 1, 0);

        if ((int) result.status == 0) {
            try {
                HttpResponseData httpResponse = (HttpResponseData) result.value;
                String jsonStr = httpResponse.getBody();
                VersionInfo versionInfo = parseVersion(jsonStr);
                return new ApiResult(0, versionInfo);
            } catch (JSONException e) {
                return new ApiResult(12, null);
            }
        } else {
            return new ApiResult((int) result.status, null);
        }
    }

    public int downloadRecommend(String apiPath, Context context) {
        ArrayList extraHeaders = defaultHeaders();
        // Same leading-slash rule as downloadGenre; the file is saved as RECOMMEND.b1 in the app
        // directory.
        String path = apiPath.startsWith("/") ? apiPath.substring(1) : apiPath;
        String savePath = GenrePaths.getAppDir(context).getPath() + File.separator + "RECOMMEND.b1";
        return (int) MiviTiaRequests.sendRequest(client, extraHeaders, savePath, path, 1, 3).status;
    }

    /**
     * Builds a new list per call, so a caller may add headers without affecting other requests.
     */
    ArrayList defaultHeaders() {
        ArrayList headers = new ArrayList();
        headers.add("X-AP-Platform: android");
        headers.add("X-AP-TechVersion: a27");
        return headers;
    }

    /**
     * Version string and path from the "latest" response, returned as the value of fetchVersion's
     * ApiResult.
     */
    public static class VersionInfo {
        String version;
        String path;

        public VersionInfo(String version, String path) {
            this.version = version;
            this.path = path;
        }
    }
}
