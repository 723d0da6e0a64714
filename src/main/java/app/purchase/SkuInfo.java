package app.purchase;

public class SkuInfo {

	private String name;
	private String amount;
	private String code;
	private String label;
	private String value;

	public SkuInfo(String name, String amount, String label, String value) {
		this.name = name;
		this.amount = amount;
		this.label = label;
		// code starts equal to label here; the two-argument constructor leaves name, amount and
		// label null.
		this.code = label;
		this.value = value;
	}

	public SkuInfo(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getAmount() {
		return amount;
	}

	public String getName() {
		return code;
	}

	public String getCode() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
