/*
 * Offers AuthClient's two login calls through one object built from a single ShareSettings. The
 * inner holder creates one HttpRequest2 and one AuthClient at construction. Both login methods
 * therefore share that client, along with its cancelled flag and stored response. Null settings
 * give an empty URL and host, port -1, non-secure and no content type.
 */
package cloud.garrobex;

import app.net.ApiResult;
import app.net.HttpRequest2;

public final class CloudAuthService {
    private ClientHolder client;

    public CloudAuthService(ShareSettings shareSettings) {
        this.client = new ClientHolder(shareSettings);
    }

    public ApiResult loginWithSerial(String loginId, String password, String serial) {
        return ClientHolder.getAuthClient(this.client).loginWithSerial(loginId, password, serial);
    }

    public ApiResult loginWithToken(String loginId, String accessToken) {
        return ClientHolder.getAuthClient(this.client).loginWithToken(loginId, accessToken);
    }

    private final class ClientHolder {
        private AuthClient authClient;
        private ClientHolder(ShareSettings shareSettings) {
            String url = "";
            String host = "";
            int port = -1;
            boolean secure = false;
            String contentType = "";
            if (shareSettings != null) {
                url = shareSettings.url;
                host = shareSettings.host;
                port = shareSettings.port;
                secure = shareSettings.secure;
                contentType = shareSettings.contentType;
            }
            // ClientPair passes the same trailing arguments, including 30000, so clients built
            // here and there are set up alike.
            AuthClient authClient = new AuthClient(new HttpRequest2(url, secure, host, port, contentType, "", "", "", 30000));
            this.authClient = authClient;
        }

        static AuthClient getAuthClient(ClientHolder clientHolder) {
            return clientHolder.authClient;
        }
    }
}
