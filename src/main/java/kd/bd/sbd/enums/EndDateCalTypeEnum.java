/*
 * Maps each end-date calculation rule to its stored code "1" to "3". isInvalidVal rejects empty
 * codes and codes outside that set.
 */
package kd.bd.sbd.enums;

import java.util.Arrays;

import kd.bos.orm.util.StringUtils;

/**
 * 到期日计算方式
 */
public enum EndDateCalTypeEnum {
	// 生产日期加保质期
	STARTDATEADDSHELFLIFE("1"),
	// 生产日期加保质期，到当期最后一天
	STARTDATEADDLASTDAY("2"),
	// 生产日期加保质期减一天
	STARTDATEADDSHELFLIFEMINUSONE("3");

	private final String value;

	EndDateCalTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 为空或不是任一枚举值时无效
	 */
	public static boolean isInvalidVal(String value) {
		// For example "9" matches no constant and returns true; a null value stops at the
		// emptiness check before equals runs.
		return StringUtils.isEmpty(value) || Arrays.stream(values()).noneMatch(e -> e.value.equals(value));
	}
}
