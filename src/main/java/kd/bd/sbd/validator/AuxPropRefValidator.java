/*
 * Compares each auxiliary property definition in the batch with its stored copy loaded from cache,
 * and records which checked fields changed. Which fields are checked depends on the stored value
 * type. For type 3 it also depends on the "type" key of the stored manuallydatatype JSON. Only ids
 * with changes are sent to the base data reference check. Each referenced definition then gets one
 * message per changed field, naming the referencing bill and field. Entities with no stored row
 * are skipped, and the whole check runs inside a trace span.
 */
package kd.bd.sbd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * 被引用的辅助属性编辑时的校验
 */
public class AuxPropRefValidator extends AbstractValidator {
	
	/**
	 * In each list, fields after "valuetype" are compared only while valuetype is unchanged,
	 * because a valuetype change stops the comparison. Number and istrim come first, so they are
	 * always compared.
	 */
	private static final String[] BASEDATAREFFIELDS = new String[] {
			"number", "istrim", "valuetype", "valuesource"};

	private static final String[] ASSISTANTREFFIELDS = new String[] {
			"number", "istrim", "valuetype", "assistanttype"};
	
	/**
	 * For these two lists, "manuallyvaltype" is not compared directly but through the "type" key
	 * of the manuallydatatype JSON.
	 */
	private static final String[] STRINGREFFIELDS = new String[] {
			"number", "istrim","valuetype", "manuallyvaltype", "datamaxlen"};
	
	private static final String[] DECIMALREFFIELDS = new String[] {
			"number", "istrim","valuetype", "manuallyvaltype", "maxvalue", "minvalue"};

	@Override
	public Set<String> preparePropertys() {
		// Adds the manual-type fields to the incoming entities, so getString on them returns
		// loaded values when compared with the stored copy.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("manuallyvaltype");
		preparePropertys.add("datamaxlen");
		preparePropertys.add("maxvalue");
		preparePropertys.add("minvalue");
		preparePropertys.add("manuallydatatype");
		preparePropertys.add("istrim");
		return preparePropertys;
	}
	
	@Override
	public void validate() {
		// Try-with-resources closes the span even if checkRef throws.
		try (TraceSpan span = Tracer.create("AuxPropRefValidator", "checkRef")) {
			checkRef(dataEntities);
		} 
	}

	private void checkRef(ExtendedDataEntity[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		List<Long> auxPropIdList = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject auxProp = dataEntity.getDataEntity();
			// The cast requires Long primary keys.
			Long pkValue = (Long) auxProp.getPkValue();
			auxPropIdList.add(pkValue);
		}
		QFilter qPkValue = new QFilter("id", "in", auxPropIdList);
		// The result maps pk to stored row. Ids with no stored row are missing from the map.
		@SuppressWarnings("deprecation")
		Map<Object, DynamicObject> auxMap = BusinessDataServiceHelper.loadFromCache("bd_auxproperty",
				"number,valuetype,valuesource,assistanttype,manuallyvaltype,datamaxlen,"
				+ "precision,scale,maxvalue,minvalue,istrim,manuallydatatype",
				new QFilter[] {
						qPkValue
		});
		//key是辅助属性id，value是修改字段
		Map<Object, List<String>> editFields = new HashMap<>(8);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject auxProp = dataEntity.getDataEntity();
			Object pkValue = auxProp.getPkValue();
			DynamicObject auxData = auxMap.get(pkValue);
			if (auxData == null) {
				continue;
			}
			checkEdit(auxProp, auxData, editFields);
		}
		// With no changed fields, the reference query is never made.
		if (editFields.isEmpty()) {
			return;
		}
		Map<Object, BaseDataCheckRefrenceResult> checkReferenceResult =BaseDataRefrenceHelper.
				checkRefrenced("bd_auxproperty", editFields.keySet().toArray(), null, null, null);
		if (checkReferenceResult == null || checkReferenceResult.isEmpty()) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject auxProp = dataEntity.getDataEntity();
			if (editFields.containsKey(auxProp.getPkValue())) {
				BaseDataCheckRefrenceResult refCheckResult = checkReferenceResult.get(auxProp.getPkValue());
				// Definitions that are changed but not referenced pass without a message.
				if (refCheckResult == null || !refCheckResult.isRefence()) {
					continue;
				}
				String name = auxProp.getString("name");
				// The bill and field names come from the single reference result for this id, so
				// every message for this definition names the same referencing field.
				for (String fieldCode : editFields.get(auxProp.getPkValue())) {
					String billName = getRefBillName(refCheckResult);
					String fieldName = getRefFieldName(refCheckResult);
					// Takes the display name of the changed field from the definition's own entity
					// type.
					String numberPropName = auxProp.getDynamicObjectType().getProperties()
							.get(fieldCode).getDisplayName().getLocaleValue();
					// The placeholders are filled in order: definition name, changed field,
					// referencing bill, referencing field.
					String errMsg = ResManager.loadKDString(
							"辅助属性定义“{0}”存在引用不能修改“{1}”：“{2}”的字段“{3}”引用了此数据。",
							"MSBD-E-480724", "bd-sbd-opplugin", new Object[] { name, numberPropName, billName, fieldName });
					addMessage(dataEntity, errMsg);
				}
			}
		}
	}
	
	/**
	 * 编辑字段
	 * @param newAuxPropData
	 * @param oldAuxPropData
	 * @param editFields
	 */
	private Map<Object, List<String>> checkEdit(DynamicObject newAuxPropData, DynamicObject oldAuxPropData, Map<Object, List<String>> editFields) {
		// Stored value type "1" uses the base data list and "2" the assistant list. For "3", only
		// "varchar" and "decimal" manual types are checked; any other value records nothing.
		String oldValueType = oldAuxPropData.getString("valuetype");
		if ("1".equals(oldValueType)) {
			checkEditFields(BASEDATAREFFIELDS, newAuxPropData, oldAuxPropData, editFields);
		} else if ("2".equals(oldValueType)) {
			checkEditFields(ASSISTANTREFFIELDS, newAuxPropData, oldAuxPropData, editFields);
		} else if ("3".equals(oldValueType)) {
			String oldManuallyDataType = oldAuxPropData.getString("manuallydatatype");
			Map<String, Object> oldManuallyDataTypeMap = (Map<String, Object>) SerializationUtils.fromJsonString(oldManuallyDataType, Map.class);
			String oldTypeData = (String) oldManuallyDataTypeMap.get("type");
			if ("varchar".equals(oldTypeData)) {
				checkEditFields(STRINGREFFIELDS, newAuxPropData, oldAuxPropData, editFields);
			} else if ("decimal".equals(oldTypeData)) {
				checkEditFields(DECIMALREFFIELDS, newAuxPropData, oldAuxPropData, editFields);
			}
		}
		return editFields;
	}
	
	/**
	 * 校验不同字段  但是重复的类型也需要校验
	 * @param baseDataRefFields
	 * @param newAuxPropData
	 * @param oldAuxPropData
	 * @param editFields
	 */
	private void checkEditFields(String[] baseDataRefFields, DynamicObject newAuxPropData, DynamicObject oldAuxPropData, Map<Object, List<String>> editFields) {
		// For example, a stored decimal with precision 10 and scale 2, edited to precision 12,
		// records "precision" but not "scale".
		String newManuallyDataType = newAuxPropData.getString("manuallydatatype");
		String oldManuallyDataType = oldAuxPropData.getString("manuallydatatype");
		String oldValueType = oldAuxPropData.getString("valuetype");
		for (String fieldCode : baseDataRefFields) {
			String data = newAuxPropData.getString(fieldCode);
			String oldData = oldAuxPropData.getString(fieldCode);
			// The manual-type comparison also looks at precision and scale, which are not in any
			// field list.
			if ("3".equals(oldValueType) && "manuallyvaltype".equals(fieldCode)) {
				Map<String, Object> oldManuallyDataTypeMap = (Map<String, Object>) SerializationUtils.fromJsonString(oldManuallyDataType, Map.class);
				Map<String, Object> newManuallyDataTypeMap = (Map<String, Object>) SerializationUtils.fromJsonString(newManuallyDataType, Map.class);
				oldData = (String) oldManuallyDataTypeMap.get("type");
				data = (String) newManuallyDataTypeMap.get("type");
				if ("decimal".equals(oldManuallyDataTypeMap.get("type"))) {
					Integer precision = (Integer)newManuallyDataTypeMap.get("precision");
					Integer precisiondata = (Integer)oldManuallyDataTypeMap.get("precision");
					// A missing new precision counts as a change, even when the stored one is
					// missing too.
					if (precision == null || !precision.equals(precisiondata)) {
						setEditFieldsMap(newAuxPropData.getPkValue(), editFields, "precision");
					}
					Integer scale = (Integer)newManuallyDataTypeMap.get("scale");
					Integer scaleData = (Integer)oldManuallyDataTypeMap.get("scale");
					if (scale == null || !scale.equals(scaleData)) {
						setEditFieldsMap(newAuxPropData.getPkValue(), editFields, "scale");
					}
				}
			}
			// An empty new value never counts as a change, so a cleared field is not recorded.
			if (StringUtils.isNotEmpty(data) && !data.equals(oldData)) {
				setEditFieldsMap(newAuxPropData.getPkValue(), editFields, fieldCode);
				// 值类型已变更时，不再比较其余字段
				if ("valuetype".equals(fieldCode)) {
					return;
				}
			}
		}
	}
	
	
	/**
	 * Creates the id's list on its first changed field and appends later ones in field-list order.
	 */
	private void setEditFieldsMap(Object pkId, Map<Object, List<String>> editFields, String fieldCode) {
		if (editFields.containsKey(pkId)) {
			editFields.get(pkId).add(fieldCode);
		} else {
			List<String> fieldList = new ArrayList<>();
			fieldList.add(fieldCode);
			editFields.put(pkId, fieldList);
		}
	}
	
	
	/**
	 * 获取单据引用名称
	 */
	private String getRefBillName(BaseDataCheckRefrenceResult refrenceCheckResult) {
		// The referencing entity is looked up from the reference key's entity key, and its display
		// name is used as the bill name.
		MainEntityType refMainType = EntityMetadataCache
				.getDataEntityType(refrenceCheckResult.getRefenceKey().getRefEntityKey());

		return refMainType.getDisplayName().toString();
	}

	/**
	 * 获取单据字段名称
	 */
	private String getRefFieldName(BaseDataCheckRefrenceResult refrenceCheckResult) {
		MainEntityType refMainType = EntityMetadataCache
				.getDataEntityType(refrenceCheckResult.getRefenceKey().getRefEntityKey());

		// The raw column name is the fallback when no field matches.
		String fieldName = refrenceCheckResult.getRefenceKey().getRefCol();
		for (IDataEntityProperty property : refMainType.getAllFields().values()) {
			// A field matches when its alias equals the column, ignoring case. A multi-basedata
			// field matches when the column is "fbasedataid" and the table equals its alias.
			if (property instanceof IFieldHandle
					&& kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(property.getAlias(), refrenceCheckResult.getRefenceKey().getRefCol())) {
				fieldName = property.getDisplayName().toString();
				break;
			} else if (property instanceof MulBasedataProp
					&& kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(refrenceCheckResult.getRefenceKey().getRefCol(), "fbasedataid")
					&& kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(refrenceCheckResult.getRefenceKey().getRefTable(),
							property.getAlias())) {
				fieldName = property.getDisplayName().toString();
				break;
			}
		}
		return fieldName;
	}
}
