/*
 * Notified by BillingManager once a billing connection or product query finishes, whether it
 * succeeded or not.
 */
package app.purchase;

public interface PurchaseCallback {
	void onComplete();
}
