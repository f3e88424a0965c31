/*
 * Runs operations on auxiliary properties through Runner against a fixed store, and checks the
 * run's output text and the saved records. run splices STORED, the entity, the operation key and
 * the operation body into one JSON input. refMessage builds the refusal text expected when a
 * referenced property changes.
 */
package kd.bd.sbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AuxPropertyTest {
	/**
	 * Properties 1, 2 and 3 are referenced by sales orders 900 to 902; property 4 is not, so only
	 * it may change freely.
	 */
	private static final String STORED = """
			"metadata": {"sm_salorder": {"name": "销售订单", "fields": {"auxprop": {"name": "辅助属性", "alias": "fauxpropid", "ref": "bd_auxproperty"}}}},
			"records": {
			  "bd_auxproperty": [
			    {"id": 1, "number": "A01", "name": "颜色", "valuetype": "1", "valuesource": "bd_material"},
			    {"id": 2, "number": "A02", "name": "尺码", "valuetype": "2", "assistanttype": "10"},
			    {"id": 3, "number": "A03", "name": "长度", "valuetype": "3", "manuallyvaltype": "2", "manuallydatatype": "{\\"type\\":\\"decimal\\",\\"precision\\":10,\\"scale\\":2}"},
			    {"id": 4, "number": "A04", "name": "备注", "valuetype": "3", "manuallyvaltype": "1", "datamaxlen": 20, "manuallydatatype": "{\\"type\\":\\"varchar\\",\\"length\\":20}"}],
			  "sm_salorder": [{"id": 900, "auxprop": 1}, {"id": 901, "auxprop": 2}, {"id": 902, "auxprop": 3}]
			},
			""";

	private static String run(String key, String operation) {
		// STORED ends with a comma so that the operation member can follow it inside the braces
		// added here.
		return Runner.run(JSON.parseObject("{" + STORED + "\"operation\": {\"entity\": \"bd_auxproperty\", \"key\": \"" + key + "\", " + operation + "}}"));
	}

	private static String refMessage(String name, String field) {
		return "辅助属性定义“" + name + "”存在引用不能修改“" + field + "”：“销售订单”的字段“辅助属性”引用了此数据。";
	}

	@Test
	void saveTrimsNumberAndNameAndDefaultsManualLength() {
		// The padded number and both name translations are expected back trimmed. A manual text
		// length of 0 is expected to become 255, both in datamaxlen and in the JSON data type.
		String out = run("save", """
				"records": [{"number": " A05 ", "name": {"zh_CN": " 重量 ", "en": " Weight "}, "valuetype": "3", "manuallyvaltype": "1", "datamaxlen": 0}]""");
		assertTrue(out.startsWith("bd_auxproperty save: succeeded"), out);
		DynamicObject saved = BusinessDataServiceHelper.loadFromCache("bd_auxproperty", "number",
				new QFilter("number", "=", "A05").toArray()).values().iterator().next();
		assertEquals("重量", saved.getLocaleString("name").getLocaleValue_zh_CN());
		assertEquals("Weight", saved.getLocaleString("name").getLocaleValue_en());
		assertEquals(255L, saved.getLong("datamaxlen"));
		assertEquals(JSON.parseObject("{\"type\":\"varchar\",\"length\":255}"), JSON.parseObject(saved.getString("manuallydatatype")));
	}

	@Test
	void unauditSetsStatusA() {
		String out = run("unaudit", "\"ids\": [2]");
		assertTrue(out.startsWith("bd_auxproperty unaudit: succeeded"), out);
		assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "bd_auxproperty").getString("status"));
	}

	@Test
	void numberOrNameUsedByAnotherStoredPropertyOrBatchRowIsRefused() {
		// Property 2 resaving its own number and name passes. "A01 " trims to the number held by
		// property 1. " 新 " and "新" both trim to "新", so B1 takes the name and B2 is refused.
		String out = run("save", """
				"records": [{"id": 2, "number": "A02", "name": "尺码", "valuetype": "2", "assistanttype": "10"},
				  {"number": "A01 ", "name": "新1", "valuetype": "2"},
				  {"number": "B1", "name": " 新 ", "valuetype": "2"}, {"number": "B2", "name": "新", "valuetype": "2"}]""");
		assertTrue(out.startsWith("bd_auxproperty save: failed"), out);
		assertTrue(out.contains("编码“A01”已存在。"), out);
		assertTrue(out.contains("[B2] 名称“新”已存在。"), out);
		assertFalse(out.contains("[A02]"), out);
		// The output carries B1's record, but neither B2's nor that of the row named 新1.
		assertTrue(out.contains("\"number\":\"B1\""), out);
		assertFalse(out.contains("\"number\":\"B2\"") || out.contains("新1"), out);
	}

	@Test
	void referencedPropertyRefusesChangesOfTheFieldsOfItsStoredValueType() {
		// 值类型为辅助资料时，最大长度不在受限字段中
		assertTrue(run("save", "\"records\": [{\"id\": 2, \"datamaxlen\": 30}]").contains("save: succeeded"));
		// Changing assistanttype of referenced property 2 from "10" to "11" is refused, and the
		// message names the 辅助资料类别 field.
		assertTrue(run("save", "\"records\": [{\"id\": 2, \"assistanttype\": \"11\"}]").contains(refMessage("尺码", "辅助资料类别")));
		// 值类型变更后不再比较其余字段
		String out = run("save", "\"records\": [{\"id\": 1, \"valuetype\": \"2\", \"valuesource\": \"bd_customer\"}]");
		assertTrue(out.contains(refMessage("颜色", "值类型")), out);
		assertFalse(out.contains("值来源"), out);
		// 小数：只改小数位数
		out = run("save", "\"records\": [{\"id\": 3, \"manuallydatatype\": \"{\\\"type\\\":\\\"decimal\\\",\\\"precision\\\":10,\\\"scale\\\":4}\"}]");
		assertTrue(out.contains(refMessage("长度", "小数位数")), out);
		assertFalse(out.contains("精度"), out);
		// 未被引用的辅助属性可以修改
		assertTrue(run("save", "\"records\": [{\"id\": 4, \"datamaxlen\": 30}]").contains("save: succeeded"));
	}
}
