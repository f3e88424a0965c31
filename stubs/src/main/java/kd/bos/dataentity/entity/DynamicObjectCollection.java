// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry, or the rows of a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final transient DynamicObjectType itemType;

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}
}
