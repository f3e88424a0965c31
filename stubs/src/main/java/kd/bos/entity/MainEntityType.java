// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** An entity's metadata: its display name, its table and its fields, entries included. */
public class MainEntityType extends DynamicObjectType {
	private final LocaleString displayName;
	private final String table;

	public MainEntityType(String name, String displayName, String table) {
		super(name);
		this.displayName = new LocaleString(displayName == null ? name : displayName);
		this.table = table;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public String getAlias() {
		return table;
	}

	/** Every field of the entity and of its entries and sub-entries, by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		addFields(this, fields);
		return fields;
	}

	private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
		for (IDataEntityProperty property : type.getProperties().values()) {
			if (property instanceof EntryProp) {
				addFields(((EntryProp) property).getDynamicCollectionItemPropertyType(), fields);
			} else {
				fields.put(property.getName(), property);
			}
		}
	}
}
