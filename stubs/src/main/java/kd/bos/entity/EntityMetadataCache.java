// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return Store.metadata(entityNumber);
	}
}
