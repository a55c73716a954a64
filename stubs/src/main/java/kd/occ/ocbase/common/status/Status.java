// Stand-in for the sibling library: bill / data status ("A" saved, "C" audited).
package kd.occ.ocbase.common.status;

public enum Status {

	SAVED("A"), AUDITED("C");

	private final String value;

	Status(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
