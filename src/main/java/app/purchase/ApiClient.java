/*
 * Turns each account and purchase request of the tasks in this package into one BillingApi call
 * and returns its ApiResult unchanged. The tasks call it from doInBackground: RegisterTask uses
 * requestStatus and then requestRegister, and CreateContractTask uses requestContract and then
 * requestCreateContract. Every other task uses a single method. Several method names differ from
 * the BillingApi call they make, so follow the call, not the name.
 */
package app.purchase;

import app.net.ApiResult;
import app.net.HttpRequest2;

/**
 * Holds no request state; every call builds its own HttpRequest2 and BillingApi, so calls share
 * nothing but CarrierResolver settings.
 */
public class ApiClient {

	private static ApiClient instance;

	private ApiClient() {}

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ApiClient getInstance() {

		if(instance == null)
			instance = new ApiClient();

		return instance;
	}

	public ApiResult requestRegisterAccount(final String host, final String key, final String secret, final String username, final String serialCode, final String mailAddress, final String language, final String password) {

		// Every request uses the same settings: host and service name from CarrierResolver, true,
		// -1, CarrierResolver.getEmptyValue(), three empty strings and 30000.
		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);
		BillingApi api = new BillingApi(req);
		// Arguments go to promoteToLight in the order received; RegisterTask2 passes its eight
		// params in exactly this order.
		ApiResult result = api.promoteToLight(host, key, secret, username, serialCode, mailAddress, language, password);

		return result;
	}

	/**
	 * Differs from requestRegister only in the BillingApi call: createLightProfile here,
	 * confirmLightProfile there; both take the token ninth. Used by RegisterAccountTask.
	 */
	public ApiResult requestAccountCreate(final String host, final String key, final String secret, final String username, final String serialCode, final String mailAddress, final String language, final String password, final String token) {

		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);
		BillingApi api = new BillingApi(req);
		ApiResult result = api.createLightProfile(host, key, secret, username, serialCode, mailAddress, language, password, token);

		return result;
	}

	public ApiResult requestRegister(final String host, final String key, final String secret, final String username, final String serialCode, final String mailAddress, final String language, final String password, final String token) {

		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);
		BillingApi api = new BillingApi(req);

		// Used by RegisterTask only when requestStatus returned 13.
		ApiResult result = api.confirmLightProfile(host, key, secret, username, serialCode, mailAddress, language, password, token);

		return result;
	}

	/**
	 * Takes serialCode, mailAddress and language before username and password, unlike
	 * requestRegisterAccount; RegisterConfirmTask passes its params in this order.
	 */
	public ApiResult requestRegisterConfirm(final String host, final String key, final String secret, final String serialCode, final String mailAddress, final String language, final String username, final String password) {

		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);
		BillingApi api = new BillingApi(req);

		ApiResult result = api.confirmPromotedToLight(host, key, secret, serialCode, mailAddress, language, username, password);

		return result;
	}

	public ApiResult requestContract(final String host, final String key, final String secret, final String purchaseToken) {

		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);

		BillingApi api = new BillingApi(req);
		// CreateContractTask goes on to requestCreateContract only when this confirmContract call
		// returns status 0.
		ApiResult result = api.confirmContract(host, key, secret, purchaseToken);

		return result;
	}

	public ApiResult requestCreateContract(final String host, final String key, final String secret, final String purchaseToken) {

		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);
		BillingApi api = new BillingApi(req);
		// Makes the fetchContract call with the same four values as requestContract: host, key,
		// secret and purchase token.
		ApiResult result = api.fetchContract(host, key, secret, purchaseToken);

		return result;
	}
	public ApiResult requestAuthentication(final String host, final String purchaseToken) {
		
		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);

		BillingApi api = new BillingApi(req);

		// Used by AcknowledgePurchaseTask: only the host and purchase token go to
		// acknowledgePurchase; no key or secret is sent.
		ApiResult result = api.acknowledgePurchase(host, purchaseToken);

		return result;
	}


	/**
	 * Calls sendJsAccountInvite, as requestMailSend does.
	 */
	public ApiResult requestInvitation(final String host, final String username) {
		
		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);

		BillingApi api = new BillingApi(req);

		// Makes the same BillingApi call as requestMailSend.
		ApiResult result = api.sendJsAccountInvite(host, username);

		return result;
	}

	/**
	 * The two arguments are passed as they are to validateGoogleConfirmation.
	 */
	public ApiResult requestInvitationStatus(final String password, final String clientId) {
		
		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);

		BillingApi api = new BillingApi(req);

		ApiResult result = api.validateGoogleConfirmation(password, clientId);

		return result;
	}

	/**
	 * Used by ValidateTokenTask: product id and purchase token go to validatePurchase.
	 */
	public ApiResult requestValidation(final String productId, final String purchaseToken) {
		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);
		BillingApi api = new BillingApi(req);
		return api.validatePurchase(productId, purchaseToken);
	}

	public ApiResult requestMailSend(final String host, final String username) {
		

		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);

		BillingApi api = new BillingApi(req);

		// Used by SendInvitationMailTask.
		ApiResult result = api.sendJsAccountInvite(host, username);

		return result;
	}
	public ApiResult requestStatus(final String host) {
		
		HttpRequest2 req = new HttpRequest2(
				CarrierResolver.getServerHost(),
				CarrierResolver.isServerSecure(),
				CarrierResolver.getServiceName(),
				-1,
				CarrierResolver.getEmptyValue(),
				"",
				"",
				"",
				30000);

		BillingApi api = new BillingApi(req);

		// Calls checkExistUser with the host only; RegisterTask picks its next step from this
		// status (0, 13, 8 or any other).
		ApiResult result = api.checkExistUser(host);

		return result;
	}



}
