// Stand-in for the ERP platform (its data store and metadata), which no registry serves.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * The platform's store: entity number to records by key, with the entities' metadata and the
 * app's operation bindings. Loads return copies; a record is stored with its references as keys.
 */
public final class Store {
	/** The app's own entities and bindings, shipped with the main code. */
	private static final String APP_RESOURCE = "/sbd-metadata.json";

	private static final Map<String, MainEntityType> TYPES = new HashMap<>();
	private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
	private static final Set<String> WRITTEN = new TreeSet<>();
	private static JSONObject operations = new JSONObject();
	private static long nextId = 100000L;
	private static long currentUserId;

	private Store() {
	}

	/** Empties the store and loads the app's metadata, then the other apps' metadata given. */
	public static void reset(JSONObject otherMetadata, long userId) {
		TYPES.clear();
		DATA.clear();
		WRITTEN.clear();
		currentUserId = userId;
		try (InputStream in = Store.class.getResourceAsStream(APP_RESOURCE)) {
			JSONObject app = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			operations = app.getJSONObject("operations");
			addMetadata(app.getJSONObject("entities"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		addMetadata(otherMetadata);
	}

	private static void addMetadata(JSONObject entities) {
		if (entities == null) {
			return;
		}
		for (String name : entities.keySet()) {
			JSONObject spec = entities.getJSONObject(name);
			MainEntityType type = new BasedataEntityType(name, spec.getString("name"),
					spec.containsKey("table") ? spec.getString("table") : "t_" + name);
			addFields(type, spec.getJSONObject("fields"));
			TYPES.put(name, type);
		}
	}

	private static void addFields(DynamicObjectType type, JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (String key : fields.keySet()) {
			JSONObject spec = fields.getJSONObject(key);
			String name = spec.getString("name");
			String alias = spec.containsKey("alias") ? spec.getString("alias") : "f" + key;
			IDataEntityProperty prop;
			if (spec.containsKey("entry") || spec.containsKey("subentry")) {
				DynamicObjectType itemType = new DynamicObjectType(key);
				boolean sub = spec.containsKey("subentry");
				addFields(itemType, spec.getJSONObject(sub ? "subentry" : "entry"));
				prop = sub ? new SubEntryProp(key, alias, name, itemType) : new EntryProp(key, alias, name, itemType);
			} else if (spec.getBooleanValue("multi")) {
				prop = new MulBasedataProp(key, alias, name, spec.getString("ref"));
			} else {
				prop = new FieldProp(key, alias, name, spec.getString("ref"));
			}
			type.getProperties().put(key, prop);
		}
	}

	/** The declared metadata of an entity; an undeclared one is refused, as the platform does. */
	public static MainEntityType metadata(String entity) {
		MainEntityType type = TYPES.get(entity);
		if (type == null) {
			throw new KDBizException("No metadata for entity " + entity + ".");
		}
		return type;
	}

	/** The type records of the entity take: its metadata, or a bare type when none is declared. */
	public static MainEntityType type(String entity) {
		// Unlike metadata(), this does not refuse an undeclared entity: it makes a bare type whose
		// table is "t_" plus the entity name. It then keeps that type in TYPES, so from then on
		// metadata() also returns it for that entity instead of throwing.
		return TYPES.computeIfAbsent(entity, name -> new BasedataEntityType(name, name, "t_" + name));
	}

	public static JSONObject operations(String entity) {
		JSONObject ops = operations.getJSONObject(entity);
		return ops == null ? new JSONObject() : ops;
	}

	public static long currentUserId() {
		return currentUserId;
	}

	public static Collection<String> entities() {
		return new ArrayList<>(DATA.keySet());
	}

	public static Collection<String> written() {
		return WRITTEN;
	}

	/** A copy of the stored record, or null. */
	public static DynamicObject get(String entity, Object pk) {
		DynamicObject stored = DATA.getOrDefault(entity, Map.of()).get(key(pk));
		if (stored == null) {
			return null;
		}
		DynamicObject copy = copy(stored);
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
	}

	/** Copies of the stored records that pass every filter. */
	public static List<DynamicObject> find(String entity, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (Object pk : DATA.getOrDefault(entity, Map.of()).keySet()) {
			DynamicObject record = get(entity, pk);
			boolean pass = true;
			for (int i = 0; filters != null && i < filters.length && pass; i++) {
				pass = filters[i] == null || filters[i].test(record);
			}
			if (pass) {
				found.add(record);
			}
		}
		return found;
	}

	/** Stores a copy of the record; a record without a key gets a new one. */
	public static void put(DynamicObject record) {
		Object pk = key(record.getPkValue());
		if (pk == null || Long.valueOf(0L).equals(pk)) {
			pk = nextId++;
			record.set("id", pk);
		}
		String entity = record.getDataEntityType().getName();
		DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(pk, copy(record));
		WRITTEN.add(entity);
	}

	public static Map<String, Map<Object, DynamicObject>> snapshot() {
		Map<String, Map<Object, DynamicObject>> snapshot = new HashMap<>();
		DATA.forEach((entity, records) -> snapshot.put(entity, new LinkedHashMap<>(records)));
		return snapshot;
	}

	public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
		DATA.clear();
		DATA.putAll(snapshot);
	}

	public static Object key(Object pk) {
		return pk instanceof Integer ? Long.valueOf((Integer) pk) : pk;
	}

	/** A deep copy in which each reference is its key. */
	public static DynamicObject copy(DynamicObject source) {
		DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
		source.values().forEach((name, value) -> copy.set(name, copyValue(value)));
		return copy;
	}

	private static Object copyValue(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getItemType());
			((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
			return rows;
		}
		if (value instanceof LocaleString) {
			return new LocaleString((LocaleString) value);
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<>();
			((Collection<?>) value).forEach(item -> list.add(copyValue(item)));
			return list;
		}
		return value;
	}

	/** A record from JSON: whole numbers are Longs, objects are locale texts, lists of objects rows. */
	public static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
		DynamicObject record = new DynamicObject(type);
		json.forEach((name, value) -> record.set(name, fromJsonValue(type.getProperties().get(name), name, value)));
		return record;
	}

	public static Object fromJsonValue(IDataEntityProperty prop, String name, Object value) {
		if (value instanceof Integer) {
			return Long.valueOf((Integer) value);
		}
		if (value instanceof Map) {
			return new LocaleString((Map<String, ?>) value);
		}
		if (!(value instanceof List)) {
			return value;
		}
		List<?> list = (List<?>) value;
		if (list.isEmpty() || !(list.get(0) instanceof Map)) {
			List<Object> items = new ArrayList<>();
			list.forEach(item -> items.add(fromJsonValue(null, name, item)));
			return items;
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(prop instanceof EntryProp
				? ((EntryProp) prop).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name));
		for (Object item : list) {
			DynamicObject row = fromJson(rows.getItemType(), (Map<String, Object>) item);
			if (row.getPkValue() == null) {
				row.set("id", nextId++);
			}
			if (row.get("seq") == null) {
				row.set("seq", (long) rows.size() + 1);
			}
			rows.add(row);
		}
		return rows;
	}

	public static JSONObject toJson(DynamicObject record) {
		JSONObject json = new JSONObject(new LinkedHashMap<>());
		record.values().forEach((name, value) -> {
			Object copied = copyValue(value);
			if (copied instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				((DynamicObjectCollection) copied).forEach(row -> rows.add(toJson(row)));
				copied = rows;
			}
			json.put(name, copied);
		});
		return json;
	}
}
