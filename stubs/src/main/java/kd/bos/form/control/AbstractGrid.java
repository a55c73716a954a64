// Stand-in for the host form platform: a grid bound to an entry, shown a page of rows at a time.
package kd.bos.form.control;

public class AbstractGrid extends Control {

	/** The paging state of the grid. */
	public static class GridState {

		private final int pageRows;

		public GridState(int pageRows) {
			this.pageRows = pageRows;
		}

		public Integer getPageRows() {
			return pageRows;
		}
	}

	/** Rows a page: the number after the class in the metadata spec, else 20. */
	protected int pageRows() {
		return arg() != null && arg().matches("\\d+") ? Integer.parseInt(arg()) : 20;
	}

	public GridState getEntryState() {
		return new GridState(pageRows());
	}
}
