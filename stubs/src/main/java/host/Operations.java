// Stand-in engine: runs entity operations (save, submit, delete, status changes) over the store.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

/**
 * An operation spec in the entity's {@code operations}: {@code save}, {@code delete[:field=v1,v2]}
 * or status changes {@code field:from1,from2>to[;field:from>to]} (a clause without {@code >to}
 * only checks the field), optionally followed by {@code |rule class}. Entities with a
 * {@code billstatus} get save, delete (saved bills only), submit (A to B), unsubmit (B to A),
 * audit (B to C) and unaudit (C to B).
 */
public final class Operations {

	private static final Map<String, String> NAMES = new HashMap<>();

	static {
		NAMES.put("save", "保存");
		NAMES.put("submit", "提交");
		NAMES.put("unsubmit", "撤销");
		NAMES.put("audit", "审核");
		NAMES.put("unaudit", "反审核");
		NAMES.put("delete", "删除");
		NAMES.put("closebill", "关闭");
	}

	private Operations() {
	}

	public static OperationResult execute(String key, String entity, Object[] targets, OperateOption option) {
		Meta meta = Meta.of(entity);
		String spec = spec(meta, key);
		OperationResult result = new OperationResult();
		String name = NAMES.containsKey(key) ? NAMES.get(key) : key;
		if (spec == null) {
			result.getAllErrorInfo().add(new OperateErrorInfo(ErrorLevel.Error, entity + " 不支持操作 " + key, null));
		}
		OperationRule rule = null;
		if (spec != null && spec.contains("|")) {
			rule = newRule(spec.substring(spec.indexOf('|') + 1).trim());
			spec = spec.substring(0, spec.indexOf('|')).trim();
		}
		option = option == null ? OperateOption.create() : option;
		for (Object target : targets == null || spec == null ? new Object[0] : targets) {
			DynamicObject bill = target instanceof DynamicObject ? (DynamicObject) target : Store.find(entity, target);
			if (bill == null) {
				result.getAllErrorInfo().add(new OperateErrorInfo(ErrorLevel.Error, "数据不存在或已被删除：" + target, target));
				continue;
			}
			String error = check(spec, bill);
			if (error == null && rule != null) {
				error = rule.check(key, bill, option);
			}
			if (error != null && error.startsWith("warn:")) {
				if (!option.isTrue("ignorewarn")) {
					result.addValidateError(ErrorLevel.Warning, error.substring(5), bill.getPkValue());
					continue;
				}
				error = null;
			}
			if (error != null) {
				result.addValidateError(ErrorLevel.Error, error, bill.getPkValue());
				continue;
			}
			if (spec.startsWith("delete")) {
				Store.delete(entity, bill.getPkValue());
			} else {
				if (!"save".equals(spec)) {
					for (String clause : spec.split(";")) {
						if (clause.contains(">")) {
							bill.set(clause.substring(0, clause.indexOf(':')), clause.substring(clause.indexOf('>') + 1));
						}
					}
				}
				if (rule != null) {
					rule.apply(key, bill, option);
				}
				stamp(meta, bill);
				Store.save(bill);
			}
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		boolean failed = !result.getAllErrorInfo().isEmpty() || !result.getValidateResult().getValidateErrors().isEmpty();
		result.setSuccess(!failed);
		result.setMessage(failed ? name + "失败" : name + "成功");
		return result;
	}

	private static String spec(Meta meta, String key) {
		String spec = meta.section("operations").get(key);
		if (spec != null || meta.location("billstatus") == null && !"save".equals(key) && !"delete".equals(key)) {
			return spec;
		}
		switch (key) {
		case "save":
			return "save";
		case "delete":
			return meta.location("billstatus") == null ? "delete" : "delete:billstatus=A";
		case "submit":
			return "billstatus:A>B";
		case "unsubmit":
			return "billstatus:B>A";
		case "audit":
			return "billstatus:B>C";
		case "unaudit":
			return "billstatus:C>B";
		default:
			return null;
		}
	}

	/** The status rule of the spec, or null when the bill meets it. */
	private static String check(String spec, DynamicObject bill) {
		if ("save".equals(spec) || "delete".equals(spec)) {
			return null;
		}
		String[] clauses = spec.startsWith("delete:") ? new String[] { spec.substring(7).replace('=', ':') + ">" } : spec.split(";");
		for (String clause : clauses) {
			String field = clause.substring(0, clause.indexOf(':'));
			String allowed = clause.substring(clause.indexOf(':') + 1, clause.contains(">") ? clause.indexOf('>') : clause.length());
			String current = bill.getString(field);
			boolean ok = false;
			for (String value : allowed.split(",")) {
				ok |= value.trim().equals(current);
			}
			if (!ok) {
				String number = bill.getDataEntityType().getProperty("billno") == null ? String.valueOf(bill.getPkValue()) : bill.getString("billno");
				return number + "：当前状态（" + current + "）不允许此操作";
			}
		}
		return null;
	}

	private static void stamp(Meta meta, DynamicObject bill) {
		if (meta.location("billno") != null && (bill.getString("billno") == null || bill.getString("billno").isEmpty())) {
			bill.set("billno", newNumber(meta.getName()));
		}
		if (meta.location("createtime") != null && bill.get("createtime") == null) {
			bill.set("createtime", Clock.now());
		}
		if (meta.location("modifytime") != null) {
			bill.set("modifytime", Clock.now());
		}
	}

	/** The next bill number of the entity: its prefix, date, sequence. */
	public static String newNumber(String entity) {
		return Store.newNumber(entity, numberPrefix(entity));
	}

	/** The entity's numberPrefix, else its name's last part and "-". */
	public static String numberPrefix(String entity) {
		String prefix = Meta.of(entity).getJson().getString("numberPrefix");
		return prefix == null ? entity.replaceAll(".*_", "").toUpperCase() + "-" : prefix;
	}

	private static OperationRule newRule(String className) {
		try {
			return (OperationRule) Class.forName(className).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Operation rule " + className, e);
		}
	}
}
