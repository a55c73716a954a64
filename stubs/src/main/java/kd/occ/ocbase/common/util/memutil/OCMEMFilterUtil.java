// Stand-in for the sibling library: filters of the marketing-expense app.
package kd.occ.ocbase.common.util.memutil;

import kd.bos.orm.query.QFilter;

public final class OCMEMFilterUtil {

	private OCMEMFilterUtil() {
	}

	/** field = value, as a filter array. */
	public static QFilter[] getQFilter(String field, Object value) {
		return new QFilter(field, "=", value).toArray();
	}
}
