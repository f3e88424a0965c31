// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entry: rows of its own type, in its own table (its alias). */
public class EntryProp extends DataEntityProperty {
	private final DynamicObjectType itemType;

	public EntryProp(String name, String alias, String displayName, DynamicObjectType itemType) {
		super(name, alias, displayName);
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
