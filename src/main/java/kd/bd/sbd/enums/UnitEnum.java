/*
 * Maps day, month and year to codes "1", "2" and "3" for shelf-life and lead-time units.
 * isInvalidVal rejects empty or unknown codes.
 */
package kd.bd.sbd.enums;

import java.util.Arrays;

import kd.bos.orm.util.StringUtils;

/**
 * 保质期单位、提前期单位
 */
public enum UnitEnum {
	// 日
	DAY("1"),
	// 月
	MONTH("2"),
	// 年
	YEAR("3");

	private final String value;

	UnitEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 为空或不是任一枚举值时无效
	 */
	public static boolean isInvalidVal(String value) {
		return StringUtils.isEmpty(value) || Arrays.stream(values()).noneMatch(e -> e.value.equals(value));
	}
}
