// Stand-in for the channel base-data app: the mobile goods picker (ocdbd_itemmobf7), which lists goods and gives back the ones chosen.
package remote.ocdbd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import host.FormPlugin;
import host.Paths;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;

/**
 * Lists the goods of custom param "ids" by number, those of "selected" marked as on the order
 * already. "btnok" gives back the ids of the rows selected (Object[] of Long) and closes.
 */
public class ItemMobF7Plugin extends FormPlugin {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Object ids = getView().getFormShowParameter().getCustomParam("ids");
		Object selected = getView().getFormShowParameter().getCustomParam("selected");
		List<Object> offered = ids instanceof Collection ? new ArrayList<Object>((Collection<?>) ids) : new ArrayList<>();
		for (DynamicObject item : Query.load("ocdbd_iteminfo", new QFilter("id", "in", offered).toArray(), "number")) {
			int row = getModel().createNewEntryRow("entryentity");
			getModel().setValue("itemid", item.getPkValue(), row);
			getModel().setValue("onorder", Paths.match(item.getPkValue(), "in", selected), row);
		}
	}

	@Override
	public void click(EventObject e) {
		if (!"btnok".equals(((Control) e.getSource()).getKey())) {
			return;
		}
		List<Object> chosen = new ArrayList<>();
		for (int row : ((EntryGrid) getControl("entryentity")).getSelectRows()) {
			chosen.add(getModel().getEntryRowEntity("entryentity", row).getLong("itemid_id"));
		}
		getView().returnDataToParent(chosen.toArray());
		getView().close();
	}
}
