// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
	public SubEntryProp(String name, String alias, String displayName, DynamicObjectType itemType) {
		super(name, alias, displayName, itemType);
	}
}
