// Stand-in for the host form platform: a currency reference property.
package kd.bos.entity.property;

import host.Prop;

public class CurrencyProp extends Prop {

	public CurrencyProp(String name, String refEntity, String defaultText) {
		super(name, Kind.REF, refEntity, defaultText);
	}
}
