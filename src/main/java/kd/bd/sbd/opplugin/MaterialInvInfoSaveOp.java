/*
 * Runs when material inventory info records are saved: it registers three validators, asks the
 * platform to load the extra fields read later, and then fills in defaults on each record inside
 * the save transaction. Defaults are applied in order: base unit, serial-number generation point,
 * start-date calculation type, then adjustment days. After every record is adjusted, the
 * enable-lot and enable-shelf-life flags are compared with the stored rows, and each flag that
 * changed produces a row in a lot change log. Fields read in beginOperationTransaction must be
 * listed in onPreparePropertys, or they are not loaded on the records.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bd.sbd.enums.StartDateCalTypeEnum;
import kd.bd.sbd.validator.MaterialBizInfoSaveValidator;
import kd.bd.sbd.validator.MaterialInvInfoRealInvValidator;
import kd.bd.sbd.validator.MaterialInvInfoSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;

/**
 * @description:物料库存信息保存插件
 */
public class MaterialInvInfoSaveOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(MaterialInvInfoSaveOp.class);

	public static final String PROP_INVENTORYUNIT = "inventoryunit";
	public static final String PROP_BASEUNIT = "baseunit";
	public static final String PROP_MASTERID = "masterid";

	public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
	public static final String SHELFLIFE = "shelflife";
	//保质调整天数
	public static final String DAYNUMBER= "daynumber";
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		try (TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "onAddValidators")) {
			// 添加保存校验器
			e.addValidator(new MaterialInvInfoSaveValidator());
			// 添加保存校验器
			e.addValidator(new MaterialBizInfoSaveValidator());
			//库存信息实盘校验器
			e.addValidator(new MaterialInvInfoRealInvValidator());
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		try (TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "onPreparePropertys")) {
			super.onPreparePropertys(e);
			List<String> fieldKeys = e.getFieldKeys();
			// 基本单位、库存单位
			fieldKeys.add(PROP_BASEUNIT);
			fieldKeys.add(PROP_INVENTORYUNIT);
			// 启用保质期管理
			fieldKeys.add(ENABLESHELFLIFEMGR);
			// 保质期
			fieldKeys.add(SHELFLIFE);
			// Alert, date-calculation, lot and inspection fields are added so that the defaulting
			// and change-check steps can read them from the records.
			fieldKeys.add("ismininvalert");
			fieldKeys.add("ismaxinvalert");
			fieldKeys.add("isreorderpointalert");
			fieldKeys.add("issaftyinvalert");
			fieldKeys.add("calculationforenddate");
			fieldKeys.add("leadtimeunit");
			fieldKeys.add("shelflifeunit");
			fieldKeys.add("sngentimepoint");
			fieldKeys.add("caldirection");
			fieldKeys.add("startdatecaltype");
			fieldKeys.add("enablelot");
			fieldKeys.add("ispurchaseinspect");
			fieldKeys.add("isinvinspect");
			fieldKeys.add("daynumber");
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		log.info("MaterialInvInfoSaveOp.beginOperationTransaction, record num:"
				+ (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
		try (TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "beginOperationTransaction")) {
			for (DynamicObject obj : e.getDataEntities()) {
				// 基本单位取物料的基本单位
				DynamicObject material = obj.getDynamicObject(PROP_MASTERID);
				// The base unit is always overwritten from the linked master material, so any base
				// unit entered on this record itself is replaced.
				obj.set(PROP_BASEUNIT, material.get(PROP_BASEUNIT));

				// 如果没有设置序列号生成时间点，则默认为"4"
				String sngentimepoint = obj.getString("sngentimepoint");
				// Both a null and an empty string count as unset here, and either gets the default
				// value.
				if (StringUtils.isEmpty(sngentimepoint)) {
					obj.set("sngentimepoint", "4");
				}
				// Start-date type is set before day number, and both run before the flag
				// comparison, so the change log sees the final values.
				setCalStartDateVal(obj);
				setCalDateDayNumber(obj);
			}

			checkLotAndShelflifeUpdate(e.getDataEntities());
		}
	}
	/**
	 * Derives startdatecaltype from the calculation direction and the end-date type. For example,
	 * direction CALBOTH with end type STARTDATEADDSHELFLIFEMINUSONE gives
	 * ENDDATEMINUSSHELFLIFEADDONE. Combinations matching no branch, such as CALSTARTDATE with a
	 * non-empty end type, leave the stored value as it is.
	 */
	private void setCalStartDateVal(DynamicObject data){
		String calDirection = data.getString("caldirection");
		String calCulForEndDate = data.getString("calculationforenddate");
		if(CalDirectionEnum.CALBOTH.getValue().equals(calDirection) && (EndDateCalTypeEnum.STARTDATEADDSHELFLIFE.getValue().equals(calCulForEndDate) || EndDateCalTypeEnum.STARTDATEADDLASTDAY.getValue().equals(calCulForEndDate))){
			//正算到期日、反算生产日期，到期日加算保质期或加算到最后一天
			//反算生产日期：到期日减保质期
			data.set("startdatecaltype",StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
		}else if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection) && EndDateCalTypeEnum.STARTDATEADDSHELFLIFEMINUSONE.getValue().equals(calCulForEndDate)){
			//计算方向为正算和反算，且到期日计算类型为加算保质期减一天
			data.set("startdatecaltype",StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFEADDONE.getValue());
		} else if (CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection) && StringUtils.isEmpty(calCulForEndDate)){
			//计算方向为反算生产日期、到期日计算类型为空时，为到期日减保质期
			data.set("startdatecaltype",StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
		} else if (CalDirectionEnum.CALNONE.getValue().equals(calDirection) || CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)){
			// A direction of none or end-date only clears the start-date type, whatever the
			// end-date type is.
			data.set("startdatecaltype",null);
		}
	}

	/**
	 * Only the STARTDATEADDSHELFLIFEMINUSONE end type forces a day number: a value of 0 becomes 1,
	 * and any nonzero value is kept. Other end types leave daynumber untouched, including 0.
	 */
	private void setCalDateDayNumber(DynamicObject data){
		String calCulForEndDate = data.getString("calculationforenddate");
		int dayNumber = data.getInt("daynumber");
		if(EndDateCalTypeEnum.STARTDATEADDSHELFLIFEMINUSONE.getValue().equals(calCulForEndDate) && dayNumber == 0 ){
			//默认赋1
			data.set("daynumber",1);
		}
	}

	/**
	 * Looks up the stored copies of the records being saved by primary key. A record with no
	 * stored copy, such as a new one, gets no log rows. For each stored record, each of the two
	 * flags that differs gives one log row, so a record that switches both gets two.
	 */
	private void checkLotAndShelflifeUpdate(DynamicObject[] dataEntities) {
		List<Object> pkList = new ArrayList<>(dataEntities.length);
		for (DynamicObject data : dataEntities) {
			pkList.add(data.getPkValue());
		}
		QFilter qFilter = new QFilter("id", "in", pkList);
		Map<Object, DynamicObject> matInvMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo"
				, "id,enablelot, enableshelflifemgr", new QFilter[] {qFilter});
		// If none of the records has a stored copy, there is nothing to compare and nothing is
		// logged.
		if (matInvMap.isEmpty()) {
			return;
		}
		List<DynamicObject>    logList   = new ArrayList<>();
		String logEntity  = "bd_materialinvlotlog";
		for (DynamicObject data : dataEntities) {
			DynamicObject oldData = matInvMap.get(data.getPkValue());
			if (oldData != null) {
				if (oldData.getBoolean("enablelot") != data.getBoolean("enablelot")) {
					DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
					log.set("materielinvinfoid", data.getPkValue());
					// Update type "A" marks a lot-flag change; operation "A" means the flag is now
					// on and "B" means it is now off.
					log.set("updatetype", "A");
					log.set("operation", data.getBoolean("enablelot") ? "A" : "B");
					log.set("operationtime", new Date());
					log.set("updateuser", UserServiceHelper.getCurrentUserId());
					logList.add(log);
				}
				if (oldData.getBoolean("enableshelflifemgr") != data.getBoolean("enableshelflifemgr")) {
					DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
					log.set("materielinvinfoid", data.getPkValue());
					// Update type "B" marks a shelf-life flag change, with the same on/off coding
					// for operation.
					log.set("updatetype", "B");
					log.set("operation", data.getBoolean("enableshelflifemgr") ? "A" : "B");
					log.set("operationtime", new Date());
					log.set("updateuser", UserServiceHelper.getCurrentUserId());
					logList.add(log);
				}
			}
		}
		// The log rows are saved in one batch, and only when at least one flag changed.
		if (CollectionUtils.isNotEmpty(logList)) {
			SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
		}
	}
}
