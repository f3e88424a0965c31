/*
 * Runs save, enable and disable operations for warehouses, receivable/payable dimension members,
 * dimensions and manufacturing-strategy configs through Runner.run, then checks the text it
 * returns and what it stored. Each call parses the same STORED seed again and adds an "operation"
 * object holding the entity, the operation key, and either ids of seeded records or new records.
 * The text is expected to start with "<entity> <key>: succeeded" or "failed", followed by one
 * message per line that begins with the record number in brackets.
 * BusinessDataServiceHelper.loadSingle is read after a run and is expected to see what that run
 * stored.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class WarehouseRecPayManuStrTest {
	/**
	 * The metadata supplies the display names that messages quote, such as 采购入库单. It also gives
	 * the field tree of im_purinbill: billentry holds material, a subentry with lot and a
	 * subentry2 with qty, and otherentry is a second entry. In the records, warehouse 401 has a
	 * balance row with qty and baseqty 0 but qty2nd 2, while 402 is all zero. Member D1 is enabled
	 * and D2 disabled, both on bd_customer. Config C1 is enabled and C2 disabled.
	 */
	private static final String STORED = """
			{"metadata": {
			  "conm_purcontract": {"name": "采购合同"}, "pm_purorderbill": {"name": "采购订单"}, "ap_finapbill": {"name": "财务应付单"},
			  "conm_salcontract": {"name": "销售合同"}, "sm_salorder": {"name": "销售订单"}, "ar_finarbill": {"name": "财务应收单"},
			  "im_purinbill": {"name": "采购入库单", "fields": {
			    "billentry": {"entry": {"material": {}, "subentry": {"subentry": {"lot": {}}}, "subentry2": {"subentry": {"qty": {}}}}},
			    "otherentry": {"entry": {"qty": {}}}}}},
			 "records": {
			  "bd_warehouse": [{"id": 401, "number": "WH1", "name": "仓库1", "enable": "1"}, {"id": 402, "number": "WH2", "name": "仓库2", "enable": "1"}],
			  "im_inv_realbalance": [{"id": 1, "warehouse": 401, "qty": 0, "baseqty": 0, "qty2nd": 2}, {"id": 2, "warehouse": 402, "qty": 0, "baseqty": 0, "qty2nd": 0}],
			  "bos_entityobject": [{"id": "bd_customer", "number": "bd_customer", "name": "客户"}, {"id": "bd_supplier", "number": "bd_supplier", "name": "供应商"},
			    {"id": "conm_purcontract", "number": "conm_purcontract", "name": "采购合同"}, {"id": "pm_purorderbill", "number": "pm_purorderbill", "name": "采购订单"},
			    {"id": "ap_finapbill", "number": "ap_finapbill", "name": "财务应付单"}, {"id": "im_purinbill", "number": "im_purinbill", "name": "采购入库单"}],
			  "bd_recpaydimember": [{"id": 1, "number": "D1", "name": "客户维度", "joinbasedata": "bd_customer", "enable": "1", "colmap": [{"businessbill": "im_purinbill"}]},
			    {"id": 2, "number": "D2", "name": "客户维度2", "joinbasedata": "bd_customer", "enable": "0"}],
			  "bd_manustrdimension": [{"id": 1, "number": "MAT"}, {"id": 2, "number": "LOT"}],
			  "bd_manustrconfig": [{"id": 10, "number": "C1", "enable": "1", "status": "C"}, {"id": 11, "number": "C2", "enable": "0", "status": "C"}]}}""";

	/**
	 * The operation argument is spliced in as raw JSON members after entity and key, for example
	 * "\"ids\": [401]". Entity and key are inserted unescaped, so they must not contain quotes.
	 */
	private static String run(String entity, String key, String operation) {
		JSONObject input = JSON.parseObject(STORED);
		input.put("operation", JSON.parseObject("{\"entity\": \"" + entity + "\", \"key\": \"" + key + "\", " + operation + "}"));
		return Runner.run(input);
	}

	@Test
	void disableIsRefusedWhileAnyQuantityOfTheWarehouseIsNotZero() {
		// Warehouse 401 is refused even though qty and baseqty are 0, because its qty2nd is 2, so
		// any non-zero quantity column blocks disabling.
		assertTrue(run("bd_warehouse", "disable", "\"ids\": [401]").contains("disable: failed\n仓库“仓库1”当前库存量不为0，不允许禁用。"));
		// All of 402's quantities are 0, so it is disabled, and the next line expects its enable
		// flag to be stored as "0".
		assertTrue(run("bd_warehouse", "disable", "\"ids\": [402]").contains("disable: succeeded"));
		assertEquals("0", BusinessDataServiceHelper.loadSingle(402L, "bd_warehouse").getString("enable"));
	}

	@Test
	void memberSaveWithEveryDefaultBillSucceeds() {
		// No enabled member on bd_supplier is seeded. With ispay true the mapping must hold the
		// three payment-plan default bills, and each row here has both matfieldkey and prfieldkey.
		String out = run("bd_recpaydimember", "save", """
				"records": [{"id": 3, "number": "D3", "joinbasedata": "bd_supplier", "enable": "1", "ispay": true, "colmap": [
				  {"businessbill": "conm_purcontract", "matfieldkey": "a", "prfieldkey": "b"}, {"businessbill": "pm_purorderbill", "matfieldkey": "a", "prfieldkey": "b"},
				  {"businessbill": "ap_finapbill", "matfieldkey": "a", "prfieldkey": "b"}]}]""");
		assertTrue(out.startsWith("bd_recpaydimember save: succeeded"), out);
		// All three mapping rows are expected to be kept on the stored record.
		assertEquals(3, BusinessDataServiceHelper.loadSingle(3L, "bd_recpaydimember").getDynamicObjectCollection("colmap").size());
	}

	@Test
	void memberSaveRulesAndTheEnableCheck() {
		// D1 re-saves seeded record 1 with its own bd_customer link. D4 is new and enabled on
		// bd_customer, so it collides with D1, and it maps im_purinbill twice. D5 has no mapping
		// at all, and its isrec flag requires the three sales defaults. D6's single row lacks
		// prfieldkey, and that row covers only one of the three payment defaults.
		String out = run("bd_recpaydimember", "save", """
				"records": [{"id": 1, "number": "D1", "joinbasedata": "bd_customer", "enable": "1", "colmap": [{"businessbill": "im_purinbill"}]},
				 {"number": "D4", "name": "客户维度4", "joinbasedata": "bd_customer", "enable": "1", "colmap": [{"businessbill": "im_purinbill"}, {"businessbill": "im_purinbill"}]},
				 {"number": "D5", "joinbasedata": "bd_supplier", "enable": "1", "isrec": true},
				 {"number": "D6", "joinbasedata": "bd_supplier", "enable": "1", "ispay": true, "colmap": [{"businessbill": "ap_finapbill", "matfieldkey": "a"}]}]""");
		// Missing defaults are listed in a fixed order: 销售合同、销售订单、财务应收单 and 采购合同、采购订单. D6's
		// collision can only come from D5, an enabled bd_supplier member earlier in the same
		// batch, so records of one batch are checked against each other. Row numbers in messages
		// start at 1.
		for (String message : new String[] {"[D4] 关联基础资料 “客户” 已存在，且处于启用状态。",
				"[D4] 维度映射中业务单据“采购入库单”重复，请检查。", "[D5] “维度映射”不为空的数据，才能保存。",
				"[D5] 勾选“收款计划适用”时，维度映射中必须包含所有收款计划默认单据，缺少：销售合同、销售订单、财务应收单",
				"[D6] 关联基础资料 “供应商” 已存在，且处于启用状态。", "[D6] 第1行：需同时维护物料明细行字段和收付款计划行字段，请补充完整后再保存。",
				"[D6] 勾选“付款计划适用”时，维度映射中必须包含所有付款计划默认单据，缺少：采购合同、采购订单"}) {
			assertTrue(out.contains(message), message + "\n" + out);
		}
		// A record is not counted as a duplicate of itself, so D1 gets no message.
		assertFalse(out.contains("[D1]"), out);
		// 仅启用操作校验启用状态的唯一性，其余映射校验不做
		out = run("bd_recpaydimember", "enable", "\"ids\": [2]");
		// D2 is seeded on bd_customer while D1 is enabled there. The whole message line, including
		// its newline, is matched.
		assertTrue(out.contains("enable: failed\n[D2] 关联基础资料 “客户” 已存在，且处于启用状态。\n"), out);
		// The values passed in records are expected to replace the stored link. Linked to
		// bd_supplier, D2 has no enabled rival and is enabled, even though it has no mapping.
		assertTrue(run("bd_recpaydimember", "enable", "\"records\": [{\"id\": 2, \"joinbasedata\": \"bd_supplier\"}]").contains("enable: succeeded"));
	}

	@Test
	void dimensionSaveNeedsMembersAndNoneTwice() {
		// Member 1 appears twice in DIM1 and is reported once, by its name 客户维度. Member 2 appears
		// once and is not reported. DIM2 has no member entry at all.
		String out = run("bd_recpaydimension", "save", """
				"records": [{"number": "DIM1", "recpaydimentry": [{"rpdimember": 1}, {"rpdimember": 2}, {"rpdimember": 1}]}, {"number": "DIM2"}]""");
		assertTrue(out.contains("[DIM1] 收付款维度中维度成员“客户维度”重复，请检查。"), out);
		assertTrue(out.contains("[DIM2] “维度成员”不为空的数据，才能保存。"), out);
		assertTrue(run("bd_recpaydimension", "save", "\"records\": [{\"number\": \"DIM3\", \"recpaydimentry\": [{\"rpdimember\": 1}]}]").contains("succeeded"));
	}

	@Test
	void manuStrConfigSaveAllowsOneEnabledConfigAndChecksTheTraceEntries() {
		// Both fields lie in billentry: lot sits one level down, inside its subentry. This is the
		// valid shape that the init save below accepts.
		String entry = """
				"entryentity": [{"billentity": "im_purinbill", "subentryentity": [{"dimension": 1, "field": "billentry.material"}, {"dimension": 2, "field": "billentry.subentry.lot"}]}]""";
		// C3 is refused only because seeded C1 is already enabled.
		assertTrue(run("bd_manustrconfig", "save", "\"records\": [{\"id\": 12, \"number\": \"C3\", " + entry + "}]")
				.contains("save: failed\n[C3] 已存在可用的制造策略维度配置,请先禁用。"));
		JSONObject input = JSON.parseObject(STORED);
		// The operate option variable init lets the same C3 save succeed despite the enabled C1.
		input.put("option", JSON.parseObject("{\"init\": \"init\"}"));
		input.put("operation", JSON.parseObject("{\"entity\": \"bd_manustrconfig\", \"key\": \"save\", \"records\": [{\"id\": 12, \"number\": \"C3\", " + entry + "}]}"));
		assertTrue(Runner.run(input).contains("save: succeeded"));
		// C1 is the enabled config itself. Row 1 repeats dimension 1 and spans billentry and
		// otherentry. Row 2 spans subentry and subentry2 of the same billentry. Row 3 names a bill
		// with no metadata.
		String out = run("bd_manustrconfig", "save", """
				"records": [{"id": 10, "number": "C1", "entryentity": [
				  {"billentity": "im_purinbill", "subentryentity": [{"dimension": 1, "field": "billentry.material"}, {"dimension": 1, "field": "otherentry.qty"}]},
				  {"billentity": "im_purinbill", "subentryentity": [{"dimension": 1, "field": "billentry.subentry.lot"}, {"dimension": 2, "field": "billentry.subentry2.qty"}]},
				  {"billentity": "xx_unknown", "subentryentity": [{"dimension": 2, "field": "qty"}]}]}]""");
		// Row problems are reported by 1-based row number. The unknown bill is reported by entity
		// name, carrying the lookup error text.
		for (String message : new String[] {"[C1] 第1行追溯范围存在重复的追溯维度。", "[C1] 第1行追溯范围内追溯维度不允许设置多个单据体。",
				"[C1] 第2行追溯范围内追溯维度不允许设置多个子单据体。", "[C1] xx_unknown获取单据数据类型报错：No metadata for entity xx_unknown."}) {
			assertTrue(out.contains(message), message + "\n" + out);
		}
		// Re-saving the enabled config does not count it as a rival to itself.
		assertFalse(out.contains("已存在可用"), out);
	}

	@Test
	void manuStrConfigEnableTakesOnlyTheFirstSelectedWhenNoneIsEnabled() {
		// Enabling C2 fails while C1 is enabled.
		assertTrue(run("bd_manustrconfig", "enable", "\"ids\": [11]").contains("enable: failed\n[C2] 已存在可用的制造策略维度配置,请先禁用。"));
		JSONObject input = JSON.parseObject(STORED);
		// The seed is changed so that no config is enabled before both are selected.
		input.getJSONObject("records").getJSONArray("bd_manustrconfig").getJSONObject(0).put("enable", "0");
		input.put("operation", JSON.parseObject("{\"entity\": \"bd_manustrconfig\", \"key\": \"enable\", \"ids\": [10, 11]}"));
		String out = Runner.run(input);
		// Only the first selected id, 10, is enabled. C2 gets the message, C1 gets none, and the
		// operation as a whole reports failed.
		assertTrue(out.contains("enable: failed\n[C2] 已设置第一条选中数据为可用。\n"), out);
		assertFalse(out.contains("[C1]"), out);
		assertEquals("1", BusinessDataServiceHelper.loadSingle(10L, "bd_manustrconfig").getString("enable"));
		assertEquals("0", BusinessDataServiceHelper.loadSingle(11L, "bd_manustrconfig").getString("enable"));
	}
}
