/*
 * Exercises serial-number master files and serial-number dimensions through Runner. It covers
 * defaults and validators on save, renaming by expire and unexpire, and the duplicate scan a
 * dimension save runs over raw tables. run and saveDimension both parse STORED afresh, and
 * saveDimension also supplies t_bd_snmainfile and t_bd_sndimensionentry rows built by snTables.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SerialNumberTest {
	/**
	 * The SNUMBER dimension's range is material, so number SN1 stored for material 101 blocks only
	 * that material. Warehouse WH1 is set up for organisation ORG1 and holds location L1, while
	 * WH2 holds none.
	 */
	private static final String STORED = """
			{"metadata": {"im_warehousesetup": {"fields": {"org": {"ref": "bos_org"}, "warehouse": {"ref": "bd_warehouse"}}}},
			 "records": {
			  "bos_org": [{"id": 1, "number": "ORG1"}],
			  "bd_material": [{"id": 101, "number": "M1"}, {"id": 102, "number": "M2"}],
			  "bd_location": [{"id": 501, "number": "L1"}, {"id": 502, "number": "L2"}],
			  "bd_warehouse": [{"id": 401, "number": "WH1", "isopenlocation": true, "entryentity": [{"location": 501}]}, {"id": 402, "number": "WH2"}],
			  "im_warehousesetup": [{"id": 1, "org": 1, "warehouse": 401, "startstatus": "B", "enable": true}],
			  "bd_sndimension": [{"id": 1, "number": "SNUMBER", "sncheckrange": ",material,"}, {"id": 2, "number": "COLOR", "sncheckrange": ""}],
			  "bd_snmainfile": [{"id": 301, "number": "SN1", "material": 101, "invorg": 1}, {"id": 302, "number": "SN2_cancel", "material": 101},
			    {"id": 303, "number": "SN3_cancel", "material": 101}, {"id": 304, "number": "SN3", "material": 101}]}}""";

	private static String run(String entity, String key, String operation) {
		JSONObject input = JSON.parseObject(STORED);
		input.put("operation", JSON.parseObject("{\"entity\": \"" + entity + "\", \"key\": \"" + key + "\", " + operation + "}"));
		return Runner.run(input);
	}

	@Test
	void saveDefaultsCurrentOrgAndFluctuationOfNewSerialNumbers() {
		String out = run("bd_snmainfile", "save", "\"records\": [{\"id\": 309, \"number\": \"SN9\", \"material\": 101, \"invorg\": 1, \"snstatus\": \"B\"}]");
		assertTrue(out.startsWith("bd_snmainfile save: succeeded"), out);
		DynamicObject sn = BusinessDataServiceHelper.loadSingle(309L, "bd_snmainfile");
		// With only invorg given, curinvorg is filled from it, the fluctuation and counter flags
		// are set to "1", and isimport is set.
		assertEquals(1L, sn.getLong("curinvorg.id"));
		assertEquals("1", sn.getString("sbillinvfluctuation"));
		assertEquals("1", sn.getString("increaseinvcounter"));
		assertTrue(sn.getBoolean("isimport"));
	}

	@Test
	void saveValidatorsCheckNumberWithinTheRangeAndWarehouseAndLocation() {
		// SN1 with material 101 repeats stored record 301. SN5 puts L2 in WH1, which does not hold
		// it, and SN6 uses WH2, which is not set up for ORG1. SN7 gives a warehouse without an
		// organisation, and SN8 a location without a warehouse.
		String out = run("bd_snmainfile", "save", """
				"records": [{"number": "SN1", "material": 101}, {"number": ""},
				 {"number": "SN5", "curinvorg": 1, "curwarehous": 401, "curlocation": 502},
				 {"number": "SN6", "curinvorg": 1, "curwarehous": 402},
				 {"number": "SN7", "curwarehous": 401}, {"number": "SN8", "curlocation": 501}]""");
		for (String message : new String[] {"[SN1] 序列号“SN1”已存在。", "[] 序列号编码不能为空。",
				"[SN5] 仓位“L2”不隶属于仓库“WH1”。", "[SN6] 仓库“WH2”不隶属于当前组织“ORG1”。",
				"[SN7] 仓库“WH1”必须关联当前组织，请补充当前组织。", "[SN8] 仓位“L1”必须关联仓库，请补充仓库。"}) {
			assertTrue(out.contains(message), message + "\n" + out);
		}
		// 校验范围为物料：其他物料可用相同编码
		assertTrue(run("bd_snmainfile", "save", """
				"records": [{"number": "SN1", "material": 102, "snstatus": "A", "curinvorg": 1, "curwarehous": 401, "curlocation": 501}]""").contains("save: succeeded"));
	}

	@Test
	void expireAndUnexpireRenameThroughTheSaveOperation() {
		run("bd_snmainfile", "expire", "\"ids\": [301]");
		// Expire appends "_cancel" to the number, and unexpire strips it from 302's "SN2_cancel".
		assertEquals("SN1_cancel", BusinessDataServiceHelper.loadSingle(301L, "bd_snmainfile").getString("number"));
		run("bd_snmainfile", "unexpire", "\"ids\": [302]");
		assertEquals("SN2", BusinessDataServiceHelper.loadSingle(302L, "bd_snmainfile").getString("number"));
		// 改名后的编码已被占用时，保存的消息使操作失败
		String out = run("bd_snmainfile", "unexpire", "\"ids\": [303]");
		// Record 303 would become "SN3", which record 304 already holds, so the operation fails
		// and the number keeps its suffix.
		assertTrue(out.startsWith("bd_snmainfile unexpire: failed\n序列号“SN3”已存在。"), out);
		assertEquals("SN3_cancel", BusinessDataServiceHelper.loadSingle(303L, "bd_snmainfile").getString("number"));
	}

	private static JSONObject snTables(int rows) {
		List<Map<String, Object>> mainFiles = new ArrayList<>();
		for (int i = 0; i < rows; i++) {
			// Rows 0 and 1 both carry number SN1, for materials 101 and 102. Later rows get SN2,
			// SN3 and so on, alternating between the two materials.
			mainFiles.add(Map.of("fid", i, "fnumber", i < 2 ? "SN1" : "SN" + i, "fmaterialid", 101 + i % 2));
		}
		// Rows 0 and 1 also both hold value RED for dimension 2, COLOR.
		List<Map<String, Object>> entries = List.of(Map.of("fid", 0, "fsndimitem", 2, "fsndimnumber", "RED"),
				Map.of("fid", 1, "fsndimitem", 2, "fsndimnumber", "RED"));
		return new JSONObject(Map.of("t_bd_snmainfile", mainFiles, "t_bd_sndimensionentry", entries));
	}

	private static String saveDimension(int rows, String records) {
		JSONObject input = JSON.parseObject(STORED);
		input.put("tables", snTables(rows));
		input.put("operation", JSON.parseObject("{\"entity\": \"bd_sndimension\", \"key\": \"save\", \"records\": " + records + "}"));
		return Runner.run(input);
	}

	private static long openConnections() {
		// Counts the sessions reported by information_schema on the sys route; the
		// try-with-resources closes the DataSet.
		try (DataSet sessions = DB.queryDataSet("", DBRoute.of("sys"), "select count(*) n from information_schema.sessions")) {
			return sessions.next().getLong("n");
		}
	}

	@Test
	void dimensionSaveReportsDuplicatesWithinTheRangeOnASmallTable() {
		long connections = openConnections();
		// With an empty SNUMBER range, the two SN1 rows clash whatever their material. COLOR's
		// material range keeps the two RED rows apart because their materials differ.
		String out = saveDimension(3, "[{\"id\": 1, \"sncheckrange\": \"\"}, {\"id\": 2, \"sncheckrange\": \",material,\"}]");
		// 校验结束后不占用数据库连接
		assertEquals(connections, openConnections());
		assertTrue(out.contains("[SNUMBER] 序列号“SN1”已重复，不可修改。"), out);
		assertFalse(out.contains("[COLOR]"), out);
		// Swapping the ranges flips the outcome: the SN1 rows now differ by material, while the
		// RED rows clash under COLOR's empty range.
		out = saveDimension(3, "[{\"id\": 1, \"sncheckrange\": \",material,\"}, {\"id\": 2, \"sncheckrange\": \"\"}]");
		assertTrue(out.contains("[COLOR] 序列号“RED”已重复，不可修改。"), out);
		assertFalse(out.contains("[SNUMBER]"), out);
	}

	@Test
	void dimensionSaveOnALargeTableRefusesANarrowedOrChangedRange() {
		// With 10001 rows the save judges the range change itself. Dropping material is refused as
		// narrowing, and replacing it with lotnumber is refused as a change. Widening to material
		// and invorg, alongside a new dimension, succeeds.
		assertTrue(saveDimension(10001, "[{\"id\": 1, \"sncheckrange\": \"\"}]")
				.contains("[SNUMBER] 已存在主档数据，唯一性校验范围不能改小，请删除数据后再修改。"));
		assertTrue(saveDimension(10001, "[{\"id\": 1, \"sncheckrange\": \",lotnumber,\"}]")
				.contains("[SNUMBER] 已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。"));
		assertTrue(saveDimension(10001, "[{\"id\": 1, \"sncheckrange\": \",material,invorg,\"}, {\"number\": \"NEW\", \"sncheckrange\": \"\"}]")
				.contains("save: succeeded"));
	}
}
