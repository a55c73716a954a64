// Stand-in for the sibling library: item types of goods (the value is the item type id as text).
package kd.occ.ocbase.common.enums;

public enum GoodsTypeEnum {

	COMBINEGOODS("870945697287898112");

	private final String value;

	GoodsTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
