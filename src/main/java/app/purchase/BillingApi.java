/*
 * Builds JSON request bodies for account, contract and purchase endpoints, sends them through
 * SubscriptionRequests.send with a JSON content-type header, and turns each response into a result
 * object plus an integer code. Each public request method runs the same sequence: a build*Body
 * helper returns an ApiResult whose Boolean status marks success and whose value is the formatted
 * body, and a failed build returns code 20 without sending. The send status becomes the returned
 * code. Only for selected statuses is the body handed to a parse* helper; a parse failure turns
 * the code into 19, and some statuses are remapped. Parse helpers other than parseValidation catch
 * JSONException and return false with a null value, while error details are gathered into
 * ValidationResult by parseValidation. The only instance state is the HTTP client given to the
 * constructor.
 */
package app.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingApi {
    /**
     * Assigned only in the constructor and read through getClient() by every request method, so
     * all calls from one BillingApi go through the same client.
     */
    private HttpRequest2 client;

    public BillingApi(HttpRequest2 client) {
        this.client = client;
    }

    /**
     * Used by validatePurchase, which checks the Boolean status and returns code 20 without
     * sending when it is false.
     */
    protected ApiResult buildServiceTokenBody(String serviceKey, String token) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("serviceKey", serviceKey);
            json.put("token", token);

            // The indent factor of 4 only adds whitespace and line breaks; the keys and values are
            // unchanged.
            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * For result 0 the body must carry isAcknowledged, isRelated, isExpired and expiryTimeMillis;
     * any missing or mistyped key throws and yields (false, null), which validatePurchase turns
     * into code 19. Any other result reads the body as validation errors for serviceKey and token.
     * validatePurchase calls this only for send status 0 or 7.
     */
    protected ApiResult parseSubscription(String token, int result, String jsonStr) {
        try {
            PurchaseInfo subscription = null;

            if (result == 0) {
                JSONObject json = new JSONObject(jsonStr);

                boolean acknowledged = json.getBoolean("isAcknowledged");
                boolean isRelated = json.getBoolean("isRelated");
                boolean isExpired = json.getBoolean("isExpired");
                Integer paymentState = null;

                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case leaves paymentState null instead of throwing.
                if (!json.isNull("paymentState")) {
                    paymentState = json.getInt("paymentState");
                }

                String expiryTimeMillis = json.getString("expiryTimeMillis");

                subscription = new PurchaseInfo(token, acknowledged, isRelated, isExpired, paymentState, expiryTimeMillis);
            } else {
                // For example {"validation":{"token":["EXPIRED"]}} gives one FieldError for token
                // holding ["EXPIRED"], and the PurchaseInfo keeps only that validation with a null
                // token and false flags.
                ValidationResult validation = parseValidation(jsonStr, new String[]{"serviceKey", "token"});
                subscription = new PurchaseInfo(validation);
            }

            return new ApiResult(true, subscription);
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * Reads the "validation" object and builds one FieldError per requested field that is present
     * and not null, in the order of the fields array rather than the order in the JSON. Example:
     * fields {serviceKey, token} with {"validation":{"token":["A","B"]}} yields a single error for
     * token with messages [A, B]. Throws JSONException so that each caller decides how a malformed
     * body is reported.
     */
    protected ValidationResult parseValidation(String jsonStr, String[] fields) throws JSONException {
        ValidationResult validation = new ValidationResult();

        JSONObject jsonObject = new JSONObject(jsonStr);
        // Throws when "validation" is missing or not an object, so callers that do not check for
        // it first report a parse failure for such bodies.
        JSONObject json = jsonObject.getJSONObject("validation");

        for (String field : fields) {
            // Fields the server left out are skipped, but an empty array is not null and still
            // produces a FieldError with an empty message list.
            if (json.isNull(field)) {
                continue;
            }

            // Each value must be an array; a single string here throws, and the whole parse fails
            // rather than skipping just this field.
            JSONArray messages = json.getJSONArray(field);
            ArrayList<String> msgs = new ArrayList<>();
            for (int i = 0; i < messages.length(); i++) {
                msgs.add(messages.getString(i));
            }

            validation.addError(new ValidationResult.FieldError(field, msgs));
        }

        return validation;
    }

    public HttpRequest2 getClient() {
        return client;
    }

    /**
     * Produces the same two keys as buildServiceTokenBody; acknowledgePurchase relies on its
     * Boolean status to return 20 before sending.
     */
    protected ApiResult buildAcknowledgeBody(String serviceKey, String token) {
        boolean success = false;
        String jsonStr = "";

        JSONObject json = new JSONObject();

        try {
            json.put("serviceKey", serviceKey);
            json.put("token", token);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースではそのまま空文字+失敗ステータスが返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * The body is parsed before branching, so a body that is not JSON fails for every result.
     * Result 0 gives a status with token, paymentState and expiry. Otherwise a body containing
     * "validation" gives a validation-only status, and anything else must carry isExpired.
     * acknowledgePurchase uses which of these three shapes came back to choose its code.
     */
    protected ApiResult parseAcknowledge(String token, int result, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);

            // 正常の場合のみは結果を反映する
            if (result == 0) {
                Integer state = null;

                if (!json.isNull("paymentState")) {
                    state = json.getInt("paymentState");
                }

                String expiryTimeMillis = json.getString("expiryTimeMillis");
                // In this shape validation stays null and expired stays false, which matters
                // because acknowledgePurchase inspects those two fields.
                SubscriptionStatus status = new SubscriptionStatus(token, state, expiryTimeMillis);
                return new ApiResult(true, status);
            } else {
                // バリデーションエラーがある場合
                if (!json.isNull("validation")) {
                    ValidationResult validation = parseValidation(jsonStr, new String[]{"serviceKey", "token"});

                    SubscriptionStatus status = new SubscriptionStatus(validation);
                    return new ApiResult(true, status);
                } else { // 有効期限切れの処理では有効期限切れフラグが付随する
                    // getBoolean throws when isExpired is absent, so a non-zero response with
                    // neither validation nor isExpired ends as (false, null) and code 19 in
                    // acknowledgePurchase.
                    boolean isExpired = json.getBoolean("isExpired");

                    SubscriptionStatus status = new SubscriptionStatus(isExpired);
                    return new ApiResult(true, status);
                }
            }
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * Sends account-registration data and returns the send status as the code, except for the
     * cases below. Statuses 0 and 7 are parsed by parseContractResult; a parse failure becomes 19,
     * and a successful parse of status 7 becomes 8. Example: send returns 7 with a body containing
     * validation errors for name, so the result is code 8 with a ContractResult holding those
     * errors. Every other status is returned unchanged with a null value.
     */
    public ApiResult promoteToLight(String id, String pw, String question, String answer, String name, String nameKana, String birthday, String sex) {
        ApiResult bodyRes = buildJsAccountRegistrationBody(id, pw, question, answer, name, nameKana, birthday, sex);

        // For build results the status is a Boolean; the cast unboxes it, and false means the body
        // could not be built.
        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        // Headers are passed as "Name: value" strings; this one declares the body as UTF-8 JSON.
        headers.add("Content-Type: application/json; charset=UTF-8");

        // The status of the send result is an Integer, unlike the Boolean status of build and
        // parse results. Its value is cast to HttpResponseData only for the statuses that are
        // parsed below.
        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/promoted-to-light",
            2, 8);

        int code = (Integer) result.status;

        ContractResult contractResult = null;
        if ((Integer) result.status == 0 || (Integer) result.status == 7) {
            // The password comes from the caller, not from the response; parseContractResult
            // stores it in the SkuInfo of a successful result.
            ApiResult res = parseContractResult((Integer) result.status, ((HttpResponseData) result.value).getBody(), pw);

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                if ((Integer) result.status == 7) {
                    code = 8;
                }

                contractResult = (ContractResult) res.value;
            }
        }

        return new ApiResult(code, contractResult);
    }

    /**
     * Same flow as promoteToLight, but the body is keyed by mail address with an invite id, the
     * light-profile endpoint is used, and the response goes through parseLightProfileResult.
     * Statuses 0 and 7 are parsed, 7 becomes 8 after a successful parse, and a parse failure
     * becomes 19.
     */
    public ApiResult createLightProfile(String mailaddress, String pw, String question, String answer, String name, String nameKana, String birthday, String sex, String inviteId) {
        ApiResult bodyRes = buildMailInvitedAccountBody(mailaddress, pw, question, answer, name, nameKana, birthday, sex, inviteId);

        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/light-profile",
            2, 6);

        int code = (Integer) result.status;

        LightProfileResult lightProfileResult = null;
        if ((Integer) result.status == 0 || (Integer) result.status == 7) {
            ApiResult res = parseLightProfileResult((Integer) result.status, ((HttpResponseData) result.value).getBody(), pw);

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                if ((Integer) result.status == 7) {
                    code = 8;
                }

                lightProfileResult = (LightProfileResult) res.value;
            }
        }

        return new ApiResult(code, lightProfileResult);
    }

    /**
     * Only status 0 is parsed. The parsed result can still report a non-zero "result" field inside
     * a SendMailResult while the code stays 0, so callers must check getResult() as well. Every
     * other status is returned with a null value.
     */
    public ApiResult sendJsAccountInvite(String mailaddress, String forceUpdateFlag) {
        ApiResult bodyRes = buildForceUpdateBody(mailaddress, forceUpdateFlag);

        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/sendjustaccountinvitatemail",
            2, 9);

        int code = (Integer) result.status;

        SendMailResult res = null;
        if ((Integer) result.status == 0) {
            ApiResult parsedRes = parseSendMailResult(((HttpResponseData) result.value).getBody(), mailaddress);
            // The value is read before the status is checked. On a parse failure the value is
            // null, so res stays null while the code becomes 19.
            res = (SendMailResult) parsedRes.value;

            if (!(Boolean) parsedRes.status) {
                code = 19;
            }
        }

        return new ApiResult(code, res);
    }

    /**
     * Statuses 0, 34 and 18 are parsed and any other status is returned with a null value. After a
     * successful parse, status 34 becomes 35 when the result field is null, 14 when it is 1, and
     * otherwise stays 34. Status 18 becomes 36 only when the result is 2. Example: status 34 with
     * an empty body yields a ConfirmationResult whose result is null, so the code becomes 35.
     */
    public ApiResult validateGoogleConfirmation(String mailaddress, String confirmationNumber) {
        ApiResult bodyRes = buildConfirmationBody(mailaddress, confirmationNumber);

        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/googlevalidateconfirmationnumber",
            2, 10);

        int code = (Integer) result.status;

        ConfirmationResult confirResult = null;
        if ((Integer) result.status == 0
            || (Integer) result.status == 34
            || (Integer) result.status == 18) {
            // OK以外の場合は空のレスポンスを許容する
            boolean failForEmpty = (Integer) result.status != 0;
            ApiResult parseResult = parseConfirmation((Integer) result.status, ((HttpResponseData) result.value).getBody(), mailaddress, failForEmpty);
            if (!(Boolean) parseResult.status) {
                code = 19;
            } else {
                confirResult = (ConfirmationResult) parseResult.value;

                if ((Integer) result.status == 34) {
                    if (confirResult.getResult() == null) {
                        code = 35;
                    } else if (confirResult.getResult() == 1) {
                        code = 14;
                    }
                } else if ((Integer) result.status == 18) {
                    // The null check must come first, because comparing the Integer with 2 unboxes
                    // it.
                    if (confirResult.getResult() != null && confirResult.getResult() == 2) {
                        code = 36;
                    }
                }
            }
        }

        return new ApiResult(code, confirResult);
    }

    /**
     * Statuses 0 and 7 are parsed by parseSubscription, a successful parse of 7 is reported as 8,
     * and a parse failure becomes 19. Other statuses return a null PurchaseInfo.
     */
    public ApiResult validatePurchase(String serviceKey, String token) {
        ApiResult bodyRes = buildServiceTokenBody(serviceKey, token);

        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/purchase/validate",
            2, 0);

        int code = (Integer) result.status;

        PurchaseInfo purchaseInfo = null;
        if ((Integer) result.status == 0 || (Integer) result.status == 7) {
            ApiResult res = parseSubscription(token, (Integer) result.status, ((HttpResponseData) result.value).getBody());

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                if ((Integer) result.status == 7) {
                    code = 8;
                }

                purchaseInfo = (PurchaseInfo) res.value;
            }
        }

        return new ApiResult(code, purchaseInfo);
    }

    /**
     * Statuses 0 and 7 are parsed by parseAcknowledge. For 0 the code stays 0 with the token and
     * expiry status. For 7 the code depends on the shape returned: validation errors give 8, an
     * expired flag of true gives 9, and isExpired false gives 19. The SubscriptionStatus is
     * returned even in that last case.
     */
    public ApiResult acknowledgePurchase(String serviceKey, String token) {
        ApiResult bodyRes = buildAcknowledgeBody(serviceKey, token);

        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/purchase/acknowledge",
            2, 1);

        int code = (Integer) result.status;

        SubscriptionStatus subscriptionStatus = null;
        if ((Integer) result.status == 7 || (Integer) result.status == 0) {
            ApiResult res = parseAcknowledge(token, (Integer) result.status, ((HttpResponseData) result.value).getBody());

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                subscriptionStatus = (SubscriptionStatus) res.value;

                if ((Integer) result.status == 7) {
                    // Validation is checked before the expired flag because a validation-only
                    // status always has expired false.
                    if (subscriptionStatus.getValidation() != null) {
                        code = 8;
                    } else if (subscriptionStatus.isExpired()) {
                        code = 9;
                    } else {
                        code = 19;
                    }
                }
            }
        }

        return new ApiResult(code, subscriptionStatus);
    }

    /**
     * Both keys are optional. A body with neither yields a PurchaseValidation whose fields are
     * both null, which confirmContract maps to 19. Validation is looked up for jsaccount,
     * password, serviceKey and token, matching the keys sent by buildJsAccountValidateBody.
     */
    protected ApiResult parsePurchaseState(String jsonStr) {
        try {
            PurchaseValidation resp = new PurchaseValidation();

            JSONObject json = new JSONObject(jsonStr);
            // エラーの内容を含む場合はここでパースする
            if (!json.isNull("validation")) {
                // parseValidation re-parses the whole string, so the same text is parsed twice
                // here; it is reached only when "validation" is present, so it does not throw for
                // a missing object.
                ValidationResult validation = parseValidation(jsonStr, new String[]{"jsaccount", "password", "serviceKey", "token"});
                resp.setValidation(validation);
            }

            if (!json.isNull("acknowledgementState")) {
                resp.setAcknowledgementState(json.getInt("acknowledgementState"));
            }

            return new ApiResult(true, resp);
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * Only status 7 is parsed, and every successful parse is reported as 8. Status 0 and any other
     * status are returned as they are with a null value. parseContractConfirm requires a
     * "validation" object, so a 7 response without one ends as 19.
     */
    public ApiResult confirmLightProfile(String mailaddress, String pw, String question, String answer, String name, String nameKana, String birthday, String sex, String inviteId) {
        ApiResult bodyRes = buildMailAccountBody(mailaddress, pw, question, answer, name, nameKana, birthday, sex, inviteId);

        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/light-profile/confirm",
            2, 5);

        int code = (Integer) result.status;

        ContractConfirmResult contractConfirmResult = null;
        if ((Integer) result.status == 7) {
            ApiResult res = parseContractConfirm(((HttpResponseData) result.value).getBody());

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                code = 8;
                contractConfirmResult = (ContractConfirmResult) res.value;
            }
        }

        return new ApiResult(code, contractConfirmResult);
    }

    /**
     * Mirrors confirmLightProfile for the jsaccount-based body: only status 7 is parsed, success
     * becomes 8, and a body without "validation" makes the parse fail and the code 19.
     */
    public ApiResult confirmPromotedToLight(String id, String pw, String question, String answer, String name, String nameKana, String birthday, String sex) {
        ApiResult bodyRes = buildJsAccountBody(id, pw, question, answer, name, nameKana, birthday, sex);

        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/promoted-to-light/confirm",
            2, 7);

        int code = (Integer) result.status;

        PromotedConfirmResult confirmRes = null;
        if ((Integer) result.status == 7) {
            ApiResult res = parsePromotedConfirm(((HttpResponseData) result.value).getBody());

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                code = 8;
                confirmRes = (PromotedConfirmResult) res.value;
            }
        }

        return new ApiResult(code, confirmRes);
    }

    /**
     * Only status 7 is parsed, and the code then follows the state found. A token error whose
     * message is exactly EXPIRED gives 9; any other validation gives 8; no validation but an
     * acknowledgementState gives 6; neither gives 19. Example:
     * {"validation":{"token":["EXPIRED"]}} yields code 9 with the PurchaseValidation as value.
     */
    public ApiResult confirmContract(String id, String pw, String sku, String token) {
        ApiResult bodyRes = buildJsAccountValidateBody(id, pw, sku, token);
        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/contract/confirm",
            2, 3);

        int code = (Integer) result.status;

        PurchaseValidation purchaseState = null;
        if ((Integer) result.status == 7) {
            ApiResult res = parsePurchaseState(((HttpResponseData) result.value).getBody());

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                // 状態検証の結果、残存の状態で処理を分ける
                purchaseState = (PurchaseValidation) res.value;

                if (purchaseState.getValidation() != null) {
                    // The match is exact and case-sensitive against the messages of the token
                    // field only; EXPIRED on another field still leads to 8.
                    if (ValidationResult.hasError(purchaseState.getValidation(), "token", "EXPIRED")) {
                        code = 9;
                    } else {
                        code = 8;
                    }
                } else if (purchaseState.getAcknowledgementState() != null) {
                    code = 6;
                } else {
                    code = 19;
                }
            }
        }

        return new ApiResult(code, purchaseState);
    }

    /**
     * Sends the same body as confirmContract to the contract endpoint. Statuses 0 and 7 are
     * parsed, and status 4 is turned into 32 without parsing. A result carrying details is
     * reported as 0 even when the send status was 7. Without details the rules of confirmContract
     * apply, but the value is kept only for code 8, so codes 9, 6 and 19 return a null value.
     */
    public ApiResult fetchContract(String id, String pw, String sku, String token) {
        ApiResult bodyRes = buildJsAccountValidateBody(id, pw, sku, token);
        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/contract",
            2, 4);

        int code = (Integer) result.status;

        PurchaseValidationResult contractResult = null;
        if ((Integer) result.status == 7 || (Integer) result.status == 0) {
            ApiResult parsedRes = parseContract((Integer) result.status, ((HttpResponseData) result.value).getBody());

            if (!(Boolean) parsedRes.status) {
                code = 19;
            } else {
                // レスポンスが来ている場合はバリデーションエラーからコードを内部変換する
                PurchaseValidationResult parsed = (PurchaseValidationResult) parsedRes.value;
                // Details exist only when parseContract succeeded on status 0, so this branch is
                // the only way to return the full contract data.
                if (parsed.getDetails() != null) {
                    code = 0;
                    contractResult = parsed;
                } else {
                    if (parsed.getValidation() != null) {
                        if (ValidationResult.hasError(parsed.getValidation(), "token", "EXPIRED")) {
                            code = 9;
                        } else {
                            code = 8;
                            contractResult = parsed;
                        }
                    } else if (parsed.getAcknowledgementState() != null) {
                        code = 6;
                    } else {
                        code = 19;
                    }
                }
            }
        } else if ((Integer) result.status == 4) {
            code = 32;
        }

        return new ApiResult(code, contractResult);
    }

    /**
     * Only status 7 is parsed, and success becomes 8 with the validation errors for mailaddress.
     * Status 0 is returned as 0 with a null value. A 7 body without "validation" fails parsing and
     * becomes 19.
     */
    public ApiResult checkExistUser(String mailaddress) {
        ApiResult bodyRes = buildExistUserBody(mailaddress);
        if (!(Boolean) bodyRes.status) {
            return new ApiResult(20, null);
        }

        String jsonStr = (String) bodyRes.value;

        // リクエストヘッダを設定する
        final ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/json; charset=UTF-8");

        ApiResult result = SubscriptionRequests.send(getClient(), headers, jsonStr, "/api/v1/app/android/exist-user",
            2, 2);

        int code = (Integer) result.status;

        ExistUserResult existUserResult = null;
        if ((Integer) result.status == 7) {
            ApiResult res = parseExistUser(((HttpResponseData) result.value).getBody());

            if (!(Boolean) res.status) {
                code = 19;
            } else {
                code = 8;
                existUserResult = (ExistUserResult) res.value;
            }
        }

        return new ApiResult(code, existUserResult);
    }

    /**
     * The two constructors give separate shapes. The full one leaves validation null. The
     * validation one leaves token null and all three flags false, so readers must check which
     * shape they received.
     */
    public static class PurchaseInfo {
        private String token;
        private Integer paymentState;
        private String expiryTimeMillis;
        private boolean expired;
        private boolean acknowledged;
        private boolean related;
        private ValidationResult validation;

        public PurchaseInfo(String token, boolean acknowledged, boolean isRelated, boolean isExpired, Integer paymentState, String expiryTimeMillis) {
            this.token = token;
            this.acknowledged = acknowledged;
            this.related = isRelated;
            this.expired = isExpired;
            this.paymentState = paymentState;
            this.expiryTimeMillis = expiryTimeMillis;
        }

        public PurchaseInfo(ValidationResult validation) {
            this.validation = validation;
        }

        public String getToken() {
            return token;
        }

        public boolean isAcknowledged() {
            return acknowledged;
        }

        public boolean isExpired() {
            return expired;
        }

        public boolean isRelated() {
            return related;
        }
    }

    /**
     * Three constructors give three shapes: token data, validation only, or the expired flag only.
     * acknowledgePurchase tells them apart by testing getValidation() first and isExpired()
     * second.
     */
    public static class SubscriptionStatus {
        private ValidationResult validation;
        private String token;
        private Integer paymentState;
        private String expiryTimeMillis;
        private boolean expired;

        public SubscriptionStatus(String token, Integer paymentState, String expiryTimeMillis) {
            this.token = token;
            this.paymentState = paymentState;
            this.expiryTimeMillis = expiryTimeMillis;
        }

        public SubscriptionStatus(ValidationResult validation) {
            this.validation = validation;
        }

        public SubscriptionStatus(boolean isExpired) {
            this.expired = isExpired;
        }

        public String getToken() {
            return token;
        }

        public ValidationResult getValidation() {
            return validation;
        }

        public boolean isExpired() {
            return expired;
        }
    }

    // 購入情報の検証
    public static class PurchaseValidation {
        /**
         * Set only when the response carried a non-null "validation" object; otherwise null.
         */
        private ValidationResult validation;
        /**
         * Boxed so that null can mean the key was absent, which confirmContract tests; a present 0
         * is kept as 0.
         */
        private Integer acknowledgementState;

        public Integer getAcknowledgementState() {
            return acknowledgementState;
        }

        public ValidationResult getValidation() {
            return validation;
        }

        public void setAcknowledgementState(int acknowledgementState) {
            this.acknowledgementState = acknowledgementState;
        }

        public void setValidation(ValidationResult validation) {
            this.validation = validation;
        }
    }

    /**
     * Holds FieldErrors in the order they were added; parseValidation adds at most one per
     * requested field.
     */
    public static class ValidationResult {
        private ArrayList<FieldError> errors;

        public ValidationResult() {
            errors = new ArrayList<>();
        }

        public void addError(FieldError error) {
            errors.add(error);
        }

        /**
         * Maps each message that equals one of the codes from
         * SubscriptionMessages.InputError.getCodes() to the list of fields that reported it;
         * messages not among those codes are dropped. Example: if token and serviceKey both report
         * a code X from that list, the result is {X: [token, serviceKey]} in the order of the
         * errors.
         */
        public Map groupFieldsByKey() {
            Map<String, ArrayList<String>> groups = new HashMap<>();
            for (FieldError error : getErrors()) {
                String field = error.getField();
                ArrayList<String> messages = error.getMessages();

                for (int i = 0; i < messages.size(); i++) {
                    // Each message is compared with every code, so a message repeated within one
                    // field's list adds that field once per repetition.
                    for (String msg : (ArrayList<String>) SubscriptionMessages.InputError.getCodes()) {
                        if (messages.get(i).equals(msg)) {
                            if (!groups.containsKey(msg)) {
                                groups.put(msg, new ArrayList<String>());
                            }

                            groups.get(msg).add(field);
                        }
                    }
                }
            }

            return groups;
        }

        public ArrayList<FieldError> getErrors() {
            return errors;
        }

        /**
         * Static entry point used by confirmContract and fetchContract, which always pass the
         * token field and the code EXPIRED.
         */
        static boolean hasError(ValidationResult result, String field, String errCode) {
            return result.containsError(field, errCode);
        }

        /**
         * Scans every FieldError whose field matches exactly and returns true on the first message
         * equal to errCode; an empty error list gives false.
         */
        private boolean containsError(String field, String errCode) {
            for (FieldError error : errors) {
                if (!error.field.equals(field)) {
                    continue;
                }

                for (String msg : error.getMessages()) {
                    if (msg.equals(errCode)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Pairs a field name with the messages the server sent for it; the list is stored as given
         * and not copied.
         */
        static class FieldError {
            String field;
            ArrayList<String> messages;

            public FieldError(String field, ArrayList<String> messages) {
                this.field = field;
                this.messages = messages;
            }

            public ArrayList<String> getMessages() {
                return messages;
            }


            public String getField() {
                return field;
            }
        }
    }

    /**
     * The sku argument is sent under the key serviceKey. confirmContract and fetchContract share
     * this body, and the status check in each returns 20 when building fails.
     */
    protected ApiResult buildJsAccountValidateBody(String jsAccount, String password, String sku, String token) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("jsaccount", jsAccount);
            json.put("password", password);
            json.put("serviceKey", sku);
            json.put("token", token);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * Single-key body used only by checkExistUser.
     */
    public ApiResult buildExistUserBody(String mailaddress) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("mailaddress", mailaddress);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * nameKana is sent under "kana". The keys and their order match buildJsAccountBody, so both
     * produce the same text for the same inputs.
     */
    public ApiResult buildJsAccountRegistrationBody(String jsAccount, String password,
                                                    String question, String answer, String name, String nameKana, String birthday, String sex) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("jsaccount", jsAccount);
            json.put("password", password);
            json.put("question", question);
            json.put("answer", answer);
            json.put("name", name);
            json.put("kana", nameKana);
            json.put("birthday", birthday);
            json.put("sex", sex);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * inviteId is sent under "invitateid". The keys match buildMailInvitedAccountBody; this one
     * feeds confirmLightProfile and that one feeds createLightProfile.
     */
    public ApiResult buildMailAccountBody(String mailaddress, String password,
                                          String question, String answer, String name, String nameKana, String birthday, String sex, String inviteId) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("mailaddress", mailaddress);
            json.put("password", password);
            json.put("question", question);
            json.put("answer", answer);
            json.put("name", name);
            json.put("kana", nameKana);
            json.put("birthday", birthday);
            json.put("sex", sex);
            json.put("invitateid", inviteId);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * Same keys as buildMailAccountBody, including "invitateid" for inviteId; used by
     * createLightProfile.
     */
    public ApiResult buildMailInvitedAccountBody(String mailaddress, String password,
                                                 String question, String answer, String name, String nameKana, String birthday, String sex, String inviteId) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("mailaddress", mailaddress);
            json.put("password", password);
            json.put("question", question);
            json.put("answer", answer);
            json.put("name", name);
            json.put("kana", nameKana);
            json.put("birthday", birthday);
            json.put("sex", sex);
            json.put("invitateid", inviteId);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    public ApiResult buildJsAccountBody(String jsAccount, String password,
                                        String question, String answer, String name, String nameKana, String birthday, String sex) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("jsaccount", jsAccount);
            json.put("password", password);
            json.put("question", question);
            json.put("answer", answer);
            json.put("name", name);
            json.put("kana", nameKana);
            json.put("birthday", birthday);
            json.put("sex", sex);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * Besides the two caller values, every body carries the fixed caller value android-web. The
     * flag is sent as the string it was given.
     */
    public ApiResult buildForceUpdateBody(String mailaddress, String forceUpdateFlag) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("mailaddress", mailaddress);
            json.put("forceUpdateFlag", forceUpdateFlag);
            json.put("caller", "android-web");

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * Used by validateGoogleConfirmation; both values go in as strings.
     */
    public ApiResult buildConfirmationBody(String mailaddress, String confirmationNumber) {
        boolean success = false;
        String jsonStr = "";
        JSONObject json = new JSONObject();

        try {
            json.put("mailaddress", mailaddress);
            json.put("confirmationNumber", confirmationNumber);

            jsonStr = json.toString(4);
            success = true;
        } catch (JSONException exp) {
            // このケースの場合jsonStrが空のまま返る
        }

        return new ApiResult(success, jsonStr);
    }

    /**
     * With the flag set and an empty body, returns a ConfirmationResult holding only the mail
     * address. Status 0 requires invitateid. Any other status reads optional message and result
     * fields and may yield a result with both null. Example: status 18 with {"result":2} gives
     * result 2 and a null message, which validateGoogleConfirmation maps to 36.
     */
    public ApiResult parseConfirmation(int statusCode, String jsonStr, String mailaddress, boolean noEmptyBody) {
        try {
            // An empty body reaches this check only as an empty string; a whitespace-only body
            // fails JSON parsing and returns (false, null).
            if (noEmptyBody && jsonStr.length() == 0) {
                return new ApiResult(true, new ConfirmationResult(null, mailaddress, null));
            }

            JSONObject json = new JSONObject(jsonStr);

            ConfirmationResult resp;
            if (statusCode == 0) {
                // The success shape uses the two-argument constructor, so getResult() is null for
                // status 0.
                String inviteId = json.getString("invitateid");
                resp = new ConfirmationResult(mailaddress, inviteId);
            } else {
                String message = null;
                if (!json.isNull("message")) {
                    message = json.getString("message");
                }

                Integer result = null;
                if (!json.isNull("result")) {
                    result = json.getInt("result");
                }

                resp = new ConfirmationResult(result, mailaddress, message);
            }

            return new ApiResult(true, resp);
        } catch (JSONException e) {
            return new ApiResult(false, null);
        }
    }

    /**
     * Wraps parseValidation for the light-profile confirmation fields; a body without a
     * "validation" object throws and is reported as (false, null).
     */
    public ApiResult parseContractConfirm(String jsonStr) {
        try {
            ValidationResult validation = parseValidation(jsonStr, new String[]{"mailaddress", "password", "remindQuestion", "remindAnswer", "name", "kana", "sex", "birthday"});
            ContractConfirmResult resp = new ContractConfirmResult(validation);

            return new ApiResult(true, resp);
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * Same as parseContractConfirm but looks up jsaccount instead of mailaddress among the error
     * fields.
     */
    public ApiResult parsePromotedConfirm(String jsonStr) {
        try {
            ValidationResult validation = parseValidation(jsonStr, new String[]{"jsaccount", "password", "remindQuestion", "remindAnswer", "name", "kana", "sex", "birthday"});
            PromotedConfirmResult resp = new PromotedConfirmResult(validation);

            return new ApiResult(true, resp);
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * For result 0, name, userid, serialNo, onlineKey, orderno, serviceName, startTimeMillis,
     * expiryTimeMillis, autoRenewing, paymentState and acknowledgementState are required, and any
     * missing one fails the whole parse. promotionType, promotionCode and purchaseType may be
     * absent or null. Other results produce an error shape with optional validation and
     * acknowledgementState, as parsePurchaseState does.
     */
    protected ApiResult parseContract(int result, String jsonStr) {
        try {
            // 正常応答のステータスコード
            if (result == 0) {
                JSONObject json = new JSONObject(jsonStr);

                String name = json.getString("name");
                String userid = json.getString("userid");
                String serialNo = json.getString("serialNo");
                String onlineKey = json.getString("onlineKey");
                String orderNo = json.getString("orderno");
                String serviceName = json.getString("serviceName");

                String promotionType = null;
                if (!json.isNull("promotionType")) {
                    promotionType = json.getString("promotionType");
                }

                String promotionCode = null;
                if (!json.isNull("promotionCode")) {
                    promotionCode = json.getString("promotionCode");
                }

                String startTimeMillis = json.getString("startTimeMillis");
                String expiryTimeMillis = json.getString("expiryTimeMillis");
                boolean autoRenewing = json.getBoolean("autoRenewing");
                // Unlike parseSubscription and parseAcknowledge, paymentState is required here and
                // cannot be null.
                int paymentState = json.getInt("paymentState");

                Integer purchaseType = null;
                if (!json.isNull("purchaseType")) {
                    purchaseType = json.getInt("purchaseType");
                }

                int acknowledgementState = json.getInt("acknowledgementState");

                PurchaseDetails details = new PurchaseDetails(name, userid, serialNo, onlineKey, orderNo, serviceName,
                    promotionType, promotionCode, startTimeMillis, expiryTimeMillis, autoRenewing, paymentState, purchaseType,
                    acknowledgementState);

                PurchaseValidationResult resp = new PurchaseValidationResult(details);
                return new ApiResult(true, resp);
            } else {
                // The no-argument constructor leaves details null, which is how fetchContract
                // recognises the error shape.
                PurchaseValidationResult resp = new PurchaseValidationResult();

                // エラー内容
                JSONObject json = new JSONObject(jsonStr);

                if (!json.isNull("validation")) {
                    ValidationResult validation = parseValidation(jsonStr, new String[]{"jsaccount", "password", "serviceKey", "token"});
                    resp.setValidation(validation);
                }

                if (!json.isNull("acknowledgementState")) {
                    resp.setAcknowledgementState(json.getInt("acknowledgementState"));
                }

                return new ApiResult(true, resp);
            }
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * Reads only mailaddress errors; as with the other validation-only parsers, a body without
     * "validation" fails.
     */
    public ApiResult parseExistUser(String jsonStr) {
        try {
            ValidationResult validation = parseValidation(jsonStr, new String[]{"mailaddress"});

            ExistUserResult resp = new ExistUserResult(validation);

            return new ApiResult(true, resp);
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    // promoteToLightで使用する
    public ApiResult parseContractResult(int result, String jsonStr, String password) {
        try {
            if (result == 0) {
                JSONObject json = new JSONObject(jsonStr);

                String name = json.getString("name");
                String userid = json.getString("userid");
                String mailaddress = json.getString("mailaddress");

                SkuInfo skuInfo = new SkuInfo(name, userid, mailaddress, password);

                ContractResult resp = new ContractResult(skuInfo);
                return new ApiResult(true, resp);
            } else {
                ValidationResult validation = parseValidation(jsonStr, new String[]{"jsaccount", "password", "remindQuestion", "remindAnswer", "name", "kana", "sex", "birthday"});

                ContractResult resp = new ContractResult(validation);

                return new ApiResult(true, resp);
            }
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    // createLightProfileで使用する
    public ApiResult parseLightProfileResult(int result, String jsonStr, String password) {
        try {
            if (result == 0) {
                JSONObject json = new JSONObject(jsonStr);

                String name = json.getString("name");
                String userid = json.getString("userid");
                String mailaddress = json.getString("mailaddress");

                SkuInfo skuInfo = new SkuInfo(name, userid, mailaddress, password);

                LightProfileResult resp = new LightProfileResult(skuInfo);
                return new ApiResult(true, resp);
            } else {
                ValidationResult validation = parseValidation(jsonStr, new String[]{"mailaddress", "password", "remindQuestion", "remindAnswer", "name", "kana", "sex", "birthday"});

                LightProfileResult resp = new LightProfileResult(validation);

                return new ApiResult(true, resp);
            }
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * result is required. message is required only when result is non-zero, so a body like
     * {"result":1} without message fails the parse. For result 0 the message is the empty string.
     */
    public ApiResult parseSendMailResult(String jsonStr, String mailAddress) {
        try {
            JSONObject json = new JSONObject(jsonStr);

            int result = json.getInt("result");
            String message = "";

            if (result != 0) {
                message = json.getString("message");
            }

            SendMailResult resp = new SendMailResult(result, message, mailAddress);
            return new ApiResult(true, resp);
        } catch (JSONException exp) {
            return new ApiResult(false, null);
        }
    }

    /**
     * The three-argument constructor leaves invitateId null, and the two-argument one leaves
     * result and message null; validateGoogleConfirmation uses getResult() to map codes.
     */
    public static class ConfirmationResult {
        Integer result;
        String mailAddress;
        String message;
        String invitateId;

        ConfirmationResult(Integer result, String mailAddress, String message) {
            this.result = result;
            this.mailAddress = mailAddress;
            this.message = message;
        }

        ConfirmationResult(String mailAddress, String inviteId) {
            this.mailAddress = mailAddress;
            this.invitateId = inviteId;
        }

        public String getInvitateId() {
            return this.invitateId;
        }

        public String getMailAddress() {
            return mailAddress;
        }

        public Integer getResult() {
            return result;
        }
    }

    /**
     * Carries the result field of the response, the message (empty when result is 0) and the mail
     * address passed by the caller.
     */
    public static class SendMailResult {
        int result;
        String message;
        String mailAddress;

        SendMailResult(int result, String message, String mailAdress) {
            this.result = result;
            this.message = message;
            this.mailAddress = mailAdress;
        }

        public String getMailAddress() {
            return this.mailAddress;
        }

        public int getResult() {
            return this.result;
        }
    }

    /**
     * Each constructor sets exactly one of account and validation, so a non-null getValidation()
     * means the error shape.
     */
    public static class ContractResult {
        private ValidationResult validation;
        private SkuInfo account;

        public ContractResult(SkuInfo account) {
            this.account = account;
        }

        public ContractResult(ValidationResult validation) {
            this.validation = validation;
        }

        public SkuInfo getAccount() {
            return account;
        }

        public ValidationResult getValidation() {
            return validation;
        }
    }

    /**
     * Same two shapes as ContractResult; the account holds the password given by the caller, not
     * one read from the response.
     */
    public static class LightProfileResult {
        private ValidationResult validation;
        private SkuInfo account;

        public LightProfileResult(SkuInfo account) {
            this.account = account;
        }

        public LightProfileResult(ValidationResult validation) {
            this.validation = validation;
        }

        public SkuInfo getAccount() {
            return account;
        }

        public ValidationResult getValidation() {
            return validation;
        }
    }

    /**
     * fetchContract checks details first, then validation, then acknowledgementState, so that
     * order decides the code when more than one is set.
     */
    public static class PurchaseValidationResult {
        private ValidationResult validation;
        private Integer acknowledgementState;
        private PurchaseDetails details;

        PurchaseValidationResult() {
        }

        public PurchaseValidationResult(PurchaseDetails details) {
            this.details = details;
        }

        public Integer getAcknowledgementState() {
            return acknowledgementState;
        }

        public PurchaseDetails getDetails() {
            return details;
        }

        public ValidationResult getValidation() {
            return validation;
        }

        public void setAcknowledgementState(int acknowledgementState) {
            this.acknowledgementState = acknowledgementState;
        }

        public void setValidation(ValidationResult validation) {
            this.validation = validation;
        }
    }

    /**
     * Holds only the validation errors from a light-profile confirmation; confirmLightProfile
     * returns it with code 8.
     */
    public static class ContractConfirmResult {
        private ValidationResult validation;

        public ContractConfirmResult(ValidationResult validation) {
            this.validation = validation;
        }

        public ValidationResult getValidation() {
            return validation;
        }
    }

    /**
     * Holds only the validation errors from a promoted-account confirmation;
     * confirmPromotedToLight returns it with code 8.
     */
    public static class PromotedConfirmResult {
        ValidationResult validation;

        PromotedConfirmResult(ValidationResult validation) {
            this.validation = validation;
        }

        public ValidationResult getValidation() {
            return validation;
        }
    }

    /**
     * Holds only the mailaddress errors from the exist-user check; checkExistUser returns it with
     * code 8.
     */
    public static class ExistUserResult {
        ValidationResult validation;

        public ExistUserResult(ValidationResult validation) {
            this.validation = validation;
        }

        public ValidationResult getValidation() {
            return validation;
        }
    }
}
