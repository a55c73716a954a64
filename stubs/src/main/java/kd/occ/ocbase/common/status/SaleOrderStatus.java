// Stand-in for the sibling library: sale order bill status ("B" submitted, "C" audited).
package kd.occ.ocbase.common.status;

public enum SaleOrderStatus {

	SUBMIT("B"), AUDIT("C");

	private final String value;

	SaleOrderStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
