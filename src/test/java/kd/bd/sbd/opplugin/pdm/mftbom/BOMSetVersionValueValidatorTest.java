/*
 * Submits manufacturing BOMs and checks the version references the submit writes: the head's
 * version, each component row's entryversion and each co-product row's copentryversion, numbered
 * "<material number>-V<n>". The seed has versions enabled on materials M1 and M3 but not on M2.
 * Type T1 has isversion false and T2 has it true. Material 101 already has version M1-V2. Each
 * test supplies the pdm_paramset rows, switched per org, that decide which entry kinds get
 * versions.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BOMSetVersionValueValidatorTest {
	/**
	 * PARAMS is a placeholder that makes the seed invalid JSON until submit replaces it with a
	 * JSON array.
	 */
	private static final String STORED = """
			{"records": {
			  "bos_org": [{"id": 1, "number": "ORG1"}],
			  "bd_material": [{"id": 101, "number": "M1", "isenablematerialversion": true}, {"id": 102, "number": "M2", "isenablematerialversion": false},
			    {"id": 103, "number": "M3", "isenablematerialversion": true}],
			  "pdm_bomtype": [{"id": 1, "number": "T1", "isversion": false}, {"id": 2, "number": "T2", "isversion": true}],
			  "pdm_bomversion": [{"id": 900, "number": "M1-V2", "material": 101, "versionno": 2}],
			  "pdm_paramset": PARAMS}}""";

	/**
	 * Each call rebuilds the seed, so version numbering starts again from M1-V2 and no other
	 * versions.
	 */
	private static String submit(String entity, String params, String records) {
		JSONObject input = JSON.parseObject(STORED.replace("PARAMS", params));
		input.put("operation", JSON.parseObject("{\"entity\": \"" + entity + "\", \"key\": \"submit\", \"records\": " + records + "}"));
		return Runner.run(input);
	}

	/**
	 * The dotted path reads through the stored BOM's version reference, for example
	 * version.number.
	 */
	private static String version(long bomId, String path) {
		return BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom").getString(path);
	}

	@Test
	void submitSetsVersionsPastTheHighestOfTheMaterialWithinTheBatch() {
		// Only component rows are switched on for org 1. Co-product rows are not.
		String out = submit("pdm_mftbom", "[{\"id\": 1, \"number\": \"createbomver-entry\", \"org\": 1, \"value\": \"1\"}]", """
				[{"id": 1, "number": "BOM1", "material": 101, "type": 1, "createorg": 1, "entry": [{"entrymaterial": 103}, {"entrymaterial": 102}], "copentry": [{"copentrymaterial": 103}]},
				 {"id": 2, "number": "BOM2", "material": 101, "type": 1, "createorg": 1, "entry": [{"entrymaterial": 103}]},
				 {"id": 3, "number": "BOM3", "material": 102, "type": 2, "createorg": 1}]""");
		assertTrue(out.startsWith("pdm_mftbom submit: succeeded"), out);
		// BOM1 and BOM2 both use material 101. Its highest stored version is 2, so they get V3 and
		// then V4 in batch order. BOM3's material M2 has no versions, but its type T2 is
		// versioned, so it gets V1.
		assertEquals("M1-V3", version(1, "version.number"));
		assertEquals("M1-V4", version(2, "version.number"));
		assertEquals("M2-V1", version(3, "version.number"));
		DynamicObject bom1 = BusinessDataServiceHelper.loadSingle(1L, "pdm_mftbom");
		// Component 103 has versions enabled on the material and gets V1. Component 102 has
		// neither a versioned material nor a versioned type (T1), so it gets none.
		assertEquals("M3-V1", bom1.getDynamicObjectCollection("entry").get(0).getString("entryversion.number"));
		assertNull(bom1.getDynamicObjectCollection("entry").get(1).get("entryversion"));
		// The co-product gets no version because no createbomver-copentry row is switched on.
		assertNull(bom1.getDynamicObjectCollection("copentry").get(0).get("copentryversion"));
		// Component rows for the same material share one version across the batch, unlike heads,
		// which each take a new number.
		assertEquals(bom1.getDynamicObjectCollection("entry").get(0).get("entryversion.id"),
				BusinessDataServiceHelper.loadSingle(2L, "pdm_mftbom").getDynamicObjectCollection("entry").get(0).get("entryversion.id"));
	}

	@Test
	void entryVersionsFollowTheOrgParametersAndTheEntryKind() {
		// Both component and co-product rows are switched on for org 1.
		String out = submit("pdm_mftbom", """
				[{"id": 1, "number": "createbomver-entry", "org": 1, "value": "1"}, {"id": 2, "number": "createbomver-copentry", "org": 1, "value": "1"}]""", """
				[{"id": 1, "number": "BOM1", "material": 102, "type": 2, "createorg": 1, "entry": [{"entrymaterial": 102}],
				  "copentry": [{"copentrymaterial": 102}, {"copentrymaterial": 103}]}]""");
		assertTrue(out.startsWith("pdm_mftbom submit: succeeded"), out);
		DynamicObject bom = BusinessDataServiceHelper.loadSingle(1L, "pdm_mftbom");
		// The head takes M2-V1 first, so the component of the same material in the same submit
		// gets V2.
		assertEquals("M2-V1", bom.getString("version.number"));
		// 组件：BOM类型启用版本即可；联副产品：须物料启用版本
		assertEquals("M2-V2", bom.getDynamicObjectCollection("entry").get(0).getString("entryversion.number"));
		// M2 does not enable versions, so the co-product gets none even though type T2 is
		// versioned.
		assertNull(bom.getDynamicObjectCollection("copentry").get(0).get("copentryversion"));
		assertEquals("M3-V1", bom.getDynamicObjectCollection("copentry").get(1).getString("copentryversion.number"));
		// 无BOM类型：物料启用版本的组件照常生成版本
		out = submit("pdm_mftbom", "[{\"id\": 1, \"number\": \"createbomver-entry\", \"org\": 1, \"value\": \"1\"}]",
				"[{\"id\": 1, \"number\": \"BOM1\", \"material\": 101, \"createorg\": 1, \"entry\": [{\"entrymaterial\": 103}]}]");
		assertTrue(out.startsWith("pdm_mftbom submit: succeeded"), out);
		assertEquals("M3-V1", BusinessDataServiceHelper.loadSingle(1L, "pdm_mftbom").getDynamicObjectCollection("entry").get(0).getString("entryversion.number"));
	}

	@Test
	void groupingOrderBomAndAMissingCreateOrg() {
		// 辅助属性+WBS+BOM类型+替代方案分组
		String out = submit("pdm_mftbom", "[{\"id\": 1, \"number\": \"createbomver-auxwbsreplace\", \"value\": \"1\"}]", """
				[{"id": 1, "number": "BOM1", "material": 101, "type": 1, "auxproperty": 7, "wbs": 8, "newreplaceno": 1, "createorg": 1},
				 {"id": 2, "number": "BOM2", "material": 101, "type": 1, "newreplaceno": 2, "createorg": 1}]""");
		assertTrue(out.startsWith("pdm_mftbom submit: succeeded"), out);
		// Numbering still continues from M1-V2 in batch order, giving V3 and V4.
		assertEquals("M1-V3", version(1, "version.number"));
		assertEquals("M1-V4", version(2, "version.number"));
		// 工单BOM不设置版本
		out = submit("pdm_ecobom", "[]", "[{\"id\": 1, \"number\": \"ECO1\", \"material\": 101, \"createorg\": 1}]");
		assertTrue(out.startsWith("pdm_ecobom submit: succeeded"), out);
		assertNull(BusinessDataServiceHelper.loadSingle(1L, "pdm_ecobom").get("version"));
		// 缺少创建组织的BOM报错，其余BOM照常处理
		out = submit("pdm_mftbom", "[]", """
				[{"id": 1, "number": "BOM1", "material": 102, "type": 1}, {"id": 2, "number": "BOM2", "material": 102, "type": 1, "createorg": 1}]""");
		// One BOM without createorg makes the whole submit report failed. BOM2 gets no message.
		assertTrue(out.startsWith("pdm_mftbom submit: failed\n[BOM1] "), out);
		assertFalse(out.contains("[BOM2]"), out);
	}
}
