/*
 * Batch import plug-in for rows keyed by material, working in batches of 10,000 rows. save returns
 * null for an empty batch; otherwise it screens the rows in a trace span and passes the rest to
 * the inherited save. Screening loads every referenced material in one cached query by number,
 * removes rows whose material is missing, disabled or fails the create-org check, and logs each
 * failure. For rows mapped to bd_materialinventoryinfo, a missing or zero daynumber becomes 1 when
 * the end-date calculation type is the start-date-plus-shelf-life-minus-one value. The failed rows
 * are written to the application log at the end.
 */
package kd.bd.sbd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MaterialInvInfoDataImportOp extends BatchImportPlugin {

    /**
     * Used only for the closing summary of failed rows.
     */
    private static final Log log = LogFactory.getLog(MaterialInvInfoDataImportOp.class);

    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * Sets the import batch size to 10,000 rows.
     */
    protected int getBatchImportSize() {
        return 10000;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        try (TraceSpan traceSpan = Tracer.create("MaterialInvInfoDataImportOp", "beforeImportBill")) {
            if (rowdatas.isEmpty()) {
                return null;
            }
            // Removes rejected rows and may rewrite daynumber in place, so the inherited save sees
            // the screened and adjusted rows.
            beforeImportBill(rowdatas, logger);
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 描述:校验导入行对应的物料，移除校验不通过的行，并为库存信息设置天数默认值
     *
     * @param rowDatas 导入的行数据
     * @param logger 导入日志
     */
    private void beforeImportBill(List<ImportBillData> rowDatas, ImportLogger logger) {
        // 获取导入数据中所有的materialnumber编号
        List<String> materialNumberList = new ArrayList<>(rowDatas.size());
        JSONObject jsonData = null;
        for (ImportBillData rowData : rowDatas) {
            // A null row or a row without masterid adds an empty number, so each row contributes
            // one entry.
            jsonData = rowData == null ? new JSONObject() : rowData.getData();
            JSONObject material = jsonData.getJSONObject("masterid");
            String materialNumber = material == null ? "" : material.getString("number");
            materialNumberList.add(materialNumber);
        }
        QFilter[] filter = new QFilter[]{new QFilter("number", QFilter.in, materialNumberList)};
        // Loads fewer fields than the inspection configuration import, so no inspection or
        // configuration-property check is made here.
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "status,enable,createorg,ctrlstrategy", filter);
        Map<Object, DynamicObject> materialNumberMap = new HashMap<>(materialMap.size());
        // Rekeys the materials by number for the per-row lookup. If two materials share a number,
        // the later one wins.
        for (DynamicObject material : materialMap.values()) {
            // 获取物料编号
            String materialNumber = material.getString("number");
            // key:物料编号 value：物料
            materialNumberMap.put(materialNumber, material);
        }
        // 用于储存导入日志的错误行与物料编号
        Map<Integer, String> errMsgLog = new HashMap<>(rowDatas.size());
        // 对行数据进行遍历与字段转换
        Iterator<ImportBillData> rowDataIterator = rowDatas.iterator();
        // An explicit iterator allows rows to be removed safely while walking the list.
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
            JSONObject createorgObj = jsonData.getJSONObject("createorg");
            int errMsgRowIndex = billData.getStartIndex();
            // An unknown number, including the empty string from a missing masterid, fails and
            // removes the row without running the other checks.
            if (material == null) {
                errMsgLog.put(errMsgRowIndex, materialNumber);
                logger.log(errMsgRowIndex, ResManager.loadKDString("导入的物料数据不存在，导入失败。", "MaterialInvInfoDataImportOp_0", "bd-sbd-opplugin"))
                        .fail();
                rowDataIterator.remove();
            } else {
                // 同一行可能有多项校验失败，只移除一次
                boolean failed = false;
                // Checks below do not stop at the first failure, so a row can log several messages
                // and is removed once through the failed flag.
                DynamicObject createorg = material.getDynamicObject("createorg");
                // 物料可用才能引入
                if (material.getInt("enable") == 0) {
                    errMsgLog.put(errMsgRowIndex, materialNumber);
                    logger.log(errMsgRowIndex, ResManager.loadKDString("物料的使用状态必须是可用才能导入。", "MaterialInvInfoDataImportOp_2", "bd-sbd-opplugin"))
                            .fail();
                    failed = true;
                }
                if (createorgObj == null) {
                    // 3.创建组织为空
                    errMsgLog.put(errMsgRowIndex, materialNumber);
                    logger.log(errMsgRowIndex, ResManager.loadKDString("导入的数据未传入创建组织导入失败。", "MaterialInvInfoDataImportOp_1", "bd-sbd-opplugin"))
                            .fail();
                    failed = true;
                } else {
                    // The status check only applies when the imported org differs from the
                    // material's create org and the control strategy is not 5 or 7. For example,
                    // org A against B with strategy 1 and status B fails.
                    String createorgNumber = createorgObj.getString("number");
                    String materialCreateOrgNum = createorg.getString("number");
                    // 4.是不是已经审核的单据
                    if (!createorgNumber.equals(materialCreateOrgNum)
                            && !"5".equals(material.getString("ctrlstrategy"))
                            && !"7".equals(material.getString("ctrlstrategy"))
                            && !"C".equals(material.getString("status"))) {
                        errMsgLog.put(errMsgRowIndex, materialNumber);
                        logger.log(errMsgRowIndex, ResManager.loadKDString("物料的数据状态必须是已审核才能导入。", "MaterialInvInfoDataImportOp_3", "bd-sbd-opplugin"))
                                .fail();
                        failed = true;
                    }
                }
                if (failed) {
                    rowDataIterator.remove();
                }
            }

            // The entity mapping decides whether the day default applies. Only rows mapped to
            // bd_materialinventoryinfo are adjusted.
            DynamicObjectType entityType = billData.getEntityMapping().getEntityType();
            //针对库存信息头进行处理，天数为空或0，但是计算类型为 \"起始日期加上保质期减去1天\" 时置为1
            if ("bd_materialinventoryinfo".equals(entityType.getName())) {
                Object daynumber = jsonData.get("daynumber");
                String calculationforenddate = jsonData.getString("calculationforenddate");
                // daynumber counts as empty when it is null, the string "0" or the Integer 0. For
                // example, 0 with the matching calculation type becomes 1, while "00" or a Long 0
                // is left as it is.
                if (EndDateCalTypeEnum.STARTDATEADDSHELFLIFEMINUSONE.getValue().equals(calculationforenddate) && (daynumber == null || "0".equals(daynumber) || Integer.valueOf(0).equals(daynumber))){
                    jsonData.put("daynumber", 1);
                    // Stores the changed JSON back on the row so the save reads the new day count.
                    billData.setData(jsonData);
                }
            }
        }
        // errMsgLog maps each failed row's start index to its material number. A row with several
        // failures appears once, because later puts overwrite the same key.
        log.info("Failed to import row info: " + errMsgLog);
    }

}
