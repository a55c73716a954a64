// Stand-in for the sibling library: who supplies an order channel ("A" a sale org, "B" a sale channel).
package kd.occ.ocbase.common.enums.channel;

public enum ChannelSupplyRelation {

	SUPPLY_ORG("A"), SUPPLY_CHANNEL("B");

	private final String value;

	ChannelSupplyRelation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
