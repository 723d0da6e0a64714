package app.net;

import java.util.ArrayList;

/**
 * An ApiRequest plus connection settings and the task that runs it. Every field is final and set
 * once here.
 */
public final class PreparedRequest extends ApiRequest {

    final String hostName;
    final boolean secure;
    final String userAgent;
    final String path;
    final String query;
    final int method;
    final boolean followRedirects;
    final HttpFetchTask connection;
    final String ref;

    PreparedRequest(int i, String str, ArrayList arrayList, Object obj, int i2, ArrayList arrayList2, Object obj2, String str2, boolean z, String str3, String str4, String str5, int i3, boolean z2, HttpFetchTask httpUrlFetchingTask, String str6) {
        // The first seven arguments go to ApiRequest in order.
        super(i, str, arrayList, obj, i2, arrayList2, obj2);
        this.hostName = str2;
        this.secure = z;
        this.userAgent = str3;
        this.path = str4;
        this.query = str5;
        this.method = i3;
        this.followRedirects = z2;
        this.connection = httpUrlFetchingTask;
        this.ref = str6;
    }
}
