// Stand-in for the sibling library: adds filters to a base data selection that is about to open.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/** Filters are appended to the ones already set, never replace them. */
public final class F7Utils {

	private F7Utils() {
	}

	public static void addF7Filter(BeforeF7SelectEvent event, QFilter filter) {
		List<QFilter> filters = new ArrayList<>(1);
		filters.add(filter);
		addF7Filter(event, filters);
	}

	public static void addF7Filter(BeforeF7SelectEvent event, List<QFilter> filters) {
		List<QFilter> custom = event.getCustomQFilters();
		if (custom == null) {
			custom = new ArrayList<>();
			event.setCustomQFilters(custom);
		}
		for (QFilter filter : filters) {
			if (filter != null) {
				custom.add(filter);
			}
		}
	}
}
