/*
 * Validates a batch of receivable/payable dimension records before they are saved. `validate`
 * always runs the related-base-data uniqueness check first. It runs the dimension-mapping checks
 * only when the constructor's `status` is "1". The uniqueness check makes one query for enabled
 * records and then compares the batch against them and against itself. The mapping checks look
 * only at each record's own `colmap` rows. Every problem is reported through `addErrorMessage`
 * against the offending entity instead of stopping the batch, so one record can collect several
 * messages.
 */
package kd.bd.sbd.validator.recpaydim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.sbd.consts.RecPayConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RecPayDimemberValidator extends AbstractValidator {

	/**
	 * The status value this validator checks against. Only records whose `enable` equals it take
	 * part in the uniqueness check, and only the value "1" switches on the mapping checks.
	 */
	private String status = "1";

	public RecPayDimemberValidator(String status) {
		this.status = status;
	}

	@Override
	public Set<String> preparePropertys() {
		// Each added field is read later by one of the checks, so dropping one here would leave
		// that property unloaded on the entities being validated.
		Set<String> fieldSet = super.preparePropertys();
		fieldSet.add("enable");
		fieldSet.add("joinbasedata");
		fieldSet.add("colmap");
		fieldSet.add("businessbill");
		fieldSet.add("matfieldkey");
		fieldSet.add("prfieldname");
		fieldSet.add("prfieldkey");
		fieldSet.add("matfieldname");
		fieldSet.add("ispay");
		fieldSet.add("isrec");
		return fieldSet;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// 批量校验关联基础资料是否唯一
		baseDataUniqueCheck(dataEntities);

		// With any other status only the uniqueness check runs, so the mapping rows and the
		// default-bill rules are skipped.
		if ("1".equals(status)) {
			// 批量校验维度映射子体中业务单据是否重复
			checkColMapEntry(dataEntities);
			// 校验付款/收款计划适用时必须包含所有对应的默认单据
			checkDefaultBillsExist(dataEntities);
		}
	}

	/**
	 * 批量校验关联基础资料是否唯一：先与数据库中已启用的收付款维度比较，再校验本批数据之间是否重复
	 * 
	 * @param dataEntities
	 */
	private void baseDataUniqueCheck(ExtendedDataEntity[] dataEntities) {
		// 批量关联基础资料number
		Set<String> entitySet = getEntitySet(dataEntities);
		// If no record in the batch both has related base data and matches the status, there is
		// nothing to compare, and the database query is skipped.
		if (entitySet.isEmpty()) {
			return;
		}
		// 批量查询数据库中 关联基础资料一致且已启用的全部收付款维度
		QFilter baseDataFilter = new QFilter("joinbasedata", "in", entitySet);
		// The query always looks for enabled records ("1"), whatever `status` is, because only
		// enabled records count as a conflict.
		QFilter isEnable = new QFilter("enable", "=", "1");
		baseDataFilter.and(isEnable);
		HashMap<String, DynamicObject> dimDataMap = new HashMap<>(16);
		DynamicObjectCollection recPayDimList = QueryServiceHelper.query("bd_recpaydimember", "id,number,name,joinbasedata",
				baseDataFilter.toArray());
		if (recPayDimList != null && !recPayDimList.isEmpty()) {
			// 关联基础资料与正常收付款维度
			for (DynamicObject recPayDim : recPayDimList) {
				String entityName = recPayDim.getString("joinbasedata");
				// Keyed by the `joinbasedata` value. If several stored records share one key, the
				// last one returned wins.
				dimDataMap.put(entityName, recPayDim);
			}
		}
		// 内存校验
		HashSet<String> needSaveBillSet = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject curBizData = dataEntity.getDataEntity();
			Long bizDataId = curBizData.getLong("id");
			String enable = curBizData.getString("enable");
			DynamicObject joinBaseData = curBizData.getDynamicObject("joinbasedata");
			// Records with no related base data, or whose enable flag differs from `status`, are
			// left out, just as in `getEntitySet`.
			if (joinBaseData == null || !status.equals(enable)) {
				continue;
			}
			// 在正常收付款维度里查看是否有重复的
			String baseDataName = joinBaseData.getString("name");
			String entityName = joinBaseData.getString("number");
			DynamicObject dimData = dimDataMap.get(entityName);
			// The id comparison lets a record that is already stored be saved again without
			// colliding with itself. A different enabled record with the same base data is an
			// error.
			if (dimData != null && !bizDataId.equals(dimData.getLong("id"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("关联基础资料 “{0}” 已存在，且处于启用状态。",
						"BASEDATA-W-222757", "bd-sbd-opplugin", new Object[] { baseDataName }));
			}
			// 本批数据重复判断
			if (dimData == null) {
				// Checks duplicates within the batch when nothing is stored yet. If two new
				// records both point to base data "X", the first adds "X" to the set and the
				// second gets the error.
				if (needSaveBillSet.contains(entityName)) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("关联基础资料 “{0}” 已存在，且处于启用状态。",
							"BASEDATA-W-222757", "bd-sbd-opplugin", new Object[] { baseDataName }));
				} else {
					needSaveBillSet.add(entityName);
				}
			}
		}
	}

	// 批量关联基础资料number
	private Set<String> getEntitySet(ExtendedDataEntity[] dataEntities) {
		// Collects the numbers of related base data for the records that pass the same filter as
		// the loop in `baseDataUniqueCheck`, so the query covers exactly the records that will be
		// compared.
		Set<String> entitySet = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			String enable = data.getString("enable");
			DynamicObject joinBaseData = data.getDynamicObject("joinbasedata");
			if (joinBaseData != null && this.status.equals(enable)) {
				entitySet.add(joinBaseData.getString("number"));

			}
		}
		return entitySet;
	}

	/**
	 * 检查维度映射子体中业务单据是否重复，并校验指定单据是否同时维护物料明细行字段和收付款计划行字段
	 * 
	 * @param dataEntities
	 */
	private void checkColMapEntry(ExtendedDataEntity[] dataEntities) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObjectCollection colMapEntry = data.getDynamicObjectCollection("colmap");
			if (colMapEntry != null && !colMapEntry.isEmpty()) {
				// 使用 Set 存储已出现过的业务单据ID，用于检查重复
				Set<String> billIdSet = new HashSet<>(colMapEntry.size());
				// An index loop is used so the row position can appear in the missing-field
				// message.
				for (int i = 0; i < colMapEntry.size(); i++) {
					DynamicObject entry = colMapEntry.get(i);
					DynamicObject businessBill = entry.getDynamicObject("businessbill");
					if (businessBill != null) {
						String billId = businessBill.getString("id");
						// `Set.add` returns false when the id is already there. The loop then
						// breaks, so rows after the first duplicate are not checked for the field
						// rule either.
						if (!billIdSet.add(billId)) {
							// 如果添加返回 false，说明该单据已存在，记录重复
							String billName = businessBill.getString("name");
							this.addErrorMessage(dataEntity, ResManager.loadKDString("维度映射中业务单据“{0}”重复，请检查。",
									"BASEDATA-W-230603", "bd-sbd-opplugin", new Object[] { billName }));
							// 发现第一个重复项即退出
							break;
						}
						// 指定单据需同时维护物料明细行字段和收付款计划行字段
						String billNumber = businessBill.getString("number");
						// For bills in this set, a row needs both the material-detail field key
						// and the payment-plan field key. A row missing either one gets a message,
						// and null counts as empty.
						if (REQUIRE_BOTH_FIELDS_BILLS.contains(billNumber)) {
							String matFieldKey = entry.getString("matfieldkey");
							String prFieldKey = entry.getString("prfieldkey");
							boolean matEmpty = matFieldKey == null || matFieldKey.isEmpty();
							boolean prEmpty = prFieldKey == null || prFieldKey.isEmpty();
							if (matEmpty || prEmpty) {
								// The message shows the 1-based row number: the third row, where
								// `i` is 2, is reported as row 3.
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("第%1$s行：需同时维护物料明细行字段和收付款计划行字段，请补充完整后再保存。",
												"BASEDATA-W-057665", "bd-sbd-opplugin", new Object[0]), i + 1));
							}
						}
					}
				}
			} else {
				// A record with no mapping rows, or a null collection, cannot be saved.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("“维度映射”不为空的数据，才能保存。",
						"RecPayDimemberValidator_0", "bd-sbd-opplugin", new Object[0]));
			}
		}
	}

	// 需要同时维护物料字段和收付款计划行字段的业务单据
	private static final Set<String> REQUIRE_BOTH_FIELDS_BILLS = new HashSet<>(Arrays.asList(
			"conm_purcontract",
			"conm_xpurcontract",
			"pm_purorderbill",
			"pm_xspurorderbill",
			"sctm_scpo",
			"sctm_xscpo",
			"conm_salcontract",
			"conm_xsalcontract",
			"sm_salorder",
			"sm_xssalorder",
			"ar_finarbill",
			"ap_finapbill"
	));

	/**
	 * 校验付款/收款计划适用时必须包含所有对应的默认单据
	 * 
	 * @param dataEntities 数据实体数组
	 */
	private void checkDefaultBillsExist(ExtendedDataEntity[] dataEntities) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			boolean isPay = data.getBoolean("ispay");
			boolean isRec = data.getBoolean("isrec");

			// 只有在勾选 ispay 或 isrec 时才进行校验
			if (!isPay && !isRec) {
				continue;
			}

			DynamicObjectCollection colMapEntry = data.getDynamicObjectCollection("colmap");
			// Built once from every mapping row's bill id, including rows after a duplicate. Both
			// the pay and receive checks below then test against it.
			Set<String> existingBillIds = new HashSet<>();
			if (colMapEntry != null) {
				for (DynamicObject entry : colMapEntry) {
					DynamicObject businessBill = entry.getDynamicObject("businessbill");
					if (businessBill != null) {
						existingBillIds.add(businessBill.getString("id"));
					}
				}
			}

			// 校验付款计划
			if (isPay) {
				List<String> missingBillNames = new ArrayList<>();
				// Every required entry that is absent from the collected ids is turned into a
				// display name. All missing names are then joined with "、" into a single message
				// rather than one message each.
				for (String billId : RecPayConst.PAY_DEFAULT_BILLS) {
					if (!existingBillIds.contains(billId)) {
						missingBillNames.add(getBillName(billId));
					}
				}
				if (!missingBillNames.isEmpty()) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("勾选“付款计划适用”时，维度映射中必须包含所有付款计划默认单据，缺少：{0}",
									"RecPayDimemberValidator_1", "bd-sbd-opplugin",
									new Object[] { String.join("、", missingBillNames) }));
				}
			}

			// 校验收款计划
			if (isRec) {
				List<String> missingBillNames = new ArrayList<>();
				// Same procedure as the payment check, using the receipt-plan list of required
				// bills.
				for (String billId : RecPayConst.REC_DEFAULT_BILLS) {
					if (!existingBillIds.contains(billId)) {
						missingBillNames.add(getBillName(billId));
					}
				}
				if (!missingBillNames.isEmpty()) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("勾选“收款计划适用”时，维度映射中必须包含所有收款计划默认单据，缺少：{0}",
									"RecPayDimemberValidator_2", "bd-sbd-opplugin",
									new Object[] { String.join("、", missingBillNames) }));
				}
			}
		}
	}

	/**
	 * 根据单据实体编码获取单据名称
	 * 
	 * @param billNumber 单据实体编码
	 * @return 单据名称
	 */
	private String getBillName(String billNumber) {
		// Looks up the entity type's metadata by its key and returns the display name used in the
		// missing-bill message.
		return MetadataServiceHelper.getDataEntityType(billNumber)
				.getDisplayName()
				.toString();
	}

}
