// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return Store.metadata(entityNumber);
	}
}
