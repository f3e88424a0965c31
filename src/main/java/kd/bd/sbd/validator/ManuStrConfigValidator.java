/*
 * Checks manufacturing strategy dimension configuration records on the save and enable operations.
 * A record counts as usable when enable is "1" and status is "C". On save, such a record with an
 * id other than the first entity's blocks every entity, unless the option variable "init" holds
 * "init". Either way, checkEntryField then checks each entity's rows. On enable, any usable record
 * blocks the whole batch; otherwise only the first selected entity passes and each later one gets
 * an error.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 制造策略维度配置保存、启用校验器
 */
public class ManuStrConfigValidator extends AbstractValidator {

    private final static Log log =  LogFactory.getLog(ManuStrConfigValidator.class);


    @Override
    public void validate() {

        String opKey = getOperateKey(); //操作

        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter statusQF = new QFilter("status", "=", "C");
        // When the variable is absent, isInit stays empty, so the usable-record check on save
        // always runs.
        boolean containsIsInit = getOption().containsVariable("init");
        String isInit = "";
        if(containsIsInit){
            isInit = getOption().getVariableValue("init");
        }

        if("save".equals(opKey)){
            // Only the first entity's primary key is excluded, so saving that record itself does
            // not count as an existing usable configuration.
            QFilter pkQF = new QFilter("id", "!=", dataEntities[0].getDataEntity().getPkValue());
            if(QueryServiceHelper.exists("bd_manustrconfig", new QFilter[]{enableQF,statusQF, pkQF}) && !"init".equals(isInit)){
                // The field checks still run after the error is added, so one save can report both
                // the conflict and row problems.
                for(ExtendedDataEntity data : dataEntities){
                    this.addErrorMessage(data,ResManager.loadKDString("已存在可用的制造策略维度配置,请先禁用。", "ManuStrConfigValidator_0", "bd-sbd-opplugin", new Object[0]));
                    //校验同一子分录字段来源相同
                    checkEntryField(data);

                }
            }
            else {
                for (ExtendedDataEntity data : this.dataEntities) {
                    //校验同一子分录字段来源相同
                    checkEntryField(data);
                }
            }
        } else if ("enable".equals(opKey)) {
            // No id is excluded here, so a usable record among those being enabled also blocks the
            // batch.
            if(QueryServiceHelper.exists("bd_manustrconfig", new QFilter[]{enableQF, statusQF})){
                for(ExtendedDataEntity data : dataEntities){
                    this.addErrorMessage(data,ResManager.loadKDString("已存在可用的制造策略维度配置,请先禁用。", "ManuStrConfigValidator_0", "bd-sbd-opplugin", new Object[0]));
                }
            }
            else {
                int n = this.dataEntities.length;

                // With n = 3 selected entities, indexes 1 and 2 get the error and only index 0
                // goes on to be enabled.
                for(int i = 0; i < n; ++i) {
                    if (i != 0) {
                        this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("已设置第一条选中数据为可用。", "ManuStrConfigValidator_1", "bd-sbd-opplugin", new Object[0]));
                    }
                }


            }

        }
    }

    /**
     * Loads each row's bill metadata and reports, per row seq, duplicate dimensions, or fields
     * drawn from more than one entry or more than one sub-entry of that bill.
     */
    private void checkEntryField(ExtendedDataEntity data ){


        DynamicObject dataEntity = data.getDataEntity();
        DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
        Set<String> entrySet = new HashSet<>();
        Set<String> subEntrySet = new HashSet<>();

        for (DynamicObject entry : col) {

            // Rows without a bill entity are skipped entirely, including their dimension-duplicate
            // check.
            if (entry.getString("billentity.id") == null){
                continue;
            }

            MainEntityType appBillMainType = null;
            // A metadata lookup failure is logged and reported with the bill id and exception
            // message, and the row is skipped because its properties cannot be resolved.
            try {
                appBillMainType = MetadataServiceHelper.getDataEntityType(entry.getString("billentity.id"));
            } catch (Exception ex) {
                log.error(entry.getString("billentity.id") + "获取单据数据类型报错：", ex);
                this.addErrorMessage(data, String.format(ResManager.loadKDString("%1$s获取单据数据类型报错：%2$s", "ManuStrConfigValidator_6", "bd-sbd-opplugin", new Object[0]), entry.getString("billentity.id"), ex.getMessage()));
                continue;
            }

            DataEntityPropertyCollection properties = appBillMainType.getProperties();
            // The dimension set is rebuilt per row, while entrySet and subEntrySet are shared and
            // cleared below, so one row's fields never count toward another row's limit.
            Set<Object> dimensionSet = new HashSet<>(col.size());

            //清空集合
            entrySet.clear();
            subEntrySet.clear();

            int n = entry.getDynamicObjectCollection("subentryentity").size();

            for(int i = 0; i < n; ++i) {
                DynamicObject subEntry = entry.getDynamicObjectCollection("subentryentity").get(i);

                dimensionSet.add(subEntry.getString("dimension.number"));

                String field = subEntry.getString("field");

                // Fields without a dot still add their dimension but take no part in the entry and
                // sub-entry counts.
                int index = field.indexOf('.');

                if(index == -1){
                    continue;
                }

                String name = field.substring(0,index);

                // Only a head segment that the bill type resolves to an EntryProp is counted as an
                // entry.
                if (properties.get(name)instanceof EntryProp) {
                    entrySet.add(name);

                    // 获得子分录属性类型
                    DynamicObjectType propertyType = ((EntryProp) properties.get(name)).getDynamicCollectionItemPropertyType();
                    // 获得子分录属性
                    DataEntityPropertyCollection entryProp = propertyType.getProperties();

                    if(field.length() < index + 1){
                        continue;
                    }

                    // For a field "billentry.subentry.qty", name is "billentry" and substring is
                    // "subentry.qty", whose head "subentry" counts only if the entry's item type
                    // resolves it to a SubEntryProp.
                    String substring = field.substring(index + 1, field.length());

                    if(substring.indexOf('.') != -1 && (entryProp.get(substring.substring(0, substring.indexOf('.'))) instanceof SubEntryProp)){
                        subEntrySet.add(substring.substring(0, substring.indexOf('.')));
                    }

                }
            }

            // Duplicates collapse in the set: sub-rows with dimension numbers A, A, B give size 2
            // against 3 rows, so an error with the row's seq is added.
            if(dimensionSet.size() != entry.getDynamicObjectCollection("subentryentity").size()){
                this.addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围存在重复的追溯维度。", "ManuStrConfigValidator_3", "bd-sbd-opplugin", new Object[0]), entry.get("seq")));
            }

            // Two distinct entry names among one row's fields exceed the limit of one.
            if(entrySet.size() > 1){
                this.addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围内追溯维度不允许设置多个单据体。", "ManuStrConfigValidator_4", "bd-sbd-opplugin", new Object[0]), entry.get("seq")));
            }

            if(subEntrySet.size() >  1){
                this.addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围内追溯维度不允许设置多个子单据体。", "ManuStrConfigValidator_5", "bd-sbd-opplugin", new Object[0]), entry.get("seq")));
            }
        }
    }
}
