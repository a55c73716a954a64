// Stand-in for the host form platform: a measure unit reference property.
package kd.bos.entity.property;

import host.Prop;

public class UnitProp extends Prop {

	public UnitProp(String name, String refEntity, String defaultText) {
		super(name, Kind.REF, refEntity, defaultText);
	}
}
