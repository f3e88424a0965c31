/*
 * Creates version records in pdm_bomversion numbered one past the highest existing version of a
 * material, and saves them when asked. It also reads two per-organisation BOM parameters from
 * pdm_paramset. Both public creators funnel into createVersion. The header path first swaps the
 * material for its masterid object when one is set.
 */
package kd.bd.sbd.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * BOM版本工具类
 */
public class BOMVersionUtil {

	private static final String BOM_VERSION = "pdm_bomversion";

	private BOMVersionUtil() {
	}

	/**
	 * 为BOM的（主）物料生成新版本，版本号为该物料已有版本与本批已生成版本（unVersionIdSet）中最大者加一
	 */
	public static DynamicObject createAndGetBomVersion(DynamicObject bom, boolean isSave, Set<Long> unVersionIdSet) {
		DynamicObject material = bom.getDynamicObject("material");
		// The masterid is used only when it holds a loaded object; otherwise the material as given
		// keys the version.
		if (material.get("masterid") instanceof DynamicObject) {
			material = (DynamicObject) material.get("masterid");
		}
		return createVersion(material, unVersionIdSet, isSave);
	}

	/**
	 * 为分录物料生成新版本
	 */
	public static DynamicObject createBomEntryVersion(DynamicObject bom, DynamicObject material) {
		return createVersion(material, Set.of(), true);
	}

	private static DynamicObject createVersion(DynamicObject material, Set<Long> unVersionIdSet, boolean isSave) {
		Object materialId = material.getPkValue();
		// The OR also pulls in the versions listed in unVersionIdSet, but the loop below counts
		// only rows whose material equals this id.
		QFilter filter = new QFilter("material", "=", materialId).or("id", QFilter.in, unVersionIdSet);
		int maxVersionNo = 0;
		for (DynamicObject version : QueryServiceHelper.query(BOM_VERSION, "id,material,versionno", filter.toArray())) {
			if (materialId.equals(version.get("material"))) {
				maxVersionNo = Math.max(maxVersionNo, version.getInt("versionno"));
			}
		}
		DynamicObject newVersion = BusinessDataServiceHelper.newDynamicObject(BOM_VERSION);
		newVersion.set("material", material);
		// With stored versions 1 and 2, the new record gets versionno 3 and the number "<material
		// number>-V3".
		newVersion.set("versionno", maxVersionNo + 1);
		newVersion.set("number", material.getString("number") + "-V" + (maxVersionNo + 1));
		if (isSave) {
			SaveServiceHelper.save(new DynamicObject[] {newVersion});
		}
		return newVersion;
	}

	/**
	 * 组织的BOM参数是否自动生成组件分录版本
	 */
	public static boolean isAutoGenEntryVersion(Long orgId) {
		return isParamOn(orgId, "createbomver-entry");
	}

	/**
	 * 组织的BOM参数是否自动生成联副产品分录版本
	 */
	public static boolean isAutoGenCopEntryVersion(Long orgId) {
		return isParamOn(orgId, "createbomver-copentry");
	}

	private static boolean isParamOn(Long orgId, String paramNumber) {
		DynamicObject param = QueryServiceHelper.queryOne("pdm_paramset", "id,value",
				new QFilter[] {new QFilter("number", "=", paramNumber), new QFilter("org", "=", orgId)});
		// A missing parameter row counts as off; only the exact value "1" counts as on.
		return param != null && "1".equals(param.getString("value"));
	}
}
