/*
 * Blocks disabling warehouses that still hold stock. It maps each selected warehouse id to its
 * name, then queries the real-time balance for any row in those warehouses where quantity, base
 * quantity or second quantity is non-zero. It throws on the first hit, which stops the whole batch
 * instead of marking a single entity.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库禁用前校验
 *
 */
public class WarehouseDisableValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		Map<Long, String> warehouseIdNameMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dataObj = dataEntity.getDataEntity();
			long pkValue = dataObj.getLong("id");
			String name = dataObj.getString("name");
			warehouseIdNameMap.put(pkValue, name);
		}

		/*
		 * 校验所选仓库是否存在数量不为0的即时库存
		 */
		QFilter warehouseFilter = new QFilter("warehouse", "in", warehouseIdNameMap.keySet());
		QFilter qtyFilter = new QFilter("qty", "!=", 0);
		// The three quantity conditions are OR-ed together and then AND-ed with the warehouse
		// filter.
		qtyFilter.or("baseQty", "!=", 0).or("qty2nd", "!=", 0);
		QFilter filter = warehouseFilter.and(qtyFilter);

		// Only one row is fetched, so the message names just one warehouse even if several hold
		// stock.
		DynamicObjectCollection invColl = QueryServiceHelper.query("im_inv_realbalance", "warehouse",
				filter.toArray(), null, 1);
		if (invColl == null || invColl.isEmpty()) {
			return;
		}

		DynamicObject invDy = invColl.get(0);
		long hasInvWarehouse = invDy.getLong("warehouse");
		// 仓库“{0}”当前库存量不为0，不允许禁用。

		throw new KDBizException(ResManager.loadKDString("仓库“{0}”当前库存量不为0，不允许禁用。",
				"IM-E-246041", "bd-sbd-opplugin", warehouseIdNameMap.get(hasInvWarehouse)));

	}

}
