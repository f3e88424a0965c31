/*
 * Maps each calculation direction to its stored code "0" to "3". isInvalidVal lets callers reject
 * a code that is empty or matches no constant.
 */
package kd.bd.sbd.enums;

import java.util.Arrays;

import kd.bos.orm.util.StringUtils;

/**
 * 计算方向
 */
public enum CalDirectionEnum {
	// 不计算
	CALNONE("0"),
	// 按生产日计算到期日
	CALENDDATE("1"),
	// 按到期日计算生产日
	CALSTARTDATE("2"),
	// 相互计算
	CALBOTH("3");

	private final String value;

	CalDirectionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 为空或不是任一枚举值时无效
	 */
	public static boolean isInvalidVal(String value) {
		// Matching is exact, so " 1" with a leading space counts as invalid.
		return StringUtils.isEmpty(value) || Arrays.stream(values()).noneMatch(e -> e.value.equals(value));
	}
}
