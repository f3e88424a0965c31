/*
 * Maps the two start-date calculation rules to codes "1" and "2"; it offers no validity check.
 */
package kd.bd.sbd.enums;

/**
 * 生产日期计算方式
 */
public enum StartDateCalTypeEnum {
	// 到期日减保质期
	ENDDATEMINUSSHELFLIFE("1"),
	// 到期日减保质期加一天
	ENDDATEMINUSSHELFLIFEADDONE("2");

	private final String value;

	StartDateCalTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
