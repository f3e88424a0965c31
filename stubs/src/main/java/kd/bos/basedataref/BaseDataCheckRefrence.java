// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.basedataref;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Finds, for each key, the first stored record of another entity that references it: that
 * entity, the referencing column and its table (a multi-reference field: column fbasedataid in
 * the field's own table).
 */
public class BaseDataCheckRefrence {
	private final Set<String> ignoreRefEntityIds = new HashSet<>();

	public Set<String> getIgnoreRefEntityIds() {
		return ignoreRefEntityIds;
	}

	public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType entityType, Object[] pks) {
		Map<Object, BaseDataCheckRefrenceResult> results = new HashMap<>();
		List<Object> keys = Arrays.stream(pks).map(Store::key).toList();
		for (String entity : Store.entities()) {
			if (entity.equals(entityType.getName()) || ignoreRefEntityIds.contains(entity)) {
				continue;
			}
			for (DynamicObject record : Store.find(entity, (QFilter[]) null)) {
				scan(entityType.getName(), entity, record, Store.type(entity).getAlias(), keys, results);
			}
		}
		return results;
	}

	private static void scan(String target, String entity, DynamicObject record, String table, List<Object> keys,
			Map<Object, BaseDataCheckRefrenceResult> results) {
		DynamicObjectType type = record.getDynamicObjectType();
		for (IDataEntityProperty prop : type.getProperties().values()) {
			Object value = record.values().get(prop.getName());
			if (prop instanceof EntryProp && value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					scan(target, entity, row, prop.getAlias(), keys, results);
				}
			} else if (prop instanceof FieldProp && target.equals(((FieldProp) prop).getRefEntity()) && value != null) {
				boolean multi = prop instanceof MulBasedataProp;
				for (Object key : value instanceof Collection ? (Collection<?>) value : List.of(value)) {
					if (keys.contains(key) && !results.containsKey(key)) {
						results.put(key, new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(entity,
								multi ? "fbasedataid" : prop.getAlias(), multi ? prop.getAlias() : table)));
					}
				}
			}
		}
	}
}
