// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Loads whole records from the store (the field lists asked for are not narrowed). */
public class BusinessDataServiceHelper {

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		Store.find(entityName, filters).forEach(record -> result.put(record.getPkValue(), record));
		return result;
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
		return Store.get(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.get(entityName, pk);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> records = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject record = Store.get(type.getName(), pk);
			if (record != null) {
				records.add(record);
			}
		}
		return records.toArray(new DynamicObject[0]);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		// An entity with no declared metadata still gets a record here, with a bare type from
		// Store.type. The platform's metadata lookup refuses such an entity, as Store.metadata
		// does.
		return new DynamicObject(Store.type(entityName));
	}
}
