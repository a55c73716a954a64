// Stand-in for the sibling library: enabled / disabled status of base data ("1" / "0").
package kd.occ.ocbase.common.enums;

public enum EnableStatusEnum {

	ENABLE("1"), DISABLE("0");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
