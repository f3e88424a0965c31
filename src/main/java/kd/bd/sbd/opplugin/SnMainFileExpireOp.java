/*
 * Handles the expire and unexpire operations on serial-number master files. It reloads the
 * selected records by primary key, appends or strips a "_cancel" marker on each number, and saves
 * them through the save operation. If that save fails, it throws a business exception that carries
 * the collected messages.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description:序列号主档失效/反失效操作插件
 */
public class SnMainFileExpireOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//获取操作编码
		String opKey = e.getOperationKey();
		//获取单据数据
		DynamicObject[] entities = e.getDataEntities();
		if (entities == null || entities.length == 0) {
			return;
		}
		List<Long> ids = new ArrayList<>(entities.length);
		for (DynamicObject entity : entities) {
			// The cast requires each primary key to be a Long.
			ids.add((Long)entity.getPkValue());
		}
		// 获取序列号实体
		DynamicObject[] bdSnmainfiles = BusinessDataServiceHelper.load(ids.toArray(new Long[entities.length]),
				MetadataServiceHelper.getDataEntityType("bd_snmainfile"));
		for (DynamicObject snMainFile : bdSnmainfiles) {
			String number = snMainFile.getString("number");
			switch (opKey) {
				case "expire":
					// Expiring appends the marker, so "SN01" becomes "SN01_cancel".
					number = number + "_cancel";
					break;
				case "unexpire":
					// replaceFirst removes only the first "_cancel": "SN01_cancel" becomes "SN01",
					// and a number without the marker is left as it is.
					number = number.replaceFirst("_cancel", "");
					break;
				// Any other operation key leaves the numbers as they are, but the records are
				// still saved below.
				default:
					break;
			}
			snMainFile.set("number", number);
		}
		OperationResult result = SaveServiceHelper.saveOperate("bd_snmainfile", bdSnmainfiles, OperateOption.create());
		if (!result.isSuccess()) {
			throw new KDBizException(getErrorInfo(result));
		}
	}

	/**
	 * Joins the top-level message, then each validation and error message, in that order and
	 * without separators.
	 */
	private String getErrorInfo(OperationResult result) {
		StringBuilder sb = new StringBuilder();
		sb.append(result.getMessage());
		result.getAllErrorOrValidateInfo().forEach(info -> sb.append(info.getMessage()));
		result.getAllErrorInfo().forEach(info -> sb.append(info.getMessage()));
		return sb.toString();
	}

}
