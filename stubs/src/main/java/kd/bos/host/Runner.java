// Stand-in for the ERP platform (the host that runs an entity's operation or an import), which no registry serves.
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Plays the platform: reads one JSON input (other apps' metadata, stored records, SQL tables,
 * option variables, the current user, and the operation or import to run), runs it through the
 * classes the app's metadata binds, and prints the messages, the import log and the stored
 * records of each entity written.
 */
public final class Runner {

	private Runner() {
	}

	public static void main(String[] args) throws IOException {
		System.out.print(run(JSON.parseObject(Files.readString(Path.of(args[0])))));
	}

	public static String run(JSONObject input) {
		Store.reset(input.getJSONObject("metadata"), input.getLongValue("user"));
		JSONObject records = input.getJSONObject("records");
		for (String entity : records == null ? List.<String>of() : records.keySet()) {
			for (Object record : records.getJSONArray(entity)) {
				Store.put(Store.fromJson(Store.type(entity), (JSONObject) record));
			}
		}
		Store.written().clear();
		JSONObject tables = input.getJSONObject("tables");
		DB.load(tables == null ? Map.of() : (Map) tables);
		OperateOption option = OperateOption.create();
		JSONObject variables = input.getJSONObject("option");
		if (variables != null) {
			variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
		}
		StringBuilder out = new StringBuilder();
		JSONObject operation = input.getJSONObject("operation");
		if (operation != null) {
			String entity = operation.getString("entity");
			List<DynamicObject> targets = new ArrayList<>();
			for (Object id : operation.getJSONArray("ids") == null ? new JSONArray() : operation.getJSONArray("ids")) {
				targets.add(Store.get(entity, id));
			}
			for (Object record : operation.getJSONArray("records") == null ? new JSONArray() : operation.getJSONArray("records")) {
				targets.add(given(entity, (JSONObject) record));
			}
			OperationResult result = operate(entity, operation.getString("key"), targets.toArray(new DynamicObject[0]), option);
			out.append(entity).append(' ').append(operation.getString("key")).append(result.isSuccess() ? ": succeeded\n" : ": failed\n");
			List<OperateErrorInfo> infos = new ArrayList<>(result.getAllErrorOrValidateInfo());
			infos.addAll(result.getAllErrorInfo());
			for (OperateErrorInfo info : infos) {
				DynamicObject record = info.getDataEntity();
				Object label = record == null ? null : record.get("number") != null ? record.get("number") : record.getPkValue();
				out.append(record == null ? "" : "[" + (label == null ? "new" : label) + "] ")
						.append(info.getMessage()).append('\n');
			}
		}
		JSONObject imports = input.getJSONObject("import");
		if (imports != null) {
			String entity = imports.getString("entity");
			BatchImportPlugin plugin = (BatchImportPlugin) create(Store.operations(entity).getJSONObject("import").getJSONArray("plugins")).get(0);
			plugin.initialize(Store.metadata(entity));
			out.append("import ").append(entity).append(", override keys: ")
					.append(plugin.getOverrideFieldsConfig().stream().map(item -> item.getValue()).collect(Collectors.joining(","))).append('\n');
			ImportLogger logger = new ImportLogger();
			plugin.importRows(imports.getJSONArray("rows").toJavaList(JSONObject.class), logger);
			out.append(logger);
		}
		for (String entity : Store.written()) {
			out.append("stored ").append(entity).append(":\n");
			Store.find(entity, (QFilter[]) null).forEach(record -> out.append("  ").append(Store.toJson(record)).append('\n'));
		}
		return out.toString();
	}

	/** A record handed to the operation: one already stored takes the given values over its stored ones. */
	private static DynamicObject given(String entity, JSONObject json) {
		DynamicObject stored = json.get("id") == null ? null : Store.get(entity, json.get("id"));
		DynamicObject record = stored != null ? stored : new DynamicObject(Store.type(entity));
		Store.fromJson(Store.type(entity), json).values().forEach(record::set);
		return record;
	}

	/**
	 * Runs an entity's operation as the platform does: the bound plug-ins' events, their validators
	 * and the bound ones, then, for the records no validator gave a message, the transaction events
	 * and the host's own part of the operation type. Any message fails the operation; a business
	 * error in the transaction also undoes all the transaction stored.
	 */
	public static OperationResult operate(String entity, String key, DynamicObject[] records, OperateOption option) {
		JSONObject binding = Store.operations(entity).getJSONObject(key);
		binding = binding == null ? new JSONObject() : binding;
		String type = binding.containsKey("type") ? binding.getString("type") : key;
		Map<String, Map<Object, DynamicObject>> snapshot = null;
		OperationResult result = new OperationResult();
		try {
			List<AbstractOperationServicePlugIn> plugins = create(binding.getJSONArray("plugins"));
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.setOperateMeta(new HashMap<>(Map.of("key", key, "type", type)));
				plugin.onPreparePropertys(prepare);
			}
			plugins.forEach(plugin -> plugin.onAddValidators(addValidators));
			List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
			validators.addAll(create(binding.getJSONArray("validators")));
			ExtendedDataEntity[] dataEntities = Arrays.stream(records).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
			for (AbstractValidator validator : validators) {
				validator.initialize(dataEntities, key, option);
				validator.validate();
				result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
			}
			DynamicObject[] passed = Arrays.stream(records).filter(record -> result.getAllErrorOrValidateInfo().stream()
					.noneMatch(info -> info.getDataEntity() == record)).toArray(DynamicObject[]::new);
			if (passed.length > 0) {
				snapshot = Store.snapshot();
				plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed)));
				plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(key, passed)));
				hostPart(type, passed);
			}
		} catch (KDBizException e) {
			result.getAllErrorInfo().add(new OperateErrorInfo(null, e.getMessage()));
			if (snapshot != null) {
				Store.restore(snapshot);
			}
		}
		result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty() && result.getAllErrorInfo().isEmpty());
		return result;
	}

	/** Save and submit store the records; audit/unaudit set status C/A, enable/disable enable 1/0. */
	private static void hostPart(String type, DynamicObject[] records) {
		Map<String, String[]> changes = Map.of("save", new String[0], "submit", new String[0],
				"audit", new String[] {"status", "C"}, "unaudit", new String[] {"status", "A"},
				"enable", new String[] {"enable", "1"}, "disable", new String[] {"enable", "0"});
		String[] change = changes.get(type);
		if (change == null) {
			return;
		}
		for (DynamicObject record : records) {
			if (change.length > 0) {
				record.set(change[0], change[1]);
			}
			Store.put(record);
		}
	}

	private static <T> List<T> create(JSONArray classNames) {
		List<T> instances = new ArrayList<>();
		for (Object className : classNames == null ? new JSONArray() : classNames) {
			try {
				instances.add((T) Class.forName((String) className).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + className, e);
			}
		}
		return instances;
	}
}
