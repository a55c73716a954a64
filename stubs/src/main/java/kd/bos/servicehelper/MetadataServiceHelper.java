// Stand-in for the host form platform: entity metadata by entity name.
package kd.bos.servicehelper;

import host.Meta;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

	private MetadataServiceHelper() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return Meta.of(entityName).getType();
	}
}
