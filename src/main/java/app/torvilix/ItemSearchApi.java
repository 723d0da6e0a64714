/*
 * Client for an item and search service. registerItem, registerRef and search turn their arguments
 * into indented JSON, send it with method code 2 through ApiCall.sendRequest on the shared client,
 * pass the response headers to parseSessionCookie and return the body. fetchDocument instead
 * downloads an arbitrary URL through a fresh HttpRequest2 built from that URL. Each public method
 * returns an int status with a String value: 0 and the body on success, 1 and "" when the URL or
 * JSON can't be built, otherwise the ApiCall code and "".
 */
package app.torvilix;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;
import app.net.ParsedUrl;
import cloud.garrobex.CookieSession;

public final class ItemSearchApi extends CookieSession {

    /**
     * Connection shared by the item, ref and search calls; fetchDocument only copies its content
     * type.
     */
    private HttpRequest2 client;

    // コンストラクタ
    public ItemSearchApi( HttpRequest2 client ) {
        this.client = client;
    }

    // Json構築 buildIndexJson( data, index )
    // 引数
    //  String data
    //  int    index
    // 戻り値: status, value: json
    private static ApiResult buildIndexJson( String data, int index ) {

        // Unlike the public methods, status here is a boolean: true with the JSON text, or false
        // and "" if JSONException is thrown. toString(4) indents with four spaces.
        boolean   status = false;
        String    json = "";

        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("data",  data);
            jsonData.put("index", index);

            json   = jsonData.toString( 4 );
            status = true;
        } catch( JSONException ex ) {
        }

        return new ApiResult( status, json );
    }

    // Json構築 buildRefJson( data, itemId, fileName )
    // 引数
    //  String data
    //  String itemId:   項目ID
    //  String fileName: ref
    // 戻り値: status, value: json
    private static ApiResult buildRefJson( String data, String itemId, String fileName ) {

        // Values go in by position: registerRef passes its itemId as data, fileName as item and
        // fileKey as ref.
        boolean   status = false;
        String    json   = "";

        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("data",  data);
            jsonData.put("item",  itemId);
            jsonData.put("ref",   fileName);

            json   = jsonData.toString( 4 );
            status = true;
        } catch( JSONException ex ) {
        }

        return new ApiResult( status, json );
    }

    // Json構築 buildSearchJson( dics, matching, fld, bunsetu)
    // 引数
    //  ArrayList dics
    //  int matching
    //  String fld
    //  ArrayList bunsetu
    // 戻り値: status, value: json
    private static ApiResult buildSearchJson( ArrayList dics, int matching, String fld, ArrayList bunsetu) {

        // Only JSONException is caught. A non-String in dics or a non-Bunsetu in bunsetu throws
        // ClassCastException to the caller, and getFuzokugo and getShuusi must not return null.
        boolean   status= false;
        String     json = "";

        JSONObject jsonData = new JSONObject();

        try {
            JSONArray  jsonDics    = new JSONArray();
            JSONArray  jsonBunsetus = new JSONArray();

            // dics -> {"dics":[...]}
            jsonData.put("dics", jsonDics);
            // dics is always present, as [] when the list is empty.
            Iterator idic = dics.iterator();
            while (idic.hasNext()) {
                String dic = (String)idic.next();
                jsonDics.put(dic);
            }

            // matching -> ( 一致方法 )
            if( matching == 0 ) {
                // 0 gives MATCHING_TOTAL; any other value, negatives included, gives
                // MATCHING_PARTIAL.
                jsonData.put("matching", "MATCHING_TOTAL");
            } else {
                jsonData.put("matching", "MATCHING_PARTIAL");
            }

            // fld -> { "key": fld }
            jsonData.put( "key", fld );

            // bunsetu[]
            Iterator ib = bunsetu.iterator();
            // The bunsetu key is put inside the loop, so an empty list leaves it out, and repeated
            // puts store the same array. Example: one Bunsetu with jiritugo 'x', empty fuzokugo
            // and shuusi and no originals adds [{"jiritugo":"x"}].
            while( ib.hasNext() ) {
                Bunsetu bst = (Bunsetu) ib.next();
                JSONObject jsonBunsetu = new JSONObject();

                // { "bunsetu": [ { "jiritugo": "", ...} ] }
                jsonData.put( "bunsetu", jsonBunsetus );

                // [ {
                jsonBunsetus.put( jsonBunsetu );

                // "jiritugo": "", ...
                // { "jiritugo": "" }
                jsonBunsetu.put( "jiritugo", bst.getJiritugo() );

                // { "fuzokugo": "" }
                String fzk = bst.getFuzokugo();
                // Empty fuzokugo, original and shuusi are left out rather than sent as empty
                // values.
                if( fzk.length() > 0 ) {
                    jsonBunsetu.put( "fuzokugo", fzk );
                }

                // original[ "" ]
                ArrayList original = bst.getOriginal();
                if( original.size() > 0 ) {
                    JSONArray jsonOriginal = new JSONArray();
                    jsonBunsetu.put( "original", jsonOriginal );

                    Iterator io = original.iterator();
                    while( io.hasNext() ) {
                        String orgstr = (String) io.next();
                        jsonOriginal.put( orgstr );
                    }
                }

                // { "shuusi": "" }
                String shs = bst.getShuusi();
                if( shs.length() > 0 ) {
                    jsonBunsetu.put( "shuusi", shs );
                }
            }
            json   = jsonData.toString( 4 );
            status = true;
        } catch( JSONException ex ) {
        }

        return new ApiResult( status, json );
    }

    // ドキュメントロード fetchDocument( url )
    // 引数
    //  String url: ドキュメントのURL
    // 戻り値: status, value: ドキュメント内容 または, ""
    public ApiResult fetchDocument( String url ) {

        // URLを解析する（ホスト、パスに分解する）
        ApiResult parse = HttpRequest2.parseUrl( url );
        // An unparsable URL returns 1 before any network call.
        if ( !(boolean)parse.status ) {
            return new ApiResult( 1, "" );
        }
        String host   = ((ParsedUrl)parse.value).getHost();
        boolean secure= ((ParsedUrl)parse.value).isSecure();

        // ドキュメント応答用のHTTPリクエストを準備する
        HttpRequest2 http = new HttpRequest2( host, secure, "", -1, client.getContentType(), "", "", "", 30000 );

        // Only this header is sent; buildHeaders and parseSessionCookie are not used for document
        // loads.
        ArrayList headers = new ArrayList();
        headers.add("Accept-Encoding: gzip");

        String   document   = "";
        // apik 3 makes 404 return 5 and 410 return 9, where the other calls get 2 and 5.
        ApiResult response = ApiCall.sendRequest( http, headers, "", ((ParsedUrl)parse.value).getPath(), 1, 3 );

        if( (int)response.status != 0 ) {
            return new ApiResult( (int)response.status, document );
        }
        document = ((HttpResponseData) response.value).getBody();

        return new ApiResult( 0, document );
    }

    // 項目登録 registerItem( session, itemId, index )
    // 引数
    //  String session: セッションID
    //  String itemId: 項目ID
    //  int    index: idx
    // 戻り値: status, value: 項目データ
    public ApiResult registerItem( String session, String itemId, int index ) {
        
        // Json構築
        String json, body = "";

        // 1 is never produced by ApiCall's mappings, so it marks a local JSON failure.
        ApiResult jsonData = buildIndexJson( itemId, index );
        if( !(boolean) jsonData.status ) {
            return new ApiResult( 1, body );
        }
        json = (String)jsonData.value;
        
        // API呼び出し
        ArrayList headers = buildHeaders( session );
        // apik 1 matters only for 404 and 410, which map to 2 and 5.
        ApiResult apiResponse = ApiCall.sendRequest( client, headers, json, "/api/items", 2, 1 );

        // クッキー処理
        parseSessionCookie( ((HttpResponseData) apiResponse.value).getHeaders() );

        // Cookies are parsed before this check, so they are read even from failed calls. The cast
        // above holds because sendRequest's value is always an HttpResponseData.
        if( (int) apiResponse.status != 0 ) {
            return new ApiResult( (int) apiResponse.status, body );
        }
        body = ((HttpResponseData) apiResponse.value).getBody();
        
        return new ApiResult( 0, body );
    }

    // 参照登録 registerRef( session, itemId, fileName, fileKey )
    // 引数
    //  String session:  HTTPセッションID
    //  String itemId:   data
    //  String fileName: item
    //  String fileKey:  ref
    // 戻り値: status, value: 応答本文
    public ApiResult registerRef( String session, String itemId, String fileName, String fileKey ) {

        // Json構築
        String json, body = "";

        ApiResult jsonData = buildRefJson( itemId, fileName, fileKey );
        if( !(boolean) jsonData.status ) {
            return new ApiResult( 1, body );
        }
        json = (String)jsonData.value;
        
        // API呼び出し
        ArrayList headers = buildHeaders( session );
        // Same flow as registerItem, with /api/ref and apik 2.
        ApiResult apiResponse = ApiCall.sendRequest( client, headers, json, "/api/ref", 2, 2 );

        // クッキー処理
        parseSessionCookie( ((HttpResponseData) apiResponse.value).getHeaders() );

        if( (int) apiResponse.status != 0 ) {
            return new ApiResult( (int) apiResponse.status, body );
        }
        body = ((HttpResponseData) apiResponse.value).getBody();

        return new ApiResult( 0, body );
    }

    // 検索 search( session, cdic, matching, fld, bst )
    // 引数
    //  String    session: セッションID
    //  ArrayList cdic: dics
    //  int       matching: 0: MATCHING_TOTAL, それ以外: MATCHING_PARTIAL
    //  String    fld: key
    //  ArrayList bst: bunsetu
    // 戻り値: status, value: 検索結果
    public ApiResult search( String session, ArrayList cdic, int matching, String fld, ArrayList bst) {

        // Json構築
        String json, body = "";

        ApiResult jsonData = buildSearchJson( cdic, matching, fld, bst );
        if( !(boolean) jsonData.status ) {
            return new ApiResult( 1, body );
        }
        json = (String)jsonData.value;
        
        // 検索API呼び出し
        ArrayList headers = buildHeaders( session );
        // apik 0, so 404 maps to 2 and 410 to 5, as in the other non-document calls.
        ApiResult apiResponse = ApiCall.sendRequest( client, headers, json, "/api/search", 2, 0 );

        // クッキー処理
        parseSessionCookie( ((HttpResponseData) apiResponse.value).getHeaders() );

        if( (int) apiResponse.status != 0 ) {
            return new ApiResult( (int) apiResponse.status, body );
        }
        body = ((HttpResponseData) apiResponse.value).getBody();

        return new ApiResult( 0, body );
    }
}
