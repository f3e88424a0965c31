/*
 * Reads the SNUMBER dimension's range codes through SnMainfileNewHelp.getSnUnqctrl. It then loads
 * the stored serial numbers that share a batch number, with those range fields, and keys every
 * stored and batch row with uniqueKey. A row fails when its key belongs to a stored record with
 * another id or repeats an earlier batch row.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 序列号主档保存校验：编码必录；在序列号维度 SNUMBER 的唯一性校验范围内编码唯一
 */
public class SnMainFileSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		DynamicObject snDimension = QueryServiceHelper.queryOne("bd_sndimension", "id,sncheckrange",
				new QFilter[] {new QFilter("number", "=", "SNUMBER")});
		// With no SNUMBER dimension the range set is empty, and the key is the number alone.
		Set<String> ranges = SnMainfileNewHelp.getSnUnqctrl(snDimension == null ? "" : snDimension.getString("sncheckrange"));
		Set<String> numbers = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			numbers.add(dataEntity.getDataEntity().getString("number"));
		}
		// key：编码及校验范围内的字段值，value：已保存的序列号id
		Map<String, Object> storedMap = new HashMap<>(16);
		for (DynamicObject snMainFile : BusinessDataServiceHelper.loadFromCache("bd_snmainfile",
				"id,number," + String.join(",", ranges), new QFilter[] {new QFilter("number", QFilter.in, numbers)}).values()) {
			storedMap.put(uniqueKey(snMainFile, ranges), snMainFile.getPkValue());
		}
		Set<String> batchKeys = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject snMainFile = dataEntity.getDataEntity();
			String number = snMainFile.getString("number");
			if (StringUtils.isEmpty(number)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("序列号编码不能为空。", "SnMainFileSaveValidator_0", "bd-sbd-opplugin"));
				// The continue keeps an empty number out of uniqueKey and out of the duplicate
				// check.
				continue;
			}
			String key = uniqueKey(snMainFile, ranges);
			Object storedId = storedMap.get(key);
			if ((storedId != null && !storedId.equals(snMainFile.getPkValue())) || !batchKeys.add(key)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("序列号“{0}”已存在。", "SnMainFileSaveValidator_1",
						"bd-sbd-opplugin", number));
			}
		}
	}

	private static String uniqueKey(DynamicObject snMainFile, Set<String> ranges) {
		StringBuilder key = new StringBuilder(snMainFile.getString("number"));
		for (String range : ranges) {
			Object value = snMainFile.get(range);
			// Reference fields contribute their key and other fields their raw value. Number "SN1"
			// with range {material} and material 101 gives "SN1|101"; a null field appends "null".
			key.append('|').append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return key.toString();
	}
}
