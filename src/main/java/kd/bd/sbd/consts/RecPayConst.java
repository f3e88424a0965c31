/*
 * Two fixed three-entry arrays, one for payment plans and one for receipt plans; the class cannot
 * be instantiated.
 */
package kd.bd.sbd.consts;

/**
 * 收付款计划默认单据：每个值既是业务单据id，也是单据实体编码
 */
public class RecPayConst {

	private RecPayConst() {
	}

	// 付款计划默认单据：采购合同、采购订单、财务应付单
	public static final String[] PAY_DEFAULT_BILLS = new String[] {"conm_purcontract", "pm_purorderbill", "ap_finapbill"};

	// 收款计划默认单据：销售合同、销售订单、财务应收单
	public static final String[] REC_DEFAULT_BILLS = new String[] {"conm_salcontract", "sm_salorder", "ar_finarbill"};
}
