// Stand-in for the sibling library: a checked / unchecked flag ("1" / "0").
package kd.occ.ocbase.common.enums;

public enum Checked {

	YES("1"), NO("0");

	private final String value;

	Checked(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
