/*
 * Checks, when a serial-number dimension record is saved, whether its uniqueness check range may
 * change given the serial master files already stored. validate runs isSnRangeCanChange for each
 * entity inside one trace span. For an existing record it counts all rows of t_bd_snmainfile. Up
 * to COUNT rows it queries for duplicate serial numbers under the new grouping; above COUNT it
 * only compares the stored and submitted range sets. Each finding is added as an error message on
 * that entity.
 */
package kd.bd.sbd.validator;

import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class SnParameteSaveValidator extends AbstractValidator {

	/**
	 * Row-count threshold on t_bd_snmainfile: at or below it duplicates are found by SQL, above it
	 * only the range sets are compared.
	 */
	private static int COUNT = 10000;


	/**
	 * 唯一性校验方式的唯一校验
	 */
	@Override
	public void validate() {
		try (final TraceSpan selfScope = Tracer.create(SnParameteSaveValidator.class.getSimpleName(),
			"isSnRangeCanChange")) {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				// 唯一性校验方式的唯一校验
				this.isSnRangeCanChange(dataEntity);
			}
		}
	}

	/***
	 * 校验序列号唯一性校验范围是否允许修改，不允许时添加错误信息
	 *
	 * @param dataEntity 要校验的实体信息
	 */
	private void isSnRangeCanChange(ExtendedDataEntity dataEntity) {
		StringBuilder countSql = new StringBuilder();
		StringBuilder snSql = new StringBuilder();
		// Grouping columns for the submitted range, appended as returned right after the GROUP BY
		// column in both duplicate queries.
		String uniqueRangeGroupBy = SnMainfileNewHelp.takeUniqueRange(dataEntity);
		// 序列号维度编码
		String mainSnNumber = dataEntity.getDataEntity().getString("number");
		// 当前序列号维度的id
		long snDimItemId = dataEntity.getDataEntity().getLong("id");
		if (0L == snDimItemId){
			// 新增不需要校验
			return;
		}
		boolean exists = QueryServiceHelper.exists("bd_sndimension",snDimItemId);
		if (!exists){
			//如果 数据 不存在
			return;
		}
		// The stored copy supplies the range before this edit, while the data entity holds the
		// submitted one.
		DynamicObject snDimension = BusinessDataServiceHelper.loadSingle(snDimItemId,"bd_sndimension");
		//序列号校验范围改前
		Set<String> oldsnRange = SnMainfileNewHelp.getSnUnqctrl(snDimension.getString("sncheckrange"));
		//序列号校验范围改后
		Set<String> nowsnRange = SnMainfileNewHelp.getSnUnqctrl(dataEntity.getDataEntity().getString("sncheckrange"));

		// Counts every master file row, not only those of this dimension, so the branch below
		// depends on the size of the whole table.
		countSql.append("select count(*) totalSn from t_bd_snmainfile");
		DataSet countDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), countSql.toString());
		long totalSn = 0L;
		while (countDataSet.hasNext()) {
			Row next = countDataSet.next();
			totalSn = next.getLong("totalSn");
		}
		countDataSet.close();

		//判断主数据量是否超过1w
		boolean byMainNumber;
		if (totalSn <= SnParameteSaveValidator.COUNT) {
			if (mainSnNumber.equals("SNUMBER")) {
				//维度编码为 SNUMBER 时按主档编码校验

				snSql.append(
						"select t.fnumber,count(1) from t_bd_snmainfile t group by t.fnumber").append(
								uniqueRangeGroupBy)
						.append(" having count(1)>1");
				// byMainNumber selects which column is read back from the duplicate rows below.
				byMainNumber = true;
			} else {
				// Other dimensions count values from this item's dimension entry rows only, joined
				// to their master files.
				snSql.append(
								"select te.fsndimnumber,count(1) from t_bd_sndimensionentry te join t_bd_snmainfile t on t.fid = te.fid")
						.append(" where te.fsndimitem = ").append(snDimItemId).append(" group by")
						.append(" te.fsndimnumber").append(uniqueRangeGroupBy)
						.append(" having count(1)>1");
				byMainNumber = false;
			}
			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snSql.toString());
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				String number;
				if (byMainNumber) {
					number = next.getString("fnumber");
				} else {
					number = next.getString("fsndimnumber");
				}
				// One error per duplicated value, so several duplicate groups give several
				// messages on the same entity.
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("序列号“%1$s”已重复，不可修改。", "SnParameteSaveValidator_0", "bd-sbd-opplugin"),
																	   number));
			}
			dataSet.close();
		} else {
			// 改变前后的集合相同则直接返回
			if (oldsnRange.equals(nowsnRange)) {
				// Because equality is ruled out here, containsAll below only matches a strictly
				// smaller range. Example: old {A,B} and new {A} give the cannot-shrink error; old
				// {A,B} and new {A,C} give the cannot-change error by equal size; old {A} and new
				// {A,B} add no error.
				return;
			}
			//判断序列号校验范围改后是否为改前的子集
			if (oldsnRange.containsAll(nowsnRange)) {
				//已存在主档数据，唯一性校验范围不能改小，请删除数据后再修改。

				this.addErrorMessage(dataEntity, ResManager.loadKDString(
						"已存在主档数据，唯一性校验范围不能改小，请删除数据后再修改。", "SnParameteSaveValidator_1", "bd-sbd-opplugin"));
			} else if (oldsnRange.size() == nowsnRange.size()) {
				// 已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。

				this.addErrorMessage(dataEntity, ResManager.loadKDString(
						"已存在主档数据，唯一性校验范围不能更改，请删除数据后再修改。", "SnParameteSaveValidator_2", "bd-sbd-opplugin"));
			}
		}
	}
}
