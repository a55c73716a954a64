// Stand-in for the host form platform: lets a plug-in supply the data provider of a bill list.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private ListDataProvider listDataProvider;

	public BeforeCreateListDataProviderArgs(Object list) {
		super(list);
	}

	public ListDataProvider getListDataProvider() {
		return listDataProvider;
	}

	public void setListDataProvider(ListDataProvider listDataProvider) {
		this.listDataProvider = listDataProvider;
	}
}
