/*
 * Drives saves, submits and imports of material inventory info through Runner over a shared store.
 * It checks derived fields, validator messages, the rules for changing the lot flag, and the lot
 * change log. Each test parses BASE afresh, so changes made by one call do not reach the next. run
 * attaches an operation with its records, and stored fetches the first cached record whose field
 * equals a value, or null.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.sbd.validator.MaterialInvInfoSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MaterialInvInfoTest {
	/**
	 * Material 102 already has info 201 in organisation 1 and real inventory of 5 in organisation
	 * 2. Unit BOX has a fixed conversion to base unit PCS, while KG has none. User 7 is the
	 * operator.
	 */
	private static final String BASE = """
			{"metadata": {"bd_material": {"name": "物料", "fields": {"baseunit": {"ref": "bd_measureunits"}, "createorg": {"ref": "bos_org"}}}},
			 "records": {
			  "bos_org": [{"id": 1, "number": "ORG1"}, {"id": 2, "number": "ORG2"}, {"id": 3, "number": "ORG3"}],
			  "bd_measureunits": [{"id": 11, "number": "PCS"}, {"id": 12, "number": "BOX"}, {"id": 13, "number": "KG"}],
			  "bd_measureunitconv": [{"id": 50, "unit": 12, "baseunit": 11, "converttype": "1"}],
			  "bd_material": [
			    {"id": 101, "number": "M1", "baseunit": 11, "enableinv": true, "enable": "1", "status": "C", "createorg": 1},
			    {"id": 102, "number": "M2", "baseunit": 11, "enableinv": true, "enable": "1", "status": "C", "createorg": 1},
			    {"id": 103, "number": "M3", "baseunit": 11, "enableinv": false, "enable": "0", "status": "C", "createorg": 1},
			    {"id": 104, "number": "M4", "baseunit": 11, "enableinv": true, "enable": "1", "status": "A", "createorg": 2}],
			  "bd_materialinventoryinfo": [{"id": 201, "masterid": 102, "createorg": 1, "baseunit": 11, "inventoryunit": 11, "enablelot": false, "ctrlstrategy": "7"}],
			  "im_inv_realbalance": [{"id": 1, "material": 102, "org": 2, "baseqty": 5}]},
			 "user": 7}""";

	/**
	 * NEW_INFO turns on shelf-life management for M1 with direction "3", end-date rule "3", a day
	 * number of 0 and ispurchaseinspect set.
	 */
	private static final String NEW_INFO = """
			{"masterid": 101, "createorg": 1, "inventoryunit": 12, "enableshelflifemgr": true, "shelflife": 12, "shelflifeunit": "1",
			 "leadtimeunit": "1", "caldirection": "3", "calculationforenddate": "3", "daynumber": 0, "ispurchaseinspect": true}""";

	private static String run(JSONObject input, String key, String records) {
		input.put("operation", JSON.parseObject("{\"entity\": \"bd_materialinventoryinfo\", \"key\": \"" + key + "\", \"records\": " + records + "}"));
		return Runner.run(input);
	}

	private static DynamicObject stored(String entity, String field, Object value) {
		List<DynamicObject> found = List.copyOf(BusinessDataServiceHelper.loadFromCache(entity, field,
				new QFilter(field, "=", value).toArray()).values());
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	void saveFillsDerivedFieldsAndLogsAChangedLotFlag() {
		String out = run(JSON.parseObject(BASE), "save", "[" + NEW_INFO + ", {\"id\": 201, \"enablelot\": true}]");
		assertTrue(out.startsWith("bd_materialinventoryinfo save: succeeded"), out);
		DynamicObject info = stored("bd_materialinventoryinfo", "masterid", 101L);
		// Base unit 11 is copied from material M1. Direction "3" with end-date rule "3" leads to
		// start-date rule "2", and the day number 0 is stored as 1.
		assertEquals(11L, info.getLong("baseunit.id"));
		assertEquals("4", info.getString("sngentimepoint"));
		assertEquals("2", info.getString("startdatecaltype"));
		assertEquals(1, info.getInt("daynumber"));
		// Switching enablelot on for stored info 201 writes a lot log row keyed by that id. The
		// row has update type and operation "A" and the run's user 7.
		DynamicObject log = stored("bd_materialinvlotlog", "materielinvinfoid", 201L);
		assertEquals("A", log.getString("updatetype"));
		assertEquals("A", log.getString("operation"));
		assertEquals(7L, log.getLong("updateuser"));
	}

	@Test
	void submitRequiresTheMaterialToBeInspectableForInspectionFlags() {
		String out = run(JSON.parseObject(BASE), "submit", "[" + NEW_INFO + "]");
		// M1 carries no inspectable flag, so submitting info with ispurchaseinspect set fails for
		// the new row.
		assertTrue(out.contains("submit: failed\n[new] 请先开启物料可质检标识。"), out);
	}

	@Test
	void startDateRuleFollowsDirectionAndEndDateRule() {
		String out = run(JSON.parseObject(BASE), "save", """
				[{"id": 301, "masterid": 101, "createorg": 1, "enableshelflifemgr": true, "shelflife": 1, "shelflifeunit": "1", "leadtimeunit": "1", "caldirection": "3", "calculationforenddate": "1"},
				 {"id": 302, "masterid": 101, "createorg": 2, "enableshelflifemgr": true, "shelflife": 1, "shelflifeunit": "1", "leadtimeunit": "1", "caldirection": "2"},
				 {"id": 303, "masterid": 101, "createorg": 3, "enableshelflifemgr": true, "shelflife": 1, "shelflifeunit": "1", "leadtimeunit": "1", "caldirection": "1", "calculationforenddate": "2", "startdatecaltype": "2"}]""");
		assertTrue(out.contains("save: succeeded"), out);
		// Direction "3" with end-date rule "1", and direction "2", both yield start-date rule "1".
		// Direction "1" clears a given start-date rule and leaves the day number at 0.
		assertEquals("1", BusinessDataServiceHelper.loadSingle(301L, "bd_materialinventoryinfo").getString("startdatecaltype"));
		assertEquals("1", BusinessDataServiceHelper.loadSingle(302L, "bd_materialinventoryinfo").getString("startdatecaltype"));
		assertNull(BusinessDataServiceHelper.loadSingle(303L, "bd_materialinventoryinfo").getString("startdatecaltype"));
		assertEquals(0, BusinessDataServiceHelper.loadSingle(303L, "bd_materialinventoryinfo").getInt("daynumber"));
	}

	@Test
	void saveValidatorsRefuseEachBrokenRule() {
		// Each row breaks different rules. Row 1 uses KG; row 2 enables shelf life with nothing
		// else; row 3 sets a unit and a direction with shelf life off; row 4 gives end-date rule
		// "9". Row 5 has no direction yet an end-date rule, a maximum alert without a maximum, and
		// a minimum of 10 above a safety stock of 5. Row 6 uses a material without inventory, and
		// row 7 repeats the stored material and organisation of info 201.
		String out = run(JSON.parseObject(BASE), "save", """
				[{"id": 1, "masterid": 101, "createorg": 1, "inventoryunit": 13},
				 {"id": 2, "masterid": 101, "createorg": 2, "enableshelflifemgr": true},
				 {"id": 3, "masterid": 101, "createorg": 3, "shelflifeunit": "1", "caldirection": "1"},
				 {"id": 4, "masterid": 104, "createorg": 2, "enableshelflifemgr": true, "shelflife": 1, "shelflifeunit": "1", "leadtimeunit": "1", "caldirection": "1", "calculationforenddate": "9"},
				 {"id": 5, "masterid": 104, "createorg": 3, "calculationforenddate": "1", "ismaxinvalert": true, "mininvqty": 10, "saftyinvqty": 5},
				 {"id": 6, "masterid": 103, "createorg": 1},
				 {"id": 7, "masterid": 102, "createorg": 1}]""");
		for (String message : new String[] {
				"[1] 库存单位在物料单位信息中不存在且在通用换算关系中与基本单位不存在固定换算关系。",
				"[2] 启用保质期管理时，保质期必录。", "[2] 启用保质期管理时，保质期单位必录。",
				"[2] 启用保质期管理时，提前期单位必录。", "[2] 启用保质期管理时，计算方向必录。",
				"[3] 关闭保质期管理时，保质期单位必须为空。", "[3] 关闭保质期管理时，计算方向必须为空。",
				"[4] 到期日计算方式不存在或错误。",
				"[5] 计算方向不等于按生产日计算到期日或相互计算，到期日计算方式不允许录入值。",
				"[5] 启用最大库存预警，最大库存数量必须大于0。",
				"[5] [最小库存]，[安全库存]必须符合大小关系：最小库存≤安全库存。",
				"[6] 保存失败，物料编码M3未开启可库存属性。",
				"[7] 物料“M2”在该创建组织下已存在业务信息。"}) {
			assertTrue(out.contains(message), message + "\n" + out);
		}
		// 计算方向已报错时不再校验到期日计算方式
		assertFalse(out.contains("[3] 计算方向不等于"), out);
	}

	@Test
	void lotFlagChangeIsRefusedWhereTheControlStrategyReachesRealInventory() {
		String assign = "{\"id\": 1, \"entitynumber\": \"bd_materialinventoryinfo\", \"dataid\": 201, \"createorg\": 1, \"useorg\": 2}";
		// Each case holds a control strategy, extra records to add, and whether the lot-flag
		// change must be refused, given stock of 5 for material 102 in organisation 2. In these
		// cases, strategy "6" is refused only when an organisation structure row places
		// organisation 2 under 1 in view 16. Strategy "2" is refused only when info 201 is
		// assigned to use organisation 2. "5" is refused every time, and "7" and "3" never are.
		Object[][] cases = {
				{"5", null, true}, {"7", null, false},
				{"6", "{\"bos_org_structure\": [{\"id\": 1, \"view\": 16, \"org\": 2, \"parent\": 1}]}", true},
				{"6", null, false},
				{"2", "{\"bd_basedataassign\": [" + assign + "]}", true}, {"2", null, false}, {"3", null, false}};
		for (Object[] c : cases) {
			JSONObject input = JSON.parseObject(BASE);
			if (c[1] != null) {
				// putAll adds the case's tables beside the BASE records for this run only.
				input.getJSONObject("records").putAll(JSON.parseObject((String) c[1]));
			}
			String out = run(input, "save", "[{\"id\": 201, \"enablelot\": true, \"ctrlstrategy\": \"" + c[0] + "\"}]");
			assertEquals(c[2], out.contains("开启或关闭启用批号管理需要先处理历史库存"), c[0] + " " + c[1] + "\n" + out);
		}
	}

	@Test
	void importSavesValidRowsAndLogsTheOthers() {
		JSONObject input = JSON.parseObject(BASE);
		// Row 1 is expected to be stored, with day number "0" turned into 1. Rows 2 to 4 fail for
		// an unknown material, a disabled material without organisation, and an unaudited
		// material.
		input.put("import", JSON.parseObject("""
				{"entity": "bd_materialinventoryinfo", "rows": [
				  {"masterid": {"number": "M1"}, "createorg": {"number": "ORG1"}, "inventoryunit": {"number": "PCS"}, "enableshelflifemgr": true,
				   "shelflife": 3, "shelflifeunit": "1", "leadtimeunit": "1", "caldirection": "1", "calculationforenddate": "3", "daynumber": "0"},
				  {"masterid": {"number": "MX"}, "createorg": {"number": "ORG1"}},
				  {"masterid": {"number": "M3"}},
				  {"masterid": {"number": "M4"}, "createorg": {"number": "ORG1"}}]}"""));
		String out = Runner.run(input);
		assertTrue(out.contains("row 2 failed: 导入的物料数据不存在，导入失败。"), out);
		assertTrue(out.contains("row 3 failed: 物料的使用状态必须是可用才能导入。 导入的数据未传入创建组织导入失败。"), out);
		assertTrue(out.contains("row 4 failed: 物料的数据状态必须是已审核才能导入。"), out);
		assertFalse(out.contains("row 1"), out);
		assertEquals(1, stored("bd_materialinventoryinfo", "masterid", 101L).getInt("daynumber"));
		// M4's info is not stored because its row failed.
		assertNull(stored("bd_materialinventoryinfo", "masterid", 104L));
	}

	@Test
	void flagChangeOfAReferencedStoredRecordIsRefusedUnlessOnlyIgnoredEntitiesReferenceIt() {
		JSONObject input = JSON.parseObject(BASE);
		// im_purinbill and im_lotintrack both reference bd_materialinventoryinfo; only
		// im_purinbill has a display name and an alias.
		input.put("metadata", JSON.parseObject("""
				{"im_purinbill": {"name": "采购入库单", "fields": {"invinfo": {"name": "库存信息", "alias": "finvinfoid", "ref": "bd_materialinventoryinfo"}}},
				 "im_lotintrack": {"name": "批号追踪", "fields": {"invinfo": {"ref": "bd_materialinventoryinfo"}}}}"""));
		input.getJSONObject("records").put("im_lotintrack", JSON.parseArray("[{\"id\": 1, \"invinfo\": 201}]"));
		String[] expected = {null, "存在引用不能修改保质期管理、启用批号管理字段：“采购入库单”的字段“库存信息”引用了此数据。"};
		// The first pass has only an im_lotintrack reference and expects no error. The put at the
		// end adds an im_purinbill reference, so the second pass expects the refusal that names
		// it.
		for (String message : expected) {
			Runner.run(input);
			DynamicObject info = BusinessDataServiceHelper.loadSingle(201L, "bd_materialinventoryinfo");
			info.set("enablelot", true);
			MaterialInvInfoSaveValidator validator = new MaterialInvInfoSaveValidator();
			// The validator is called directly on the reloaded record with enablelot turned on,
			// bypassing the save operation.
			validator.shelfLifeMgrFieldChecking(new ExtendedDataEntity[] {new ExtendedDataEntity(info)});
			assertEquals(message, validator.getErrors().isEmpty() ? null : validator.getErrors().get(0).getMessage());
			input.getJSONObject("records").put("im_purinbill", JSON.parseArray("[{\"id\": 1, \"invinfo\": 201}]"));
		}
	}
}
