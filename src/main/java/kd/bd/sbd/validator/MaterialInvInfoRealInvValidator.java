/*
 * Blocks saving material inventory info when enablelot or enableshelflifemgr differs from the
 * stored value and the material already has real stock in an organization that counts. validate
 * loads the stored flags for all entity ids from cache and compares each entity's flags against
 * them. It calls checkRealInv only for entities whose flags changed. checkRealInv collects the
 * orgs holding positive baseqty for the material's masterid in im_inv_realbalance. It then uses
 * ctrlstrategy to decide which of those orgs count, with getAuthOrg supplying the creating org's
 * subordinates for strategy "6".
 */
package kd.bd.sbd.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 库存信息保存校验器：
 * 已有实库的情况，不允许修改 启用批号管理、启用保质期管理，需要弹出错误提示：开启或关闭启用批号管理需要先处理历史库存，请使用中途修改批号功能。
 */
public class MaterialInvInfoRealInvValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(MaterialInvInfoRealInvValidator.class);

    public MaterialInvInfoRealInvValidator(){
        super();
        // Binds the validator to the material inventory info entity.
        setEntityKey("bd_materialinventoryinfo");
    }

    @Override
    public void validate(){

        List<Object> pkList = new ArrayList<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity: dataEntities){
            pkList.add(dataEntity.getDataEntity().getPkValue());
        }

        if (pkList.isEmpty()){
            return;
        }
        QFilter qFilter = new QFilter("id", "in", pkList);
        // The result is keyed by primary key and holds only stored records, so entities with no
        // stored row find no old data below and are skipped.
        Map<Object, DynamicObject> oldDataMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                "id,enablelot,enableshelflifemgr", new QFilter[]{qFilter});

        if (oldDataMap.isEmpty()){
            return;
        }

        for(ExtendedDataEntity dataEntity: dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Object pkValue = data.getPkValue();
            DynamicObject oldData = oldDataMap.get(pkValue);
            if (oldData == null){
                continue;
            }
            boolean oldEnableLot = oldData.getBoolean("enablelot");
            boolean newEnableLot = data.getBoolean("enablelot");
            boolean oldEnableShelfLifeMgr = oldData.getBoolean("enableshelflifemgr");
            boolean newEnableShelfLifeMgr = data.getBoolean("enableshelflifemgr");

            boolean lotChanged = oldEnableLot != newEnableLot;
            boolean shelfLifeChanged = oldEnableShelfLifeMgr != newEnableShelfLifeMgr;

            // The stock query runs only when a flag changed, so saves that keep both flags do no
            // stock lookup.
            if (lotChanged || shelfLifeChanged){
                boolean haveRealInv = checkRealInv(data);
                if (haveRealInv){
                    // If both flags changed, the entity receives both errors.
                    if (lotChanged){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("开启或关闭启用批号管理需要先处理历史库存，请使用中途修改批号功能。",
                                "MaterialInvInfoRealInvValidator_0", "bd-sbd-opplugin", new Object[0]));
                    }
                    if (shelfLifeChanged){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("开启或关闭保质期管理需要先处理历史库存，请使用中途修改保质期功能。",
                                "MaterialInvInfoRealInvValidator_1", "bd-sbd-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    private boolean checkRealInv(DynamicObject data) {
        DynamicObject material = data.getDynamicObject("masterid");
        // Without a masterid or without the t_im_inv_realbalance table on the scm route, the
        // method returns false and the change is allowed.
        boolean existsTable = DB.exitsTable(new DBRoute("scm"), "t_im_inv_realbalance");
        if(material != null && existsTable) {
            long masterId = material.getLong("id");
            String ctrlStrategy = data.getString("ctrlstrategy");
            long createOrgId = data.getDynamicObject("createorg").getLong("id");
            QFilter mQ = new QFilter("material", "=", masterId);
            QFilter qtyQ = new QFilter("baseqty", ">", 0);
            // Only the org of each row is kept, so the set holds the distinct orgs with positive
            // base quantity for this material.
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "im_inv_realbalance", "material,org",
                    new QFilter[]{mQ, qtyQ}, null);
            Set<Long> invOrgSet = new HashSet<>(16);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                invOrgSet.add(next.getLong("org"));
            }
            // The DataSet is closed after reading so the query resources are released before any
            // early return.
            dataSet.close();
            if (invOrgSet.isEmpty()) {
                return false;
            }
            // 5组织间共享 只要有实库就是
            if ("5".equals(ctrlStrategy)) {
                return true;
            }
            // 7按下级组织隔离
            if("7".equals(ctrlStrategy)) {
                // Under strategy "7", only stock held by the creating org itself counts.
                return invOrgSet.contains(createOrgId);
            }
            // 6 本组织及有使用权的下级组织
            // 2 本组织及下级组织
            // 1 按需控制，按分配的组织处理
            if ("6".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "1".equals(ctrlStrategy) ) {
                // For "6" this set is replaced by the creating org's subordinates; for "2" and "1"
                // it is filled from the org assignment query.
                Set<Long> haveAuthOrgIdSet = new HashSet<>(16);
                if ("6".equals(ctrlStrategy)) {
                    haveAuthOrgIdSet = getAuthOrg(createOrgId);
                } else {
                    // 在创建组织下获取分配组织
                    List<Long> dataIds = new ArrayList<>(2);
                    Long pkId = data.getLong("id");
                    dataIds.add(pkId);
                    // The response maps each queried id to its assigned orgs; a failed response or
                    // an empty list leaves only the creating org, which is added next.
                    AssignQueryResponse response = BaseDataServiceHelper.assignQueryByData(dataIds,
                            data.getDataEntityType().getName(), createOrgId, "bd");
                    if (response.isSuccess()) {
                        Map<Long, List<Long>> responseMap = response.getData();
                        List<Long> useOrgIdList = responseMap.get(pkId);
                        if (CollectionUtils.isNotEmpty(useOrgIdList)){
                            haveAuthOrgIdSet.addAll(useOrgIdList);
                        }
                    }
                }
                // 本组织
                haveAuthOrgIdSet.add(createOrgId);
                // For example, stock in orgs {10, 20} against authorized orgs {1, 20} keeps {20},
                // so real stock is reported.
                invOrgSet.retainAll(haveAuthOrgIdSet);
                return !invOrgSet.isEmpty();
            }
        }

        // Any other ctrlstrategy value reaches here and allows the change.
        return false;
    }

    private Set<Long> getAuthOrg(long createOrgId) {
        List<Long> useorgList = new ArrayList<>();
        useorgList.add(createOrgId);
        // 获取创建组织及其所有下级组织
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("bd_materialinventoryinfo");
        Long viewId;
        if (ctrlView == null) {
            // 未取到管控视图时使用默认视图
            viewId = 16L;
        } else {
            viewId = DynamicObjDataUtil.getDynamicObjectPK(ctrlView);
        }
        // The creating org is passed as the single root, and the resulting orgs become the
        // authorized set for strategy "6".
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useorgList, true);
        return new HashSet<>(allSubordinateOrgs);
    }

}
