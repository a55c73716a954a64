// Stand-in for the host form platform: lets a plug-in supply the data provider of a list.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

	void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
