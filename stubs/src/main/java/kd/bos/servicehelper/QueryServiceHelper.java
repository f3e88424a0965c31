// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Queries flat rows from the store. The field list takes "a,b.c alias"; a reference field comes
 * back as its key.
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	/**
	 * orderBys is ignored in this stub, unlike the platform, which sorts the rows by it. Rows come
	 * in the order the store keeps them, which is the order the records were first put, and top
	 * cuts that order.
	 */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
		for (Map<String, Object> values : rows(entityName, selectFields, filters, top)) {
			DynamicObject row = new DynamicObject(rows.getItemType());
			values.forEach(row::set);
			rows.add(row);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * orderBys is not applied here either, so the data set's rows keep the store's order.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return new DataSet(rows(entityName, selectFields, filters, -1));
	}

	public static boolean exists(String entityName, Object pk) {
		return Store.get(entityName, pk) != null;
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Store.find(entityName, filters).isEmpty();
	}

	private static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters, int top) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject record : Store.find(entityName, filters)) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String field : selectFields.split(",")) {
				String[] parts = field.trim().split("\\s+");
				Object value = record.get(parts[0]);
				row.put(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
			rows.add(row);
		}
		return rows;
	}
}
