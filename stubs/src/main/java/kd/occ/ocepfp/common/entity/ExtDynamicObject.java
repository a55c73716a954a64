// Stand-in for the sibling library: a data object of the e-commerce platform (a login customer entry).
package kd.occ.ocepfp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ExtDynamicObject extends DynamicObject {

	public ExtDynamicObject(DynamicObjectType type) {
		super(type);
	}
}
