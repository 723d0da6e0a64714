package app.purchase;

public class SkuInfo {

	private String name;
	private String amount;
	private String code;
	private String label;
	private String value;

	/**
	 * An account as BillingApi reads it: the person's name, the user id (getLabel), the mail address
	 * (getAmount, and getValue as the id the account signs in with) and the password (getCode).
	 */
	public SkuInfo(String name, String label, String amount, String code) {
		this.name = name;
		this.amount = amount;
		this.label = label;
		this.code = code;
		this.value = amount;
	}

	/** The id (getValue) and password (getCode) typed at the sign-in; name, amount and label stay null. */
	public SkuInfo(String value, String code) {
		this.code = code;
		this.value = value;
	}

	public String getAmount() {
		return amount;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
