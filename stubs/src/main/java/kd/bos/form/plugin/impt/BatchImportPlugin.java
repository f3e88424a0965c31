// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** An import plug-in: the host hands it the rows in batches; save() stores them through the save operation. */
public abstract class BatchImportPlugin {
	private MainEntityType entityType;

	/** The host sets the entity being imported. */
	public void initialize(MainEntityType entityType) {
		this.entityType = entityType;
	}

	/** Every field of the entity may be an override key. */
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> items = new ArrayList<>();
		for (IDataEntityProperty prop : entityType.getProperties().values()) {
			if (prop instanceof IFieldHandle) {
				items.add(new ComboItem(prop.getDisplayName(), prop.getName()));
			}
		}
		return items;
	}

	protected boolean isForceBatch() {
		return false;
	}

	protected int getBatchImportSize() {
		return 1000;
	}

	/** The host's import: rows, numbered from 1, in batches of getBatchImportSize(). */
	public void importRows(List<JSONObject> rows, ImportLogger logger) {
		ImportEntityMapping mapping = new ImportEntityMapping(entityType);
		for (int start = 0; start < rows.size(); start += getBatchImportSize()) {
			List<ImportBillData> batch = new ArrayList<>();
			for (int i = start; i < Math.min(rows.size(), start + getBatchImportSize()); i++) {
				batch.add(new ImportBillData(rows.get(i), i + 1, mapping));
			}
			save(batch, logger);
		}
	}

	/**
	 * Turns each row into a record (a reference given by number is looked up) and saves them; the
	 * rows the save gave a message are logged as failed, the others are stored.
	 */
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		Map<DynamicObject, Integer> rowOf = new IdentityHashMap<>();
		for (ImportBillData row : rowdatas) {
			DynamicObject record = toRecord(row, logger);
			if (record != null) {
				rowOf.put(record, row.getStartIndex());
			}
		}
		if (rowOf.isEmpty()) {
			return ApiResult.fail("No row to save.");
		}
		OperationResult result = SaveServiceHelper.saveOperate(entityType.getName(),
				rowOf.keySet().toArray(new DynamicObject[0]), OperateOption.create());
		if (result.isSuccess()) {
			return ApiResult.success(rowOf.size() + " rows saved.");
		}
		List<OperateErrorInfo> infos = new ArrayList<>(result.getAllErrorOrValidateInfo());
		infos.addAll(result.getAllErrorInfo());
		for (OperateErrorInfo info : infos) {
			for (Map.Entry<DynamicObject, Integer> row : rowOf.entrySet()) {
				if (info.getDataEntity() == null || info.getDataEntity() == row.getKey()) {
					logger.log(row.getValue(), info.getMessage()).fail();
				}
			}
		}
		return ApiResult.fail("Rows with a message were not saved.");
	}

	private DynamicObject toRecord(ImportBillData row, ImportLogger logger) {
		DynamicObject record = new DynamicObject(entityType);
		for (Map.Entry<String, Object> field : row.getData().entrySet()) {
			IDataEntityProperty prop = entityType.getProperties().get(field.getKey());
			Object value = field.getValue();
			String refEntity = prop instanceof FieldProp ? ((FieldProp) prop).getRefEntity() : null;
			if (refEntity != null && value instanceof Map) {
				Object number = ((Map<?, ?>) value).get("number");
				List<DynamicObject> refs = Store.find(refEntity, new QFilter("number", "=", number).toArray());
				if (refs.isEmpty()) {
					logger.log(row.getStartIndex(), field.getKey() + " \"" + number + "\" is not found.").fail();
					return null;
				}
				value = refs.get(0).getPkValue();
			}
			record.set(field.getKey(), Store.fromJsonValue(prop, field.getKey(), value));
		}
		return record;
	}
}
