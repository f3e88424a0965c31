/*
 * Operation plug-in for saving records that attaches two validators and then cleans up each record
 * in the batch before the operation's transaction runs. The cleanup trims the number and each
 * present language variant of the name. For manually entered values with no maximum length, it
 * fills in a length of 255 and a matching varchar type descriptor.
 */
package kd.bd.sbd.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bd.sbd.validator.AuxPropRefValidator;
import kd.bd.sbd.validator.AuxPropUniqueValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/*
 *  功能：辅助属性保存操作插件
 */
public class AuxpropertySavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AuxPropUniqueValidator());
        e.addValidator(new AuxPropRefValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject auxproperty : e.getDataEntities()) {
            // The number is always overwritten with its trimmed form. For example, " A01 " is
            // saved as "A01".
            auxproperty.set("number", auxproperty.getString("number").trim());
            ILocaleString localeString = auxproperty.getLocaleString("name");
            // Each language variant is trimmed only when present, so a missing translation stays
            // null and trim is never called on it.
            if (localeString.getLocaleValue() != null) {
                localeString.setLocaleValue(localeString.getLocaleValue().trim());
            }
            if (localeString.getLocaleValue_zh_CN() != null) {
                localeString.setLocaleValue_zh_CN(localeString.getLocaleValue_zh_CN().trim());
            }
            if (localeString.getLocaleValue_zh_TW() != null) {
                localeString.setLocaleValue_zh_TW(localeString.getLocaleValue_zh_TW().trim());
            }
            if (localeString.getLocaleValue_en() != null) {
                localeString.setLocaleValue_en(localeString.getLocaleValue_en().trim());
            }
            // Writes the trimmed locale string back onto the name field.
            auxproperty.set("name", localeString);
            //当手工录入类型且未设置长度时，默认值改为varchar，长度255
            String manuallyValType = auxproperty.getString("manuallyvaltype");
            Long dataMaxLen = auxproperty.getLong("datamaxlen");
            // Only type "1" with a zero length gets defaults. For example, type "1" with length 0
            // becomes length 255 and manuallydatatype {"type":"varchar","length":255}. Any other
            // length or type is left unchanged.
            if ("1".equals(manuallyValType) && dataMaxLen == 0L) {
                auxproperty.set("datamaxlen", 255L);
                Map<String, Object> dataTypeVal = new HashMap<>(4);
                dataTypeVal.put("type", "varchar");
                // The length is read back from the record, so the descriptor carries the 255 set
                // just above.
                dataTypeVal.put("length", auxproperty.get("datamaxlen"));
                auxproperty.set("manuallydatatype", SerializationUtils.toJsonString(dataTypeVal));
            }

        }
    }
}
