// Stand-in for the sibling library: an auxiliary property value (variant) of a material, as shown to the user.
package kd.occ.ocepfp.common.entity;

public class Auxpty {

	private final String auxptyName;

	public Auxpty(String auxptyName) {
		this.auxptyName = auxptyName;
	}

	public String getAuxptyName() {
		return auxptyName;
	}
}
