// Stand-in for the host form platform: the values of one flex combination, ready to be saved.
package kd.bos.entity.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FlexEntireData {

	private final Map<String, Object> values = new LinkedHashMap<>();

	/** Takes the filled values of the object (its id aside). */
	public void setFlexData(MainEntityType type, DynamicObject data) {
		values.clear();
		for (IDataEntityProperty property : type.getProperties()) {
			Object value = data.get(property.getName());
			if (!"id".equals(property.getName()) && value != null && !"".equals(value)) {
				values.put(property.getName(), value);
			}
		}
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
