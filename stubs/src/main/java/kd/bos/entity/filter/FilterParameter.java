// Stand-in for the host form platform: the filters given to a list.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

	private List<QFilter> qFilters = new ArrayList<>();

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}
}
