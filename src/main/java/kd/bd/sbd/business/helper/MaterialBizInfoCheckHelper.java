package kd.bd.sbd.business.helper;

/**
 * 物料业务信息校验帮助类
 */
public class MaterialBizInfoCheckHelper {
}
