// Stand-in engine: plain-row queries over the store (select paths, aliases, entry rows, filters, order).
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {

	private Query() {
	}

	/** A row of the store with the entry row fixed for a query that selects entry fields. */
	private static final class Match {
		final DynamicObject row;
		final Map<String, DynamicObject> fixed;

		Match(DynamicObject row, Map<String, DynamicObject> fixed) {
			this.row = row;
			this.fixed = fixed;
		}
	}

	/**
	 * Rows holding the selected paths under their alias ("path alias" or the path itself); a
	 * reference gives its id. Selecting an entry's fields gives one row an entry row (a row of
	 * the innermost entry named, for fields of an entry inside an entry).
	 */
	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int limit) {
		return query(entity, select, filters, orderBy, 0, limit);
	}

	/** The same rows from the one at start (0 the first) on, at most limit of them (-1: all). */
	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
		List<String[]> columns = new ArrayList<>();
		List<String> entries = new ArrayList<>();
		Meta meta = Meta.of(entity);
		for (String column : select.split(",")) {
			String[] parts = column.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			String path = parts[0];
			columns.add(new String[] { path, parts.length > 1 ? parts[parts.length - 1] : path });
			List<String> chain = new ArrayList<>();
			String[] steps = path.split("\\.");
			for (int i = 0; i < steps.length - 1 && meta.isEntry(steps[i]); i++) {
				chain.add(steps[i]);
			}
			if (chain.size() > entries.size()) {
				entries = chain;
			}
		}
		List<Match> matches = matches(entity, filters, entries);
		sort(matches, orderBy);
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
		for (Match match : matches.subList(Math.min(start, matches.size()), matches.size())) {
			if (limit >= 0 && result.size() >= limit) {
				break;
			}
			DynamicObject out = new DynamicObject(result.getDynamicObjectType());
			for (String[] column : columns) {
				Object value = Paths.value(match.row, column[0], match.fixed);
				out.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
			result.add(out);
		}
		return result;
	}

	/** Copies of the stored objects that the filters take, in order. */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		List<Match> matches = matches(entity, filters, Collections.<String>emptyList());
		sort(matches, orderBy);
		List<DynamicObject> rows = new ArrayList<>();
		for (Match match : matches) {
			rows.add(match.row);
		}
		return rows;
	}

	private static List<Match> matches(String entity, QFilter[] filters, List<String> entries) {
		List<Match> matches = new ArrayList<>();
		for (DynamicObject row : Store.rows(entity)) {
			List<Map<String, DynamicObject>> contexts = new ArrayList<>();
			fix(row, entries, 0, Collections.<String, DynamicObject>emptyMap(), contexts);
			for (Map<String, DynamicObject> fixed : contexts) {
				if (QFilter.testAll(filters, row, fixed)) {
					matches.add(new Match(row, fixed));
				}
			}
		}
		return matches;
	}

	/** One context a row of each entry down the chain (an entry without rows fixes none). */
	private static void fix(DynamicObject holder, List<String> entries, int level, Map<String, DynamicObject> fixed,
			List<Map<String, DynamicObject>> contexts) {
		if (level == entries.size() || holder.getDynamicObjectCollection(entries.get(level)).isEmpty()) {
			contexts.add(fixed);
			return;
		}
		for (DynamicObject entryRow : holder.getDynamicObjectCollection(entries.get(level))) {
			Map<String, DynamicObject> next = new HashMap<>(fixed);
			next.put(entries.get(level), entryRow);
			fix(entryRow, entries, level + 1, next, contexts);
		}
	}

	private static void sort(List<Match> matches, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<Match> order = null;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
			Comparator<Match> next = (a, b) -> Paths.compare(Paths.value(a.row, words[0], a.fixed), Paths.value(b.row, words[0], b.fixed));
			next = desc ? next.reversed() : next;
			order = order == null ? next : order.thenComparing(next);
		}
		matches.sort(order);
	}
}
