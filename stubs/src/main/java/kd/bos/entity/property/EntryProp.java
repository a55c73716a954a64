// Stand-in for the host form platform: an entry (grid) property of an entity.
package kd.bos.entity.property;

import host.Prop;

public class EntryProp extends Prop {

	public EntryProp(String name) {
		super(name, Kind.ENTRY, null, null);
	}
}
