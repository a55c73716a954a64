// Stand-in for the host form platform: the main entity type of a bill or form, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name, String alias) {
		super(name, alias);
		allEntities.put(name, this);
	}

	/** This type and every entry type under it, by name. */
	public Map<String, EntityType> getAllEntities() {
		return allEntities;
	}
}
