/*
 * Holds one subscription contract in final fields that only the constructor sets. purchaseType is
 * a boxed Integer and may be null. Some getters use names that differ from their fields, such as
 * serviceName read as the product name and onlineKey read as the register key. isTrial compares
 * paymentState with the free-trial constant.
 */
package app.purchase;

/**
 * The contract the subscription server returns (BillingApi.parseContract): the account and serial
 * of a purchase and its Play subscription state.
 */
public class PurchaseDetails {
    /** Play's paymentState for a subscription in its free trial. */
    private static final int PAYMENT_STATE_FREE_TRIAL = 2;

    private final String name;
    private final String userid;
    private final String serialNo;
    private final String onlineKey;
    private final String orderNo;
    private final String serviceName;
    private final String promotionType;
    private final String promotionCode;
    /**
     * Kept as the strings the server sent; nothing here parses them into numbers.
     */
    private final String startTimeMillis;
    private final String expiryTimeMillis;
    private final boolean autoRenewing;
    private final int paymentState;
    /**
     * Boxed, so it can hold null where other int fields cannot.
     */
    private final Integer purchaseType;
    private final int acknowledgementState;

    public PurchaseDetails(String name, String userid, String serialNo, String onlineKey, String orderNo,
            String serviceName, String promotionType, String promotionCode, String startTimeMillis,
            String expiryTimeMillis, boolean autoRenewing, int paymentState, Integer purchaseType,
            int acknowledgementState) {
        this.name = name;
        this.userid = userid;
        this.serialNo = serialNo;
        this.onlineKey = onlineKey;
        this.orderNo = orderNo;
        this.serviceName = serviceName;
        this.promotionType = promotionType;
        this.promotionCode = promotionCode;
        this.startTimeMillis = startTimeMillis;
        this.expiryTimeMillis = expiryTimeMillis;
        this.autoRenewing = autoRenewing;
        this.paymentState = paymentState;
        this.purchaseType = purchaseType;
        this.acknowledgementState = acknowledgementState;
    }

    public String getProductName() {
        return serviceName;
    }

    public String getSerialNumber() {
        return serialNo;
    }

    public String getRegisterKey() {
        return onlineKey;
    }

    public String getUserId() {
        return userid;
    }

    /**
     * True only when paymentState is exactly 2; any other value, such as 1, gives false regardless
     * of autoRenewing or the expiry time.
     */
    public boolean isTrial() {
        return paymentState == PAYMENT_STATE_FREE_TRIAL;
    }
}
