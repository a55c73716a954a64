// Stand-in for the sibling library: data status of base data ("C" = audited).
package kd.occ.ocbase.common.enums;

public enum StatusEnum {

	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
