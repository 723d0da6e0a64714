/*
 * Adds two prefix dictionary calls to the cloud dictionary client. getWebDicState asks the primary
 * connection for the "nantoka" app status. searchWithPrefix runs a dictionary search on the
 * secondary connection, and its request body also carries the trigger text. The search passes the
 * client's session password into the request and then stores whatever session the request ends
 * with.
 */
package nantokaagent;

import app.cloud.dic.CloudDicClient;
import app.cloud.dic.CloudDicRequest;
import app.net.ApiResult;
import app.net.HttpRequest2;
import cloud.garrobex.AuthToken;
import cloud.garrobex.DictionaryService;
import cloud.garrobex.ShareSettings;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;

import java.util.ArrayList;

/**
 * The prefix ("nantoka") dictionary client: the cloud dictionary search with the typed prefix sent
 * as the search trigger.
 */
public class NantokaDicClient extends CloudDicClient {

    public NantokaDicClient(ShareSettings primarySettings, ShareSettings secondarySettings) {
        super(primarySettings, secondarySettings);
    }

    public int getWebDicState() {
        AuthToken authToken = CloudLicenseChecker.getInstance().getAuthToken();
        return new DictionaryService(this.connection.getPrimaryClient(), authToken).getAppStatus("nantoka");
    }

    public ApiResult searchWithPrefix(int matchType, int uiType, int size, String yomi, ArrayList categories, String area, String trigger) {
        TriggerRequest request = new TriggerRequest(this.connection.getSecondaryClient(), trigger);
        // The session goes into the request before the search and is read back after it, so the
        // session the request ends with replaces the stored one; the search result is returned
        // unchanged.
        request.setSession(this.session.getPassword());
        // The token string comes from the licence checker's auth token. The fixed arguments are
        // dakuten true and comment false, in the order buildSearchRequest receives them.
        ApiResult result = request.searchDictionary(CloudLicenseChecker.getInstance().getAuthToken().getToken(), yomi, matchType, uiType, size, true, categories, area, false);
        this.session.setPassword(request.getSession());
        return result;
    }

    /**
     * Only buildSearchRequest is overridden, so the rest of the CloudDicRequest search runs as it
     * is and only the body also carries the stored trigger.
     */
    private static final class TriggerRequest extends CloudDicRequest {
        private final String trigger;

        TriggerRequest(HttpRequest2 service, String trigger) {
            super(service);
            this.trigger = trigger;
        }

        @Override
        protected ApiResult buildSearchRequest(String yomi, int matchType, int uiType, int size, boolean dakuten, ArrayList categories, String area, boolean comment) {
            // The trigger is passed in second place, right after the reading.
            return buildSearchRequestBody(yomi, this.trigger, matchType, uiType, size, dakuten, categories, area, comment);
        }
    }
}
