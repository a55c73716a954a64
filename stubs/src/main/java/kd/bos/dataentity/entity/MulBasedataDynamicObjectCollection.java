// Stand-in for the host form platform: the value of a multi-select base data property (rows holding fbasedataid).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
		super(itemType, parent);
	}
}
