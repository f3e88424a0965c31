/*
 * Handles saves of serial-number master files. It makes sure the status and organization fields
 * are loaded, adds the save and warehouse validators, and prepares records that were not read from
 * the database. For those records, an empty current inventory org is filled from the inventory
 * org, and the inventory change direction and counters are set from the serial-number status. The
 * records are then flagged as imported, while records loaded from the database are left untouched.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.SnMainFileSaveValidator;
import kd.bd.sbd.validator.SnWarehouseValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @description:序列号主档保存操作插件
 */
public class SnMainFileSaveOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(SnMainFileSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are read or written in beginOperationTransaction and must be loaded on the
		// records.
		e.getFieldKeys().add("snstatus");
		e.getFieldKeys().add("invorg");
		e.getFieldKeys().add("curinvorg");
		e.getFieldKeys().add("sbillinvfluctuation");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SnMainFileSaveValidator());
		e.addValidator(new SnWarehouseValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		log.info("SnMainFileSaveOp.beginOperationTransaction, record num:"
				+ (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
		try (TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "beginOperationTransaction")) {
			for (DynamicObject obj : e.getDataEntities()) {
				// Only records not read from the database get the defaults below; saving an
				// existing record does not reset its org, direction or import flag.
				boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
				if(!fromDatabase) {
					//当前库存组织为空时，默认取库存组织
					DynamicObject curInvOrg = obj.getDynamicObject("curinvorg");
					if (curInvOrg == null) {
						obj.set("curinvorg", obj.getDynamicObject("invorg"));
					}
					//根据序列号状态设置库存变动方向及计数器
					String snstatus = (String)obj.get("snstatus");
					// Status A or B gives direction "1", and C or D gives "2". B also sets the
					// increase counter to "1", and D sets the decrease counter to "1". Any other
					// status leaves these fields as they are.
					switch (snstatus) {
						case "A":
							obj.set("sbillinvfluctuation", "1");
							break;
						case "C":
							obj.set("sbillinvfluctuation", "2");
							break;
						case "B":
							obj.set("sbillinvfluctuation", "1");
							obj.set("increaseinvcounter", "1");
							break;
						case "D":
							obj.set("sbillinvfluctuation", "2");
							obj.set("substractinvcounter", "1");
							break;
						default:
							break;
					}
					//导入标识设置为true
					obj.set("isimport", true);
				}
			}
		}
	}
}
