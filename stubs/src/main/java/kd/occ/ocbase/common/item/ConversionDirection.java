// Stand-in for the sibling library: which way an item's two units are converted ("A" both, "B" to the assist unit, "C" to the measure unit).
package kd.occ.ocbase.common.item;

public enum ConversionDirection {

	FOR_EACH("A"), FOR_ASSISTUNIT("B"), FOR_MWASUREUNIT("C");

	private final String conversionFor;

	ConversionDirection(String conversionFor) {
		this.conversionFor = conversionFor;
	}

	public String getConversionFor() {
		return conversionFor;
	}
}
