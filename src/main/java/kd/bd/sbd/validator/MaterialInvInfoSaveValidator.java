/*
 * Checks material inventory-info records when they are saved or submitted, and adds an error
 * message to each record that breaks a rule. `validate` first calls `cacheMaterialInfo`, which
 * runs one query for the base unit and `enableinv` flag of every referenced material. It then
 * runs, for each record, the inventory-unit check, the inspection flag check on submit, the
 * shelf-life checks, the stock-quantity checks and the `enableinv` check. Every check runs even
 * when an earlier one has failed, so one record can collect several errors.
 * `shelfLifeMgrFieldChecking` is a separate public entry point: it compares stored and current
 * flags and then checks whether changed records are referenced elsewhere.
 */
package kd.bd.sbd.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bd.sbd.business.helper.MaterialBizInfoCheckHelper;
import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bd.sbd.enums.UnitEnum;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料可库存信息保存时校验类
 */
public class MaterialInvInfoSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(MaterialInvInfoSaveValidator.class);
    /**
     * Property keys read from each inventory-info record and from its material object.
     */
    public static final String PROP_INVENTORYUNIT = "inventoryunit";
    public static final String PROP_BASEUNIT = "baseunit";
    public static final String PROP_MASTERID = "masterid";

    public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
    public static final String SHELFLIFE = "shelflife";
    /**
     * Has a scale of two, but `BigDecimal.compareTo` ignores scale, so comparisons against this
     * behave exactly like comparisons against zero.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.00");
    public MaterialInvInfoSaveValidator(){
        // Binds the validator to the inventory-info entity, so `dataEntities` holds records of
        // that type.
        this.setEntityKey("bd_materialinventoryinfo");
    }

    private MaterialBizInfoCheckHelper materialBizInfoCheckHelper = new MaterialBizInfoCheckHelper();

    /**
     * Reads the material cache built by `cacheMaterialInfo`, then applies every per-record rule in
     * turn, collecting errors through `addErrorMessage` instead of stopping at the first failure.
     */
    public void validate() {
        try (TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveValidator", "validate")) {
            Set<Long> materialIds = new HashSet<>(dataEntities.length);
            Map<Long,Long> materialUnitMap = new HashMap<>(16);
            Set<Long> materialEnableInvIds = new HashSet<>(16);
            // Must run before the loop, because the loop reads base units from the map when
            // `masterid` is a raw id, and reads the `enableinv` set for every record.
            cacheMaterialInfo(materialUnitMap,materialEnableInvIds);

            for(ExtendedDataEntity dataEntity : dataEntities){
                // The unit can arrive either as a loaded object or as a bare Long id. Any other
                // value leaves the id at 0, which skips the unit check below.
                Object inventoryunit = dataEntity.getDataEntity().get(PROP_INVENTORYUNIT);
                Long inventoryunitId = 0L;
                if(inventoryunit instanceof DynamicObject){
                    inventoryunitId = Long.valueOf(((DynamicObject)inventoryunit).getPkValue().toString());
                }else if (inventoryunit instanceof Long){
                    inventoryunitId = (Long)inventoryunit;
                }
                Object material = dataEntity.getDataEntity().get(PROP_MASTERID);
                Long materialId = 0L;
                Long baseunitId = 0L;
                String materialNumber ="";
                // A loaded material supplies its own number and base unit. When only an id is
                // present, the number stays empty, so the `enableinv` error below shows a blank
                // material code.
                if(material instanceof DynamicObject){
                    DynamicObject materialD = (DynamicObject)material;
                    materialId = Long.valueOf(materialD.getPkValue().toString());
                    materialNumber = materialD.getString("number");
                    Object baseunit = materialD.get(PROP_BASEUNIT);
                    if(baseunit instanceof DynamicObject){
                        baseunitId = Long.valueOf(((DynamicObject)baseunit).getPkValue().toString());
                    }else if (baseunit instanceof Long){
                        baseunitId = (Long)baseunit;
                    }
                    String operateKey = this.getOperateKey();
                    // This check runs only for the submit operation. It fails when the material's
                    // `enableinspect` is false while purchase inspection or inventory inspection
                    // is ticked on the record.
                    if ("submit".equals(operateKey)) {// 提交时校验可质检标识
                        Boolean enableInspect = materialD.getBoolean("enableinspect");
                        Boolean inspectTicked = dataEntity.getDataEntity().getBoolean("ispurchaseinspect") || dataEntity.getDataEntity().getBoolean("isinvinspect");
                        if (enableInspect == false && inspectTicked) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请先开启物料可质检标识。", "MaterialInvInfoSaveValidator_27", "bd-sbd-opplugin", new Object[0]));
                        }
                    }
                }else if(material instanceof Long){
                    materialId =(Long)material;
                    // 可库存明细保存前物料基本单位沿用已缓存的
                	baseunitId = materialUnitMap.get(materialId);
                }
                materialIds.add(materialId);
                // Runs only when both ids are non-zero. The inventory unit must appear in the list
                // returned for this material and base unit, and a null list counts as a failure.
                if(inventoryunitId!=0L&&materialId!=0L){
                    List<Long> assistMuListResult = BaseDataServiceHelper.getAssistMUListResult(materialId, baseunitId, "1", Boolean.TRUE);
                    if(assistMuListResult==null || !assistMuListResult.contains(inventoryunitId)){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("库存单位在物料单位信息中不存在且在通用换算关系中与基本单位不存在固定换算关系。", "MaterialInvInfoSaveValidator_0", "bd-sbd-opplugin", new Object[0]));
                    }
                }
                logger.info("【------------------begin " + ENABLESHELFLIFEMGR + "--------------------】");
                boolean mgrBoolean = dataEntity.getDataEntity().getBoolean(ENABLESHELFLIFEMGR);
                logger.info("[enableshelflifemgr]: {mgrBoolean: " + mgrBoolean + "}");
                // With shelf-life management on, the shelf life must be strictly positive. For
                // example, 0 gives `ZERO.compareTo(0)` = 0, which is ≥ 0, so an error is added.
                if (mgrBoolean) {
                    BigDecimal shelfLife = dataEntity.getDataEntity().getBigDecimal(SHELFLIFE);
                    if (BigDecimal.ZERO.compareTo(shelfLife) >= 0) {
                        logger.info("[shelfLife]: {shelfLife: " + shelfLife + "}");
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，保质期必录。", "MaterialShelfLifeValidator_0", "bd-sbd-opplugin", new Object[0]));
                    }
                }
                // 校验保质期相关字段是否必填
                checkLifeFieldMustInput(dataEntity);
                // Both quantity checks always run, so one record can get a "must be greater than
                // 0" error and an ordering error at the same time.
                invQtyIsNotNullSaveValidate(dataEntity);
                invQtyRelationSaveValidate(dataEntity);
                // Only materials whose enableinv flag is true are in materialEnableInvIds. An id of 0,
                // or a material the query did not return, also fails here.
                if(!materialEnableInvIds.contains(materialId)){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "保存失败，物料编码%s未开启可库存属性。", "MaterialInvInfoSaveValidator_15", "bd-sbd-opplugin", new Object[0]), materialNumber));
                }
            }
        }
    }

    /**
     * 缓存物料信息
     * @param materialUnitMap 物料id和基本单位id对应的map
     * @param materialEnableInvIds 启用可库存的物料id的集合
     */
    private void cacheMaterialInfo(Map<Long,Long> materialUnitMap,Set<Long> materialEnableInvIds) {
        // Duplicate materials across records collapse in this set, so each material is queried
        // once. A loaded material contributes its `id` field.
        Set<Long> materialIdSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object material = dataEntity.getDataEntity().get(PROP_MASTERID);
            if(material instanceof Long){
                materialIdSet.add((Long) material);
            } else if(material instanceof DynamicObject){
                materialIdSet.add(((DynamicObject)material).getLong("id"));
            }
        }
        // One query covers the whole batch and returns the id, the base unit id and the
        // `enableinv` flag.
        DynamicObjectCollection baseUnitList = QueryServiceHelper.query("bd_material",
                "id,baseunit.id baseUnitId, enableinv",new QFilter[]{new QFilter("id", "in",materialIdSet)});
        for(DynamicObject material : baseUnitList){
            // Every returned material gets a base unit entry, but only materials whose `enableinv`
            // is true enter the second set.
            materialUnitMap.put(material.getLong("id"),material.getLong("baseUnitId"));
            if(material.getBoolean("enableinv")){
                materialEnableInvIds.add(material.getLong("id"));
            }
        }
    }

    /**
     * Works in three stages, each of which can end the method early: collect records already
     * stored, keep those whose shelf-life or lot flag differs from the stored value, then run a
     * reference check on those and add one error per referenced record.
     */
    public void shelfLifeMgrFieldChecking(ExtendedDataEntity[] dataEntities) {
        List<Object> fromDBIds = new LinkedList<>();
        int len = dataEntities.length;
        // 收集已存在于数据库中的数据id，没有则跳过检测
        for (int i = 0; i < len; i++) {
            // New records have no stored row to compare against, so only records loaded from the
            // database are kept.
            boolean isFromDB = dataEntities[i].getDataEntity().getDataEntityState().getFromDatabase();
            if (isFromDB) {              
                fromDBIds.add(dataEntities[i].getDataEntity().getPkValue());
            } 
        }
        if (fromDBIds.isEmpty()) {
            return;
        }
        // 2.和旧值比较
        List<Object> needCheckingIdList = new LinkedList<>();
        // Loads the stored values of the two flags under comparison, keyed by primary key.
        Map<Object,DynamicObject> dataFromDBMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "id,enableshelflifemgr,enablelot",
                new QFilter[] {new QFilter("id", "in", fromDBIds)});
        if (dataFromDBMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject curData = dataEntity.getDataEntity();
            Object curDataId = curData.getPkValue();
            DynamicObject dataFromDB = dataFromDBMap.get(curDataId);
            if (dataFromDB != null) {
                // 如果数据已经存在，比较字段值
                // 新旧值是否发生了变化
                boolean oldEnableShelfLifeMgr = dataFromDB.getBoolean("enableshelflifemgr");
                boolean curEnableShelfLifeMgr = curData.getBoolean("enableshelflifemgr");
                boolean oldEnablelot = dataFromDB.getBoolean("enablelot");
                boolean curEnablelot = curData.getBoolean("enablelot");
                // Only a change to either flag triggers the reference check. A referenced record
                // whose flags are unchanged passes.
                if (oldEnableShelfLifeMgr != curEnableShelfLifeMgr || oldEnablelot != curEnablelot) {
                    needCheckingIdList.add(curDataId);
                }

            }
        }
        if (needCheckingIdList.isEmpty()) {
            return;
        }
        
        // 3.引用检测
        // 忽略出现的实体
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // References from these three entities are not counted, so a record used only there can
        // still change its flags.
        checker.getIgnoreRefEntityIds().add("im_lotintrack"); // 批号追踪
        checker.getIgnoreRefEntityIds().add("im_warehousesetup"); // 仓库设置
        checker.getIgnoreRefEntityIds().add("im_invstart"); // 库存期初
        Map<Object, BaseDataCheckRefrenceResult> refrenceResultMap = checker.checkRef(
                (BasedataEntityType)dataEntities[0].getDataEntity().getDataEntityType(), needCheckingIdList.toArray());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object id = dataEntity.getDataEntity().getPkValue();
            BaseDataCheckRefrenceResult refrenceResult = refrenceResultMap.get(id);
            // The message uses the single reference key on the result, so it names one referencing
            // entity and field even when there are more.
            if (refrenceResult != null && refrenceResult.isRefence()) {
                // 构建提示信息的细节信息
                // 业务对象显示名
                MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey()
                        .getRefEntityKey());
                // Display name of the entity that holds the reference, used as the first
                // placeholder in the message.
                String billName = refMainType.getDisplayName().toString();
                // 显示字段
                String fieldName = refrenceResult.getRefenceKey().getRefCol();
                for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                    // An ordinary field matches on its alias. A multi-basedata field matches when
                    // the reference column is `fbasedataid` and the reference table equals the
                    // property's alias.
                    if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(),
                            refrenceResult.getRefenceKey().getRefCol())) {
                        fieldName = property.getDisplayName().toString();
                        break;
                    } else if (property instanceof MulBasedataProp && StringUtils
                            .equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid")
                            && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(),
                                    property.getAlias())) {
                        fieldName = property.getDisplayName().toString();
                        break;
                    }
                }
                String msg = String.format(ResManager.loadKDString(
                        "存在引用不能修改保质期管理、启用批号管理字段：“%1$s”的字段“%2$s”引用了此数据。",
                        "MaterialInvInfoSaveValidator_16", "bd-sbd-opplugin", new Object[0]), billName, fieldName);
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * <p>
     * 检测“保质期单位” “提前期单位” “计算方向” “到期日计算方式”字段需要必录或者必填
     * @param dataEntity 物料信息
     */
    private void checkLifeFieldMustInput(ExtendedDataEntity dataEntity) {
        // 相关字段
        DynamicObject bill = dataEntity.getDataEntity();
        String leadTimeUnit = bill.getString("leadtimeunit");
        String shelfLifeUnit = bill.getString("shelflifeunit");
        boolean enableShelfLifeMgr = bill.getBoolean("enableshelflifemgr");
        String calDirection = bill.getString("caldirection");
        String calculationForEndDate = bill.getString("calculationforenddate");
        // Set to false whenever the calculation direction fails its rule, which skips the end-date
        // rule further down.
        boolean isValidCalDirection = true;
        
        // With management on, both units and the direction must be valid enum values. With it off,
        // all three must be blank.
        if (enableShelfLifeMgr) {
            // 必录：保质期单位，提前期单位，计算方向
            // 保质期单位
            if (UnitEnum.isInvalidVal(shelfLifeUnit)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("启用保质期管理时，保质期单位必录。", "MaterialInvInfoSaveValidator_23", "bd-sbd-opplugin", new Object[0]));
            }
            // 提前期单位
            if (UnitEnum.isInvalidVal(leadTimeUnit)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("启用保质期管理时，提前期单位必录。", "MaterialInvInfoSaveValidator_25", "bd-sbd-opplugin", new Object[0]));
            }
            // 计算方向 
            if (CalDirectionEnum.isInvalidVal(calDirection)) {
                isValidCalDirection = false;
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("启用保质期管理时，计算方向必录。", "MaterialInvInfoSaveValidator_22", "bd-sbd-opplugin", new Object[0]));
            }
        } else {// 关闭保质期管理时，相关字段必须为空
            // 保质期单位
            if (StringUtils.isNotBlank(shelfLifeUnit)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("关闭保质期管理时，保质期单位必须为空。", "MaterialInvInfoSaveValidator_24", "bd-sbd-opplugin", new Object[0]));
            }
            // 提前期单位
            if (StringUtils.isNotBlank(leadTimeUnit)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("关闭保质期管理时，提前期单位必须为空。", "MaterialInvInfoSaveValidator_26", "bd-sbd-opplugin", new Object[0]));
            }
            // 计算方向 
            if (StringUtils.isNotBlank(calDirection)) {
                isValidCalDirection = false;
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("关闭保质期管理时，计算方向必须为空。", "MaterialInvInfoSaveValidator_17", "bd-sbd-opplugin", new Object[0]));
            }
        }
        // When the direction is already wrong, the end-date rule is not applied, so no second,
        // dependent error is added.
        if (!isValidCalDirection) {
            return;
        }

        // 到期日计算方式：计算方向为按生产日计算到期日或相互计算时必须有效，否则不允许录入值。
        if (CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)
                || CalDirectionEnum.CALBOTH.getValue().equals(calDirection)) {
            if (EndDateCalTypeEnum.isInvalidVal(calculationForEndDate)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("到期日计算方式不存在或错误。", "MaterialInvInfoSaveValidator_18", "bd-sbd-opplugin", new Object[0]));
            }
        } else {
            if (StringUtils.isNotBlank(calculationForEndDate)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("计算方向不等于按生产日计算到期日或相互计算，到期日计算方式不允许录入值。", "MaterialInvInfoSaveValidator_19", "bd-sbd-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 可库存信息库存信息非空保存校验
     */
    private void  invQtyIsNotNullSaveValidate(ExtendedDataEntity extendedDataEntity){
        // Each enabled alert needs its own quantity to be greater than 0, and each failing alert
        // adds a separate error.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        BigDecimal minInvQty = dataEntity.getBigDecimal("mininvqty");
        BigDecimal reOrderPointQty = dataEntity.getBigDecimal("reorderpointqty");
        BigDecimal saftyInvQty = dataEntity.getBigDecimal("saftyinvqty");
        BigDecimal maxInvQty = dataEntity.getBigDecimal("maxinvqty");
        if(dataEntity.getBoolean("ismininvalert") && minInvQty.compareTo(ZERO) <= 0){
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("启用最小库存预警，最小库存数量必须大于0。", "MaterialInvInfoSaveValidator_1", "bd-sbd-opplugin", new Object[0]));
        }
        if(dataEntity.getBoolean("ismaxinvalert") && maxInvQty.compareTo(ZERO) <= 0){
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("启用最大库存预警，最大库存数量必须大于0。", "MaterialInvInfoSaveValidator_2", "bd-sbd-opplugin", new Object[0]));
        }
        if(dataEntity.getBoolean("isreorderpointalert") && reOrderPointQty.compareTo(ZERO) <= 0){
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("启用再订货点预警，再订货点数量必须大于0。", "MaterialInvInfoSaveValidator_3", "bd-sbd-opplugin", new Object[0]));
        }
        if(dataEntity.getBoolean("issaftyinvalert") && saftyInvQty.compareTo(ZERO) <= 0){
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("启用安全库存预警，安全库存数量必须大于0。", "MaterialInvInfoSaveValidator_4", "bd-sbd-opplugin", new Object[0]));
        }
    }


    /**
     * Among the four quantities, only those greater than 0 are compared. They must be
     * non-decreasing in the order minimum, safety, reorder point, maximum. Zero or missing values
     * are left out of the ordering.
     */
    private void invQtyRelationSaveValidate(ExtendedDataEntity extendedDataEntity){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean isValid = true;
        BigDecimal minInvQty = dataEntity.getBigDecimal("mininvqty");
        BigDecimal reOrderPointQty = dataEntity.getBigDecimal("reorderpointqty");
        BigDecimal saftyInvQty = dataEntity.getBigDecimal("saftyinvqty");
        BigDecimal maxInvQty = dataEntity.getBigDecimal("maxinvqty");
        // Values are pushed in the fixed order min, safety, reorder, max, with matching labels in
        // `fieldList`, so the label order equals the stack order from bottom to top.
        Stack<BigDecimal> validateStack = new Stack<>();
        List<String> fieldList = new ArrayList<>();
        if(minInvQty!=null&&minInvQty.compareTo(ZERO)>0){
            validateStack.push(minInvQty);
            fieldList.add(ResManager.loadKDString("最小库存", "MaterialInvInfoSaveValidator_5", "bd-sbd-opplugin", new Object[0]));
        }
        if(saftyInvQty!=null&&saftyInvQty.compareTo(ZERO)>0){
            validateStack.push(saftyInvQty);
            fieldList.add(ResManager.loadKDString("安全库存", "MaterialInvInfoSaveValidator_6", "bd-sbd-opplugin", new Object[0]));
        }
        if(reOrderPointQty!=null&&reOrderPointQty.compareTo(ZERO)>0){
            validateStack.push(reOrderPointQty);
            fieldList.add(ResManager.loadKDString("再订货点", "MaterialInvInfoSaveValidator_7", "bd-sbd-opplugin", new Object[0]));
        }
        if(maxInvQty!=null&&maxInvQty.compareTo(ZERO)>0){
            validateStack.push(maxInvQty);
            fieldList.add(ResManager.loadKDString("最大库存", "MaterialInvInfoSaveValidator_8", "bd-sbd-opplugin", new Object[0]));
        }
        // With zero or one positive quantity, there is nothing to compare.
        if(validateStack.size()<=1){
            return;
        }
        // Each popped value must be at least the value now on top. For example, min 10, safety 5
        // and max 20 give the stack [10, 5, 20]. Popping 20 against 5 passes, and popping 5
        // against 10 fails.
        while (validateStack.size()>1){
            BigDecimal top = validateStack.pop();
            if(top.compareTo(validateStack.peek())<0){
                isValid = false;
                break;
            }
        }
        if(!isValid){
            // The message lists only the quantities that took part, first as bracketed names and
            // then joined with "≤". For the example above it reads "[min], [safety], [max] …
            // min≤safety≤max".
            String fieldNameStr = String.join("]，[",fieldList);
            String fieldRelaStr = String.join("≤",fieldList);
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append('[').append(fieldNameStr).append(']').append(ResManager.loadKDString("必须符合大小关系：", "MaterialInvInfoSaveValidator_9", "bd-sbd-opplugin", new Object[0])).append(fieldRelaStr).append("。");
            this.addErrorMessage(extendedDataEntity, errorMsg.toString());
        }
    }
}
