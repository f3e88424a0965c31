/*
 * Turns the multi-select uniqueness range of a serial-number dimension into a set of codes, and
 * then into extra group-by columns. getSnUnqctrl feeds takeUniqueRange, and RANGE_COLUMNS maps
 * each code to its column.
 */
package kd.bd.sbd.business.helper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 序列号主档帮助类
 */
public class SnMainfileNewHelp {

	/**
	 * 唯一性校验范围：编码（序列号主档字段）及其在 t_bd_snmainfile 中的列
	 */
	private static final Map<String, String> RANGE_COLUMNS = Map.of(
			"material", "fmaterialid",
			"lotnumber", "flotnumber",
			"invorg", "finvorgid");

	private SnMainfileNewHelp() {
	}

	/**
	 * 多选的唯一性校验范围（如 ",material,lotnumber,"）中的编码
	 */
	public static Set<String> getSnUnqctrl(String sncheckrange) {
		Set<String> ranges = new LinkedHashSet<>();
		if (sncheckrange == null) {
			return ranges;
		}
		// Splitting ",material,lotnumber," yields an empty first piece, which the blank check
		// drops. The result is [material, lotnumber] in input order, with repeated codes merged.
		for (String range : sncheckrange.split(",")) {
			if (!range.trim().isEmpty()) {
				ranges.add(range.trim());
			}
		}
		return ranges;
	}

	/**
	 * 序列号维度唯一性校验范围对应的分组列，接在 group by 之后，如 ",t.fmaterialid"；没有范围时为空串
	 */
	public static String takeUniqueRange(ExtendedDataEntity dataEntity) {
		StringBuilder groupBy = new StringBuilder();
		for (String range : getSnUnqctrl(dataEntity.getDataEntity().getString("sncheckrange"))) {
			String column = RANGE_COLUMNS.get(range);
			// Codes absent from RANGE_COLUMNS are skipped, so ",material,invorg," gives
			// ",t.fmaterialid,t.finvorgid".
			if (column != null) {
				groupBy.append(",t.").append(column);
			}
		}
		return groupBy.toString();
	}
}
