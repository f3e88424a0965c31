// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class DataEntityProperty implements IDataEntityProperty {
	private final String name;
	private final String alias;
	private final LocaleString displayName;

	protected DataEntityProperty(String name, String alias, String displayName) {
		this.name = name;
		this.alias = alias;
		this.displayName = new LocaleString(displayName == null ? name : displayName);
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}
}
