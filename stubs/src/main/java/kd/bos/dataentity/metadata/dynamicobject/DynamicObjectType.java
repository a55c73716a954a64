// Stand-in for the host form platform: the type of a data object (name, table alias, properties).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

	private final String name;
	private final String alias;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this(name, "t_" + name);
	}

	public DynamicObjectType(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The property of that name, or null. An open type (no declared properties) takes any name. */
	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	public boolean isOpen() {
		return properties.isEmpty();
	}
}
