/*
 * Refuses a material business-info record when another record for the same material and creation
 * organisation is stored or appears earlier in the batch. It queries the first record's entity
 * type for all batch materials and keys the stored rows by material and organisation. Each batch
 * row is compared with that map and with a set that grows as the rows are walked.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料业务信息保存校验：同一物料、同一创建组织只能有一条业务信息
 */
public class MaterialBizInfoSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The early return keeps dataEntities[0] below from failing on an empty batch.
		if (dataEntities.length == 0) {
			return;
		}
		String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
		Set<Long> materialIds = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			materialIds.add(dataEntity.getDataEntity().getLong("masterid.id"));
		}
		// key：物料id_创建组织id，value：已保存的业务信息id
		Map<String, Object> storedMap = new HashMap<>(16);
		for (DynamicObject bizInfo : QueryServiceHelper.query(entityName, "id,masterid,createorg",
				new QFilter[] {new QFilter("masterid", QFilter.in, materialIds)})) {
			storedMap.put(bizInfo.getLong("masterid") + "_" + bizInfo.getLong("createorg"), bizInfo.get("id"));
		}
		Set<String> batchKeys = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizInfo = dataEntity.getDataEntity();
			// Material 102 with organisation 1 gives the key "102_1"; a stored row with that key
			// and another id triggers the error.
			String key = bizInfo.getLong("masterid.id") + "_" + bizInfo.getLong("createorg.id");
			Object storedId = storedMap.get(key);
			if ((storedId != null && !storedId.equals(bizInfo.getPkValue())) || !batchKeys.add(key)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("物料“{0}”在该创建组织下已存在业务信息。",
						"MaterialBizInfoSaveValidator_0", "bd-sbd-opplugin", bizInfo.getString("masterid.number")));
			}
		}
	}
}
