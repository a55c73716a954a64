// Stand-in for the host form platform: stores flex combinations (one row per distinct combination of values).
package kd.bos.flex;

import java.util.Map;

import host.Paths;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;

public final class FlexService {

	private FlexService() {
	}

	/** The id of the stored combination with these values, stored first if new; 0 for no values. */
	public static long saveFlexData(MainEntityType type, FlexEntireData data) {
		Map<String, Object> values = data.getValues();
		if (values.isEmpty()) {
			return 0L;
		}
		for (DynamicObject row : Store.rows(type.getName())) {
			boolean same = true;
			for (Map.Entry<String, Object> value : values.entrySet()) {
				same &= Paths.equal(row.get(value.getKey()), value.getValue());
			}
			if (same) {
				return row.getLong("id");
			}
		}
		DynamicObject row = new DynamicObject(type);
		for (Map.Entry<String, Object> value : values.entrySet()) {
			row.set(value.getKey(), value.getValue());
		}
		return (Long) Store.save(row);
	}
}
