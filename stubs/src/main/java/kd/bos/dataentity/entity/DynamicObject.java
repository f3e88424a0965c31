// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

/**
 * A record: values by property name (ignoring case). A reference field holds the referenced key
 * and is loaded from the store when it is read; a dotted path reads through references.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return resolve(name);
		}
		Object raw = values.get(name.substring(0, dot));
		String rest = name.substring(dot + 1);
		if ("id".equalsIgnoreCase(rest) && raw != null && !(raw instanceof DynamicObject)) {
			return raw;
		}
		Object ref = resolve(name.substring(0, dot));
		return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
	}

	/** A reference whose record is not stored stays its bare key. */
	private Object resolve(String name) {
		Object value = values.get(name);
		IDataEntityProperty prop = type.getProperties().get(name);
		String refEntity = prop instanceof FieldProp ? ((FieldProp) prop).getRefEntity() : null;
		if (value == null || value instanceof DynamicObject || value instanceof Collection || refEntity == null) {
			return value;
		}
		DynamicObject ref = Store.get(refEntity, value);
		if (ref == null) {
			return value;
		}
		values.put(name, ref);
		return ref;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || value.toString().trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	/** An entry that holds no rows yet is created empty, as the platform does. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = values.get(name);
		if (!(value instanceof DynamicObjectCollection)) {
			IDataEntityProperty prop = type.getProperties().get(name);
			value = new DynamicObjectCollection(prop instanceof EntryProp
					? ((EntryProp) prop).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name));
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	public ILocaleString getLocaleString(String name) {
		Object value = values.get(name);
		if (!(value instanceof ILocaleString)) {
			value = new LocaleString(value == null ? null : value.toString());
			values.put(name, value);
		}
		return (ILocaleString) value;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || type.getProperties().containsKey(name);
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/** The stand-in's own view of the stored values, for copying and printing. */
	public Map<String, Object> values() {
		return values;
	}
}
