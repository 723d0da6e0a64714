/*
 * Wraps a Play Billing BillingClient for the single subscription product passport_1m_premium.
 * connectBilling connects and, on success, queries that product's SkuDetails when none are cached
 * yet. SkuDetailsListener caches the matching entry and, through postComplete, runs
 * PurchaseCallback.onComplete on the given Handler. The cached details then feed the text getters,
 * isSubscribed and launchPurchaseFlow, which returns false until they exist.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.taltero.mobile.core.lma.LicenseManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class BillingManager {

	PurchaseCallback callback;
	public BillingClient billingClient;
	private SkuDetails skuDetails;

	public BillingManager(Context context,PurchaseCallback callback) {
		// defaultListener is a field initializer, which has already run when this body reads it;
		// it ignores every purchase update.
		PurchasesUpdatedListener listener = defaultListener;
		this.callback = callback;
		this.billingClient =  BillingClient.newBuilder(context).setListener(listener).enablePendingPurchases().build();
	}

	public BillingManager(Context context, PurchasesUpdatedListener listener, PurchaseCallback callback) {
		this.billingClient =  BillingClient.newBuilder(context).setListener(listener).enablePendingPurchases().build();
		this.callback = callback;
	}

	private PurchasesUpdatedListener defaultListener = new PurchasesUpdatedListener() {
		@Override public void onPurchasesUpdated(BillingResult billingResult, List list) {
		}
	};

	/**
	 * Leaves callback null, so postComplete never posts and connection results are not reported.
	 */
	public BillingManager(Context context) {
		this.billingClient =  BillingClient.newBuilder(context).setListener(defaultListener).enablePendingPurchases().build();
	}

	/**
	 * Reports completion through the Handler it was built with; a failed or empty query still
	 * posts completion with nothing cached.
	 */
	private class SkuDetailsListener implements SkuDetailsResponseListener {

		private Handler handler;

		public SkuDetailsListener(Handler handler) {
			super();
			this.handler = handler;
		}
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
			if(billingResult.getResponseCode() == 0
					&& list != null && list.size() != 0) {
				for (SkuDetails skuDetails : list) {
					// compareTo == 0 is an exact string match; entries for other ids are skipped
					// and the loop stops at the first match.
					if (skuDetails.getSku().compareTo("passport_1m_premium") == 0) {

						setSkuDetails(skuDetails);
						postComplete(handler);
						break;
					}
				}
			}
			else {
				postComplete(handler);
			}
		}
	}

	private void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public String getPriceText(Context context) {
		if(skuDetails != null) {
			// Reads the free trial period and formats it with CarrierResolver.formatDuration; no
			// cached details or an empty period give an empty string.
			String price = skuDetails.getFreeTrialPeriod();
			if(price != null && price.length()  != 0)
				return CarrierResolver.formatDuration(price, context);
		}
		return "";
	}

	public String getPeriodText(Context context) {
		if(skuDetails != null) {
			// Same trial period as getPriceText, formatted with formatDurationRounded instead.
			String price = skuDetails.getFreeTrialPeriod();
			if(price != null && price.length()  != 0)
				return CarrierResolver.formatDurationRounded(price, context);
		}
		return "";

	}

	private boolean hasSkuDetails() {
		return (skuDetails != null);
	}

	public String getDescription() {
		String str = "";
		if(skuDetails != null) {
			str = skuDetails.getDescription();
		}
		return str;
	}

	public boolean isReady() {
		boolean ok = false;
		if(billingClient != null)
			ok = billingClient.isReady();
		return ok;
	}

	public boolean isSubscribed() {
		// True once the client is connected and the subscription's SkuDetails are cached; no
		// purchase is queried here.
		return isReady() && hasSkuDetails();
	}

	/**
	 * Builds the Play Store subscription management link for this product and the app's package.
	 */
	public static String getSubscriptionUrl(Context context) {
		return "https://play.google.com/store/account/subscriptions?sku=passport_1m_premium&package=" + context.getPackageName();
	}

	public boolean launchPurchaseFlow(Activity context) {

		if(skuDetails == null)
			return false;

		BillingFlowParams.Builder billingParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails);

		LicenseManager userInfo = LicenseManager.getInstance(context.getApplicationContext());
		String accountId = userInfo.getClientUsername();
		if(accountId != null && accountId.length() != 0) {
			// A null or empty username skips hashing, and any exception while hashing is caught,
			// so in both cases the flow starts without an account id.
			try {
				// SHA1でハッシュしたIDを設定
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.reset();
				md.update(accountId.getBytes());
				// The 20-byte digest is read as a positive BigInteger and printed as 40 lowercase
				// hex digits; %040x pads with zeros, so a digest starting with 0x00 still yields
				// 40 characters.
				accountId = String.format("%040x", new BigInteger(1, md.digest()));
				billingParams.setObfuscatedAccountId(accountId);
			} catch (Exception e) {}
		}

		BillingFlowParams flowParams = billingParams.build();

		int responseCode = billingClient.launchBillingFlow(context, flowParams).getResponseCode();

		// 0 is BillingResponseCode.OK; true means only that the purchase screen launched, and the
		// outcome arrives at the PurchasesUpdatedListener.
		return (responseCode == 0);
	}

	public void queryPurchases(PurchasesResponseListener listener) {

		// Asynchronous: the listener later receives the subscription purchases;
		// queryPurchaseHistory makes the same call.
		billingClient.queryPurchasesAsync("subs", listener);

	}
	public void queryPurchaseHistory(PurchasesResponseListener listener) {
		billingClient.queryPurchasesAsync("subs", listener);
	}

	public void startConnection(Handler handler) {
		connectBilling(false, handler);
	}

	public void connectBilling(boolean includeConnected, Handler handler) {

		// Connects when the client exists and is not ready, or always when includeConnected is
		// true.
		if( ( !isReady() && billingClient != null ) || includeConnected ) {

			try {
				billingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						if (billingResult.getResponseCode() ==  0) {
							// Details are queried only once; when they are already cached, this
							// query is skipped.
							if (getSkuDetails() == null) {
								List<String> skuList = new ArrayList<String>();

								skuList.add("passport_1m_premium");

								SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
								params.setSkusList(skuList).setType("subs");

								billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsListener(handler));
							}
						} else {
							postComplete(handler);
						}
					}
					@Override
					public void onBillingServiceDisconnected() {
						// Reconnects through startConnection, which does nothing while the client
						// still reports ready.
						startConnection(handler);
					}
				});
			} catch (IllegalStateException e) {
				// An IllegalStateException from startConnection is still reported as completion.
				postComplete(handler);
			}
		}

	}

	private void postComplete(Handler handler) {
		// The callback runs on the Handler's thread.
		if(callback != null)
			handler.post(() -> notifyComplete());
	}

	private void notifyComplete() {
		callback.onComplete();
	}

	private SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public void endConnection() {
		if (billingClient != null) {
			billingClient.endConnection();
		}

	}


}
