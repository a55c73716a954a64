// Stand-in engine: loads entity and form metadata from the JSON files under metadata/ on the class path.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Prop.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.UnitProp;

/**
 * One JSON file an entity or form: {@code fields} (name: "kind[:target][=default]"), {@code entries}
 * (nested the same way), and for forms {@code plugins}, {@code controls} and {@code operations};
 * for stored entities {@code operations} with their status rules.
 */
public final class Meta {

	private static final Map<String, Meta> CACHE = new HashMap<>();

	private final String name;
	private final JSONObject json;
	private final MainEntityType type;
	/** Field or entry name -> the entry names from the header down to where it lives. */
	private final Map<String, List<String>> locations = new HashMap<>();
	private final Map<String, EntryProp> entries = new LinkedHashMap<>();

	private Meta(String name, JSONObject json) {
		this.name = name;
		this.json = json;
		this.type = new MainEntityType(name, json.containsKey("alias") ? json.getString("alias") : "t_" + name);
		build(type, json, Collections.<String>emptyList(), false);
	}

	public static synchronized Meta of(String name) {
		Meta meta = CACHE.get(name);
		if (meta == null) {
			JSONObject json = read(name);
			if (json == null) {
				throw new IllegalArgumentException("No metadata for " + name);
			}
			meta = new Meta(name, json);
			CACHE.put(name, meta);
		}
		return meta;
	}

	public static synchronized boolean exists(String name) {
		return CACHE.containsKey(name) || Meta.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
	}

	private static JSONObject read(String name) {
		String text = resource("metadata/" + name + ".json");
		return text == null ? null : JSON.parseObject(text);
	}

	/** The text of a file on the class path, or null when there is none. */
	static String resource(String path) {
		try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void build(DynamicObjectType target, JSONObject spec, List<String> path, boolean entry) {
		target.getProperties().add(new Prop("id", Kind.LONG, null, null));
		if (entry) {
			target.getProperties().add(new Prop("seq", Kind.INT, null, null));
		}
		locations.put("id", Collections.<String>emptyList());
		JSONObject fields = spec.getJSONObject("fields");
		if (fields != null) {
			for (String field : fields.keySet()) {
				Prop prop = prop(field, fields.getString(field));
				target.getProperties().add(prop);
				locations.put(field, path);
			}
		}
		JSONObject entrySpecs = spec.getJSONObject("entries");
		if (entrySpecs != null) {
			for (String entryName : entrySpecs.keySet()) {
				EntityType itemType = new EntityType(entryName, "t_" + name + "_" + entryName);
				EntryProp entryProp = new EntryProp(entryName);
				entryProp.setItemType(itemType);
				target.getProperties().add(entryProp);
				locations.put(entryName, path);
				entries.put(entryName, entryProp);
				type.getAllEntities().put(entryName, itemType);
				List<String> inner = new ArrayList<>(path);
				inner.add(entryName);
				build(itemType, entrySpecs.getJSONObject(entryName), inner, true);
			}
		}
	}

	private static Prop prop(String field, String spec) {
		String defaultText = null;
		int eq = spec.indexOf('=');
		if (eq >= 0) {
			defaultText = spec.substring(eq + 1);
			spec = spec.substring(0, eq);
		}
		String kind = spec;
		String target = null;
		int colon = spec.indexOf(':');
		if (colon >= 0) {
			kind = spec.substring(0, colon);
			target = spec.substring(colon + 1);
		}
		switch (kind) {
		case "currency":
			return new CurrencyProp(field, target, defaultText);
		case "unit":
			return new UnitProp(field, target, defaultText);
		case "mulref":
			Prop mul = new Prop(field, Kind.MULREF, target, null);
			EntityType rowType = new EntityType(field, "t_" + field);
			rowType.getProperties().add(new Prop("fbasedataid", Kind.REF, target, null));
			mul.setItemType(rowType);
			return mul;
		default:
			return new Prop(field, Kind.valueOf(kind.toUpperCase()), target, defaultText);
		}
	}

	public String getName() {
		return name;
	}

	public MainEntityType getType() {
		return type;
	}

	public JSONObject getJson() {
		return json;
	}

	/** Entry names from the header down to the entry holding this field; null for an unknown field. */
	public List<String> location(String field) {
		return locations.get(field);
	}

	public EntryProp entry(String entryName) {
		return entries.get(entryName);
	}

	public boolean isEntry(String key) {
		return entries.containsKey(key);
	}

	public Map<String, EntryProp> getEntries() {
		return entries;
	}

	/** A section of the file such as controls or operations, as name -> spec text. */
	public Map<String, String> section(String key) {
		Map<String, String> result = new LinkedHashMap<>();
		JSONObject section = json.getJSONObject(key);
		if (section != null) {
			for (String k : section.keySet()) {
				result.put(k, section.getString(k));
			}
		}
		return result;
	}

	public List<String> plugins() {
		List<String> result = new ArrayList<>();
		if (json.containsKey("plugins")) {
			for (Object plugin : json.getJSONArray("plugins")) {
				result.add(plugin.toString());
			}
		}
		return result;
	}
}
