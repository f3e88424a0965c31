/*
 * Checks that each serial master file's current inventory organization, warehouse and location fit
 * together. validate works in two passes. It first gathers the organization and warehouse ids of
 * the batch and loads the matching warehouse setups once through getAllWarehouseSetup, keyed by
 * organization id text followed by warehouse id text. It then checks each entity against that map
 * and against the warehouse's own location entries. Problems are added as error messages and do
 * not stop the batch.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 序列号主档当前组织、仓库、仓位校验
 */
public class SnWarehouseValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Adds the three reference fields so they are loaded on the entities before validate reads
		// them.
		Set<String> props = super.preparePropertys();
		props.add("curinvorg");
		props.add("curwarehous");
		props.add("curlocation");
		return props;
	}

	@Override
	public void validate() {
		Map<String, DynamicObject> warehouseSetupMap = new HashMap<>(16);
		Set<Long> orgs = new HashSet<>(16);
		Set<Long> warehouses = new HashSet<>(16);
		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject data = extendedDataEntity.getDataEntity();
			DynamicObject curinvOrg = data.getDynamicObject("curinvorg");
			if (curinvOrg != null) {
				orgs.add(curinvOrg.getLong("id"));
			}
			DynamicObject warehouse = data.getDynamicObject("curwarehous");
			if (warehouse != null) {
				warehouses.add(warehouse.getLong("id"));
			}
		}
		// One batch lookup for the whole set instead of one query per entity.
		warehouseSetupMap.putAll(getAllWarehouseSetup(orgs, warehouses));
		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject data = extendedDataEntity.getDataEntity();
			// 当前组织
			DynamicObject curinvOrg = data.getDynamicObject("curinvorg");
			// 仓位
			DynamicObject location = data.getDynamicObject("curlocation");
			// 仓库
			DynamicObject warehouse = data.getDynamicObject("curwarehous");
			//仓位和仓库都为空直接跳过
			if (location == null && warehouse == null) {
				continue;
			}
			//如果当前组织是空的 仓库不是空的
			if (curinvOrg == null && warehouse != null) {
				// 仓库“{0}”必须关联当前组织，请补充当前组织。

				addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓库“{0}”必须关联当前组织，请补充当前组织。",
						"SBS-E-618088", "bd-sbd-opplugin", warehouse.getString("number")));
			} else if (warehouse == null && location != null) {
				// 仓位“{0}”必须关联仓库，请补充仓库。

				addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓位“{0}”必须关联仓库，请补充仓库。",
						"SBS-E-831732", "bd-sbd-opplugin", location.getString("number")));
			} else {
				// Reaching this branch means both warehouse and organization are set. The earlier
				// branches already handle a missing organization with a warehouse, and a missing
				// warehouse with a location.
				String curinvOrgWithWarehousePk = "";
				if (warehouse != null && curinvOrg != null) {
					// Same key format as getAllWarehouseSetup; for example organization 12 and
					// warehouse 345 give "12345".
					curinvOrgWithWarehousePk = String.valueOf(curinvOrg.getPkValue()) + String.valueOf(warehouse.getPkValue());
				}
				DynamicObject warehouseSetup = warehouseSetupMap.get(curinvOrgWithWarehousePk);
				// A missing setup records an error, but the location checks below still run.
				if (warehouseSetup == null) {
					//仓库“{0}”不隶属于当前组织“{1}”。

					addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓库“{0}”不隶属于当前组织“{1}”。",
							"SBS-W-827416", "bd-sbd-opplugin", warehouse.getString("number"),
							curinvOrg.getString("number")));
				}
				//1.仓位不为空时需判断仓库-》是否启用库位
				if (location != null) {
					// 仓库未启用仓位
					if (!warehouse.getBoolean("isopenlocation")) {
						//仓位“{0}”不隶属于仓库“{1}”。

						addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓位“{0}”不隶属于仓库“{1}”。",
								"SBS-W-801306", "bd-sbd-opplugin", location.getString("number"),
								warehouse.getString("number")));
					} else {
						Object locId = location.getPkValue();
						// The location must appear among the warehouse's entry rows. Without a
						// match, the same not-belonging error is used as for a warehouse without
						// locations.
						DynamicObjectCollection locationEntrys = warehouse.getDynamicObjectCollection("entryentity");
						boolean isOpenLocation = false;
						for (DynamicObject locationEntry : locationEntrys) {
							DynamicObject loc = locationEntry.getDynamicObject("location");
							if (loc != null && loc.getPkValue().equals(locId)) {
								isOpenLocation = true;
							}
						}
						if (!isOpenLocation) {
							// 仓位“{0}”不隶属于仓库“{1}”。

							addErrorMessage(extendedDataEntity, ResManager.loadKDString("仓位“{0}”不隶属于仓库“{1}”。",
									"SBS-W-801306", "bd-sbd-opplugin", location.getString("number"),
									warehouse.getString("number")));
						}
					}
				}
			}
		}
	}

	private static Map<String, DynamicObject> getAllWarehouseSetup(Set<Long> orgIds, Set<Long> warehouseIds) {
		Map<String, DynamicObject> warehouseSetupMap = new HashMap<>(16);
		// If either set is empty, no entity has both an organization and a warehouse, so no lookup
		// is needed.
		if (orgIds.isEmpty() || warehouseIds.isEmpty()) {
			return warehouseSetupMap;
		}
		// Only setups with startstatus "B" and enable true count as valid organization-warehouse
		// pairs.
		QFilter filter = new QFilter("org", "in", orgIds).and("warehouse", "in",
						warehouseIds).and("startstatus", "=", "B").and("enable", "=",
																									  true);
		Map<Object, DynamicObject> setUps = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
				"org,warehouse", filter.toArray());
		for (DynamicObject setupDym : setUps.values()) {
			DynamicObject org = setupDym.getDynamicObject("org");
			DynamicObject warehouse = setupDym.getDynamicObject("warehouse");
			if (org != null && warehouse != null) {
				// Entries lacking org or warehouse are skipped; the key joins the two id strings
				// with no separator.
				String curinvOrgWithWarehousePk = org.getPkValue().toString() + warehouse.getPkValue()
						.toString();
				warehouseSetupMap.put(curinvOrgWithWarehousePk, setupDym);
			}
		}
		return warehouseSetupMap;
	}
}
