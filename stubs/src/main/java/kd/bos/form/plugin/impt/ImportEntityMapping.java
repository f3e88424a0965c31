// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.form.plugin.impt;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ImportEntityMapping {
	private final DynamicObjectType entityType;

	public ImportEntityMapping(DynamicObjectType entityType) {
		this.entityType = entityType;
	}

	public DynamicObjectType getEntityType() {
		return entityType;
	}
}
