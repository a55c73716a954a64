// Stand-in for the sibling library: payment type of an order ("1" charge sales, "2" only cash).
package kd.occ.ocbase.common.enums;

public enum PayTypeEnum {

	CHARGE_SALES("1"), ONLY_CASH("2");

	private final String flag;

	PayTypeEnum(String flag) {
		this.flag = flag;
	}

	public String getFlagStr() {
		return flag;
	}
}
