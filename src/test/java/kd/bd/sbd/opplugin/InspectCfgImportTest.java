/*
 * Imports inspection configuration rows through Runner over six stored materials and two
 * organisations, then checks the import log and which rows were stored. importRows drops the row
 * array into STORED in place of the ROWS marker, so each call starts from the same stored data.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InspectCfgImportTest {
	/**
	 * Each material differs from M1 in one respect. M2 is disabled, M3 is not inspectable and M4
	 * has configproperties "3". M5 and M6 are unaudited in organisation 2, with control strategies
	 * "1" and "5".
	 */
	private static final String STORED = """
			{"metadata": {"bd_material": {"fields": {"createorg": {"ref": "bos_org"}}}},
			 "records": {
			  "bos_org": [{"id": 1, "number": "ORG1"}, {"id": 2, "number": "ORG2"}],
			  "bd_material": [
			    {"id": 101, "number": "M1", "enable": "1", "status": "C", "createorg": 1, "enableinspect": true},
			    {"id": 102, "number": "M2", "enable": "0", "status": "C", "createorg": 1, "enableinspect": true},
			    {"id": 103, "number": "M3", "enable": "1", "status": "C", "createorg": 1, "enableinspect": false},
			    {"id": 104, "number": "M4", "enable": "1", "status": "C", "createorg": 1, "enableinspect": true, "configproperties": "3"},
			    {"id": 105, "number": "M5", "enable": "1", "status": "A", "createorg": 2, "enableinspect": true, "ctrlstrategy": "1"},
			    {"id": 106, "number": "M6", "enable": "1", "status": "A", "createorg": 2, "enableinspect": true, "ctrlstrategy": "5"}]},
			 "import": {"entity": "bd_inspectcfg", "rows": ROWS}}""";

	private static String importRows(String rows) {
		return Runner.run(JSON.parseObject(STORED.replace("ROWS", rows)));
	}

	@Test
	void importOffersMaterialAndOrgAsOverrideKeysAndSavesValidRows() {
		String out = importRows("""
				[{"masterid": {"number": "M1"}, "createorg": {"number": "ORG1"}, "inspecttype": "1"}, {"masterid": {"number": "M3"}, "createorg": {"number": "ORG1"}}]""");
		// The log's first line lists createorg and masterid as the keys an import may override by.
		assertTrue(out.startsWith("import bd_inspectcfg, override keys: createorg,masterid\n"), out);
		assertTrue(out.contains("row 2 failed: 物料不可质检或者物料配置属性为特征件。"), out);
		// Only the M1 row is stored; the M3 row, whose material is not inspectable, is refused.
		assertEquals(1, QueryServiceHelper.query("bd_inspectcfg", "id", new QFilter("masterid", "=", 101L).toArray()).size());
		assertFalse(QueryServiceHelper.exists("bd_inspectcfg", new QFilter("masterid", "=", 103L).toArray()));
	}

	@Test
	void eachRowRuleLogsItsMessageAndKeepsTheRowOut() {
		String out = importRows("""
				[{"masterid": {"number": "MX"}, "createorg": {"number": "ORG1"}},
				 {"masterid": {"number": "M2"}},
				 {"masterid": {"number": "M4"}, "createorg": {"number": "ORG1"}},
				 {"masterid": {"number": "M5"}, "createorg": {"number": "ORG1"}},
				 {"masterid": {"number": "M6"}, "createorg": {"number": "ORG1"}}]""");
		assertTrue(out.contains("row 1 failed: 导入的物料数据不存在，导入失败。"), out);
		// A disabled material imported without an organisation collects both messages on one row,
		// joined by a space.
		assertTrue(out.contains("row 2 failed: 物料的使用状态必须是可用才能导入。 导入的数据未传入创建组织引入失败。"), out);
		assertTrue(out.contains("row 3 failed: 物料不可质检或者物料配置属性为特征件。"), out);
		assertTrue(out.contains("row 4 failed: 物料的数据状态必须是已审核才能导入。"), out);
		// Unlike M5, M6 passes although it is unaudited, and it is the single record stored. An
		// empty import logs nothing as stored.
		assertFalse(out.contains("row 5"), out);
		assertEquals(1, QueryServiceHelper.query("bd_inspectcfg", "id", null).size());
		assertFalse(importRows("[]").contains("stored"));
	}
}
