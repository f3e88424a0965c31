/*
 * Rejects auxiliary properties whose trimmed number or name is already held by another stored
 * property or by an earlier row of the same batch. One OR query loads every stored property
 * matching any batch number or name into two lookup maps. Each row is then checked against those
 * maps, and against sets that fill up as the rows are walked.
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
 * 辅助属性编码、名称唯一性校验（去掉首尾空格后比较）
 */
public class AuxPropUniqueValidator extends AbstractValidator {

	@Override
	public void validate() {
		Set<String> numbers = new HashSet<>(dataEntities.length);
		Set<String> names = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			numbers.add(trim(dataEntity.getDataEntity().getString("number")));
			names.add(trim(dataEntity.getDataEntity().getString("name")));
		}
		// 已保存的辅助属性：编码、名称对应的id
		Map<String, Object> storedNumbers = new HashMap<>(16);
		Map<String, Object> storedNames = new HashMap<>(16);
		// Each stored row matched by either field fills both maps, so a name lookup can hit a row
		// that was found by its number.
		QFilter filter = new QFilter("number", QFilter.in, numbers).or("name", QFilter.in, names);
		for (DynamicObject auxProp : QueryServiceHelper.query("bd_auxproperty", "id,number,name", filter.toArray())) {
			storedNumbers.put(trim(auxProp.getString("number")), auxProp.get("id"));
			storedNames.put(trim(auxProp.getString("name")), auxProp.get("id"));
		}
		Set<String> batchNumbers = new HashSet<>(dataEntities.length);
		Set<String> batchNames = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject auxProp = dataEntity.getDataEntity();
			String number = trim(auxProp.getString("number"));
			// A row that edits itself passes, because the stored id equals its own key. For two
			// new rows " X " and "X", the first is added to the set and the second fails the add.
			if (number != null && (isUsedByOther(storedNumbers.get(number), auxProp) || !batchNumbers.add(number))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("编码“{0}”已存在。", "AuxPropUniqueValidator_0",
						"bd-sbd-opplugin", number));
			}
			String name = trim(auxProp.getString("name"));
			if (name != null && (isUsedByOther(storedNames.get(name), auxProp) || !batchNames.add(name))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("名称“{0}”已存在。", "AuxPropUniqueValidator_1",
						"bd-sbd-opplugin", name));
			}
		}
	}

	private static boolean isUsedByOther(Object storedId, DynamicObject auxProp) {
		return storedId != null && !storedId.equals(auxProp.getPkValue());
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}
}
