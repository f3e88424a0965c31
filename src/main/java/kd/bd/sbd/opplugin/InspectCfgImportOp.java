/*
 * Batch import plug-in that screens inspection-configuration rows against the material master
 * before the standard save. save does nothing for an empty batch; otherwise it runs the screening
 * inside a trace span and then hands the remaining rows to the inherited save. Screening loads
 * every referenced material in one cached query by number. It then removes rows whose material is
 * missing, disabled, fails the create-org check, or is not inspectable or has configuration
 * property 3, logging a failure for each failed check. The override-field choices offered to users
 * are narrowed to masterid and createorg.
 */
package kd.bd.sbd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 功能：质检方案配置导入插件
 *
 */
public class InspectCfgImportOp extends BatchImportPlugin {

    /**
     * Keeps only the masterid and createorg entries from the inherited choices, in their original
     * order. If neither is present, the returned list is empty.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {

        List<ComboItem> list = super.getOverrideFieldsConfig();
        List<ComboItem> newList = new ArrayList<>(list.size());
        for (ComboItem c : list) {
            // 只有物料、创建组织存在唯一性冲突的时候才提示用户是否覆盖已有数据
            if ("masterid".equals(c.getValue()) || "createorg".equals(c.getValue())) {
                newList.add(c);
            }
        }
        return newList;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        try (TraceSpan traceSpan = Tracer.create("InspectCfgImportOp", "beforeImportBill")) {
            // An empty batch returns null without calling the inherited save.
            if (rowdatas.isEmpty()) {
                return null;
            }
            // Removes rejected rows from rowdatas in place, so the inherited save below only sees
            // rows that passed.
            beforeImportBill(rowdatas,logger);
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 描述:校验导入行对应的物料，记录错误并移除校验不通过的行
     *
     * @param rowDatas 导入的行数据
     * @param logger 导入日志
     */
    private void beforeImportBill(List<ImportBillData> rowDatas,ImportLogger logger) {
        // 获取导入数据中所有的materialnumber编号
        List<String> materialNumberList = new ArrayList<>(rowDatas.size());
        JSONObject jsonData = null;
        for (ImportBillData rowData : rowDatas) {
            // A null row or a row without masterid contributes an empty number, so each row adds
            // exactly one entry to the lookup list.
            jsonData = rowData == null ? new JSONObject() : rowData.getData();
            JSONObject material = jsonData.getJSONObject("masterid");
            String materialNumber = material == null ? "" : material.getString("number");
            materialNumberList.add(materialNumber);
        }
        // 根据物料编号批量加载物料
        QFilter[] filter = new QFilter[]{new QFilter("number", QFilter.in, materialNumberList)};
        // One cached load for all numbers avoids a query per row. Only the listed fields are
        // checked later.
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "status,enable,createorg,ctrlstrategy,enableinspect,configproperties", filter);
        Map<Object, DynamicObject> materialNumberMap = new HashMap<>(materialMap.size());
        // Rekeys the loaded materials by number so each row can find its material by the number it
        // carries. If two materials share a number, the later one wins.
        for (DynamicObject material : materialMap.values()) {
            // 获取物料编号
            String materialNumber = material.getString("number");
            // key:物料编号 value：物料
            materialNumberMap.put(materialNumber, material);
        }
        // 存储错误信息
        Map<Integer, String> errMsgLog = new HashMap<>(rowDatas.size());
        // 对行数据进行遍历与校验
        Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
        // An explicit iterator lets failing rows be removed during the walk without a
        // ConcurrentModificationException.
        while (rowDataIterator.hasNext()) {
            // 这里是内置的导入数据，不会存在null数据。不过为了兼容，这里依然进行了处理 row为null，则整条都是Null
            ImportBillData billData = rowDataIterator.next();
            if (billData == null) {
                continue;
            }
            jsonData = billData.getData();
            // 物料
            JSONObject importMaterial = jsonData.getJSONObject("masterid");
            String materialNumber = importMaterial == null ? "" : importMaterial.getString("number");
            DynamicObject material = materialNumberMap.get(materialNumber);
            // The row's start index is the key for both the logger entries and errMsgLog.
            int errMsgRowIndex = billData.getStartIndex();
            // An unknown number, including the empty string from a missing masterid, fails the row
            // at once and skips all remaining checks.
            if (material == null) {
                // 1.物料不存在
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的物料数据不存在，导入失败。", "InspectCfgImportOp_0", "bd-sbd-opplugin"))
                        .fail();
                rowDataIterator.remove();
            } else {
                // 同一行可能有多项校验失败，只移除一次
                boolean failed = false;
                // 2.不是可用数据物料
                JSONObject createorgObj = jsonData.getJSONObject("createorg");
                DynamicObject createorg = material.getDynamicObject("createorg");
                Boolean enableinspect = material.getBoolean("enableinspect");
                String configproperties = material.getString("configproperties");
                // Every later check still runs after one fails, so a row can log several failures,
                // while the failed flag removes it only once at the end.
                if (material.getInt("enable") == 0) {
                    errMsgLog.put(errMsgRowIndex, materialNumber);
                    logger.log(errMsgRowIndex, ResManager.loadKDString("物料的使用状态必须是可用才能导入。", "InspectCfgImportOp_2", "bd-sbd-opplugin"))
                            .fail();
                    failed = true;
                }
                if (createorgObj == null) {
                    // 3.创建组织为空
                    errMsgLog.put(errMsgRowIndex, materialNumber);
                    logger.log(errMsgRowIndex, ResManager.loadKDString("导入的数据未传入创建组织引入失败。", "InspectCfgImportOp_1", "bd-sbd-opplugin"))
                            .fail();
                    failed = true;
                } else {
                    String createorgNumber = createorgObj.getString("number");
                    String materialCreateOrgNum = createorg.getString("number");
                    // The status check applies only when the row's create org differs from the
                    // material's and the control strategy is neither 5 nor 7. For example, org A
                    // against B with strategy 1 and status B fails, while matching org numbers
                    // pass whatever the status.
                    if (!createorgNumber.equals(materialCreateOrgNum)
                            && !"5".equals(material.getString("ctrlstrategy"))
                            && !"7".equals(material.getString("ctrlstrategy"))
                            && !"C".equals(material.getString("status"))) {
                        // 4.是不是已经审核的单据
                        errMsgLog.put(errMsgRowIndex, materialNumber);
                        logger.log(errMsgRowIndex, ResManager.loadKDString("物料的数据状态必须是已审核才能导入。", "InspectCfgImportOp_3", "bd-sbd-opplugin"))
                                .fail();
                        failed = true;
                    }
                }

                // Boolean.FALSE.equals lets a null enableinspect pass, so only an explicit false,
                // or configproperties equal to "3", fails the row.
                if (Boolean.FALSE.equals(enableinspect)||"3".equals(configproperties)) {
                    String cancelMessage = ResManager.loadKDString("物料不可质检或者物料配置属性为特征件。", "InspectCfgImportPlugin_0", "bd-sbd-formplugin");
                    logger.log(errMsgRowIndex, cancelMessage).fail();
                    errMsgLog.put(errMsgRowIndex, materialNumber);
                    failed = true;
                }
                if (failed) {
                    rowDataIterator.remove();
                }
            }
        }
    }


}
