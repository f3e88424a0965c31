/*
 * Rejects receivable/payable dimension records whose `recpaydimentry` rows are empty or list the
 * same dimension member twice. Each record is checked on its own, and problems are reported
 * through `addErrorMessage`.
 */
package kd.bd.sbd.validator.recpaydim;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class RecPayDimensionValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		this.checkDimensionEntry(dataEntities);
	}

	/**
	 * 检查收付款维度分录是否重复
	 * 
	 * @param dataEntities （数据实体集合）
	 */
	private void checkDimensionEntry(ExtendedDataEntity[] dataEntities) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObjectCollection entryCollection = data.getDynamicObjectCollection("recpaydimentry");
			if (entryCollection != null && !entryCollection.isEmpty()) {
				// 使用 Set 存储已出现过的维度成员ID，用于检查重复
				Set<Long> dimemberIdSet = new HashSet<>(entryCollection.size());
				for (DynamicObject entry : entryCollection) {
					DynamicObject dimember = entry.getDynamicObject("rpdimember");
					if (dimember != null) {
						Long dimemberId = dimember.getLong("id");
						// 如果已存在，则记录错误信息并跳出循环
						if (!dimemberIdSet.add(dimemberId)) {
							String dimemberName = dimember.getString("name");
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("收付款维度中维度成员“{0}”重复，请检查。", "BASEDATA-W-813728",
											"bd-sbd-opplugin", new Object[] { dimemberName }));
							// Only the first duplicate member in a record is reported.
							break;
						}
					}
				}
			} else {
				// A record with no entry rows, or a null collection, is rejected.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("“维度成员”不为空的数据，才能保存。",
						"BASEDATA-W-602034", "bd-sbd-opplugin", new Object[0]));
			}
		}
	}

}
