// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Base-data services, each computed from stored records (entity names in README). */
public class BaseDataServiceHelper {

	/**
	 * The units with a conversion of the given type to the base unit: the base unit itself, and
	 * each stored bd_measureunitconv (material, unit, baseunit, converttype) for that base unit,
	 * general (no material) or the material's own. The fourth argument, which the project passes as
	 * TRUE, is not used here.
	 */
	public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType, Boolean arg3) {
		List<Long> units = new ArrayList<>();
		units.add(baseUnitId);
		QFilter filter = new QFilter("baseunit", "=", baseUnitId).and("converttype", "=", convertType)
				.and(new QFilter("material", "=", 0L).or("material", "=", materialId));
		for (DynamicObject conversion : Store.find("bd_measureunitconv", filter.toArray())) {
			units.add(conversion.getLong("unit"));
		}
		return units;
	}

	/** The use orgs each record is assigned to by the org, from stored bd_basedataassign records. */
	public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityNumber, Long createOrgId, String appId) {
		Map<Long, List<Long>> useOrgs = new HashMap<>();
		QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("dataid", QFilter.in, dataIds)
				.and("createorg", "=", createOrgId);
		for (DynamicObject assign : Store.find("bd_basedataassign", filter.toArray())) {
			useOrgs.computeIfAbsent(assign.getLong("dataid"), k -> new ArrayList<>()).add(assign.getLong("useorg"));
		}
		return new AssignQueryResponse(true, useOrgs);
	}

	/** The control view set for the entity in the stored bd_ctrlview records, or null. */
	public static DynamicObject getCtrlview(String entityNumber) {
		List<DynamicObject> views = Store.find("bd_ctrlview", new QFilter("entitynumber", "=", entityNumber).toArray());
		return views.isEmpty() ? null : views.get(0);
	}
}
