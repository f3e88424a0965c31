// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	private final String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}
}
