// Stand-in for the host form platform: full-text match filters.
package kd.bos.orm.query.fulltext;

import kd.bos.orm.query.QFilter;

public final class QMatches {

	private QMatches() {
	}

	/** Rows where one of the fields (comma-separated names allowed) contains one of the texts. */
	public static QFilter ftlike(String[] texts, String[] fields) {
		return QFilter.ftlike(texts, fields);
	}
}
