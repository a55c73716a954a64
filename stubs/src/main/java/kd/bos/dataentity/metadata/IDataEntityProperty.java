// Stand-in for the host form platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty {

	String getName();

	Object getValueFast(DynamicObject dataEntity);
}
