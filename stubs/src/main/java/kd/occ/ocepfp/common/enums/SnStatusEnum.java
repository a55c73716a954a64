// Stand-in for the sibling library: status of a serial number ("2" = on the way to the customer).
package kd.occ.ocepfp.common.enums;

public enum SnStatusEnum {

	ONWAY("2");

	private final String value;

	SnStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
