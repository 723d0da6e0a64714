package stubs.subscription;

import com.sun.net.httpserver.HttpExchange;
import stubs.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the subscription server (not the real service), on 127.0.0.1: it answers the
 * app's JSON calls from their bodies as a sign-up service whose accounts hold no paid
 * subscription. The invitation mail is answered as sent to an address with '@' (result 0), else
 * as an illegal address (result 1); the mail it would send, a six-digit confirmation number for
 * that address, is printed and kept (getMails). That number for that address is answered with an
 * invitation id, any other as not matching (503, result 2). exist-user answers from the accounts
 * it holds (200 held, 404 not). light-profile and promoted-to-light, and their /confirm, answer
 * each empty field with NO_INPUT and a mail address without '@' or a birthday not of eight digits
 * with INVALID_FORMAT (400, validation); an account it holds already is answered 412; the /confirm calls then
 * answer success, the others create the account with a new ten-digit user id and answer its
 * name, userid and mailaddress (the jsaccount, when promoted). The purchase check
 * (purchase/validate) is answered as an expired purchase; the acknowledge as expired (400); the
 * contract calls (contract/confirm, contract) with a 400 whose validation names the token,
 * NO_INPUT when it is empty, else EXPIRED; every other call 404. Each request is kept.
 */
public final class SubscriptionServer extends LocalServer {
    private final List<String> requests = new ArrayList<>();
    private final List<String> mails = new ArrayList<>();
    /** Per mail address: the confirmation number mailed. */
    private final Map<String, String> numbers = new HashMap<>();
    /** The accounts created, by the mail address or jsaccount they were made for. */
    private final Set<String> accounts = new HashSet<>();
    private final Random random = new Random();

    /** The value for the app's subscription server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Each request so far as its path followed by a tab and its body. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Each invitation mail so far as its address followed by a tab and its confirmation number. */
    public synchronized List<String> getMails() {
        return new ArrayList<>(mails);
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        requests.add(path + "\t" + body);
        int status = 400;
        String answer;
        try {
            JSONObject request = new JSONObject(body);
            if (path.endsWith("/sendjustaccountinvitatemail")) {
                status = 200;
                String mail = request.optString("mailaddress");
                if (mail.contains("@")) {
                    String number = String.format("%06d", random.nextInt(1000000));
                    numbers.put(mail, number);
                    mails.add(mail + "\t" + number);
                    System.out.println("Subscription stand-in mail to " + mail + ": confirmation number " + number);
                    answer = "{\"result\":0}";
                } else {
                    answer = "{\"result\":1,\"message\":\"illegal mail address\"}";
                }
            } else if (path.endsWith("/googlevalidateconfirmationnumber")) {
                String mail = request.optString("mailaddress");
                if (request.optString("confirmationNumber").equals(numbers.get(mail))) {
                    status = 200;
                    answer = new JSONObject().put("invitateid", UUID.randomUUID().toString()).toString();
                } else {
                    status = 503;
                    answer = "{\"result\":2,\"message\":\"confirmation number mismatch\"}";
                }
            } else if (path.endsWith("/exist-user")) {
                status = accounts.contains(request.optString("mailaddress")) ? 200 : 404;
                answer = "{}";
            } else if (path.contains("/light-profile") || path.contains("/promoted-to-light")) {
                boolean promoted = path.contains("/promoted-to-light");
                String account = request.optString(promoted ? "jsaccount" : "mailaddress");
                JSONObject validation = validate(request, promoted ? "jsaccount" : "mailaddress");
                answer = "{}";
                if (validation.length() > 0) {
                    answer = new JSONObject().put("validation", validation).toString();
                } else if (accounts.contains(account)) {
                    status = 412;
                } else {
                    status = 200;
                    if (!path.endsWith("/confirm")) {
                        String userid = String.format("%010d", Math.floorMod(random.nextLong(), 10000000000L));
                        accounts.add(account);
                        answer = new JSONObject().put("name", request.optString("name")).put("userid", userid)
                                .put("mailaddress", account).toString();
                    }
                }
            } else if (path.endsWith("/purchase/validate")) {
                status = 200;
                answer = "{\"isAcknowledged\":false,\"isRelated\":false,\"isExpired\":true,\"expiryTimeMillis\":\"0\"}";
            } else if (path.endsWith("/purchase/acknowledge")) {
                answer = "{\"isExpired\":true}";
            } else if (path.endsWith("/contract/confirm") || path.endsWith("/contract")) {
                answer = "{\"validation\":{\"token\":[\"" + (request.optString("token").isEmpty() ? "NO_INPUT" : "EXPIRED") + "\"]}}";
            } else {
                status = 404;
                answer = "{}";
            }
        } catch (JSONException e) {
            answer = "{}";
        }
        ex.getResponseHeaders().add("Content-Type", "application/json");
        send(ex, status, answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The validation of an account's fields, named as the app reads them back: each empty one
     * NO_INPUT, a mail address without '@' or a birthday not of eight digits INVALID_FORMAT.
     */
    private static JSONObject validate(JSONObject request, String account) throws JSONException {
        String[][] fields = {{account, account}, {"password", "password"}, {"question", "remindQuestion"},
                {"answer", "remindAnswer"}, {"name", "name"}, {"kana", "kana"}, {"birthday", "birthday"}, {"sex", "sex"}};
        JSONObject validation = new JSONObject();
        for (String[] field : fields) {
            String value = request.optString(field[0]);
            if (value.isEmpty()) {
                validation.put(field[1], new JSONArray().put("NO_INPUT"));
            } else if (field[0].equals("mailaddress") && !value.contains("@") || field[0].equals("birthday") && !value.matches("\\d{8}")) {
                validation.put(field[1], new JSONArray().put("INVALID_FORMAT"));
            }
        }
        return validation;
    }
}
