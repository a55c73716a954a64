// Stand-in for the host form platform: an entity type (a bill header or one of its entries).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

	public EntityType(String name, String alias) {
		super(name, alias);
	}
}
