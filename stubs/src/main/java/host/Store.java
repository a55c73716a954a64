// Stand-in engine: the in-memory data store, seeded from data/demo.json (and a data file of the user's).
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Prop.Kind;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Table -> rows by id. An entity's table is its metadata's {@code alias}, so entities declared over
 * the same table share their rows; a row read under another entity's name is typed by that entity.
 * Rows leave the store as copies and come back through {@link #save}. The data file holds
 * {@code login} (user, channel, supplyrelation), {@code params} (system parameters) and one array
 * of rows per entity.
 */
public final class Store {

	private static Map<String, LinkedHashMap<Object, DynamicObject>> tables;
	private static final Map<String, Object> PARAMS = new HashMap<>();
	private static final Map<String, Integer> NUMBERS = new HashMap<>();
	private static long nextId;
	private static final List<Runnable> ON_RESET = new ArrayList<>();

	private Store() {
	}

	/** Empties the store and the login, then loads demo.json and, if given, the user's data file. */
	public static synchronized void reset(String dataFile) {
		for (Runnable clear : ON_RESET) {
			clear.run();
		}
		tables = new HashMap<>();
		PARAMS.clear();
		NUMBERS.clear();
		nextId = 1_000_000L;
		load(Meta.resource("data/demo.json"));
		if (dataFile != null) {
			try {
				load(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void reset() {
		reset(null);
	}

	/** State kept outside the store (caches, locks) that a reset clears too. */
	public static synchronized void onReset(Runnable clear) {
		ON_RESET.add(clear);
	}

	public static synchronized void ensure() {
		if (tables == null) {
			reset();
		}
	}

	/** Merges data in the data-file format: rows with a known id replace the stored ones. */
	public static synchronized void load(String text) {
		ensure();
		JSONObject data = JSON.parseObject(text);
		for (String key : data.keySet()) {
			if (key.startsWith("_")) {
				continue;
			}
			if ("login".equals(key)) {
				Session.login(data.getJSONObject(key));
			} else if ("params".equals(key)) {
				PARAMS.putAll(data.getJSONObject(key));
			} else {
				DynamicObjectType type = Meta.of(key).getType();
				for (Object row : data.getJSONArray(key)) {
					save(toObject(type, (JSONObject) row));
				}
			}
		}
	}

	private static DynamicObject toObject(DynamicObjectType type, JSONObject row) {
		DynamicObject object = new DynamicObject(type);
		for (String key : row.keySet()) {
			IDataEntityProperty property = type.getProperty(key);
			if (!(property instanceof Prop)) {
				throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
			}
			Prop prop = (Prop) property;
			Object value = row.get(key);
			if (prop.getKind() == Kind.ENTRY) {
				DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
				for (Object entryRow : (JSONArray) value) {
					rows.add(toObject(prop.getItemType(), (JSONObject) entryRow));
				}
			} else {
				object.set(key, value);
			}
		}
		return object;
	}

	/** Copies of the stored rows, in the order they were stored. */
	public static synchronized List<DynamicObject> rows(String entity) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : table(entity).values()) {
			rows.add(typed(row, entity));
		}
		return rows;
	}

	/** The names of the entities that have stored rows (one name a table). */
	public static synchronized List<String> entities() {
		ensure();
		List<String> names = new ArrayList<>();
		for (LinkedHashMap<Object, DynamicObject> table : tables.values()) {
			if (!table.isEmpty()) {
				names.add(table.values().iterator().next().getDataEntityType().getName());
			}
		}
		return names;
	}

	private static LinkedHashMap<Object, DynamicObject> table(String entity) {
		ensure();
		return tables.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
	}

	private static String tableOf(String entity) {
		return Meta.exists(entity) ? Meta.of(entity).getType().getAlias() : entity;
	}

	/** A copy of a stored row as a row of the entity asked for. */
	private static DynamicObject typed(DynamicObject row, String entity) {
		return row.getDataEntityType().getName().equals(entity) ? row.copy() : row.copyAs(Meta.of(entity).getType());
	}

	private static Object key(Object id) {
		if (id instanceof DynamicObject) {
			id = ((DynamicObject) id).getPkValue();
		}
		if (id instanceof Number) {
			return ((Number) id).longValue();
		}
		String text = String.valueOf(id).trim();
		return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
	}

	/** A copy of the stored row, or null. */
	public static synchronized DynamicObject find(String entity, Object id) {
		if (id == null || !Meta.exists(entity)) {
			return null;
		}
		DynamicObject row = table(entity).get(key(id));
		return row == null ? null : typed(row, entity);
	}

	/** Stores a copy of the object in its type's table; gives it and its entry rows ids first. */
	public static synchronized Object save(DynamicObject object) {
		assignIds(object);
		table(object.getDataEntityType().getName()).put(key(object.getPkValue()), object.copy());
		return object.getPkValue();
	}

	private static void assignIds(DynamicObject object) {
		if (Prop.toLong(object.getPkValue()) == 0L) {
			object.set("id", newId());
		}
		for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
			if (property instanceof Prop && ((Prop) property).getKind() == Kind.ENTRY) {
				for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
					assignIds(row);
				}
			}
		}
	}

	public static synchronized boolean delete(String entity, Object id) {
		return table(entity).remove(key(id)) != null;
	}

	public static synchronized long newId() {
		ensure();
		return ++nextId;
	}

	/** A bill number from a plain counter rule: prefix, date, four-digit sequence (one sequence a table). */
	public static synchronized String newNumber(String entity, String prefix) {
		String number = peekNumber(entity, prefix);
		NUMBERS.merge(tableOf(entity), 1, Integer::sum);
		return number;
	}

	/** The number newNumber gives next, not taken. */
	public static synchronized String peekNumber(String entity, String prefix) {
		ensure();
		return prefix + new SimpleDateFormat("yyyyMMdd").format(Clock.now()) + String.format("%04d", NUMBERS.getOrDefault(tableOf(entity), 0) + 1);
	}

	public static synchronized Object param(String key) {
		ensure();
		return PARAMS.get(key);
	}

	public static synchronized void setParam(String key, Object value) {
		ensure();
		PARAMS.put(key, value);
	}
}
