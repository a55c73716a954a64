// Stand-in for the channel base-data app: the mobile delivery address picker (ocdbd_channeladdressmobf7), which gives back the address tapped.
package remote.ocdbd;

import java.util.EventObject;

import host.FormPlugin;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;

/** Lists the audited addresses of the channel in custom param "channelid"; tapping one gives back its id and closes. */
public class ChannelAddressMobF7Plugin extends FormPlugin implements RowClickEventListener {

	@Override
	public void registerListener(EventObject e) {
		EntryGrid grid = getControl("entryentity");
		grid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Object channelId = getView().getFormShowParameter().getCustomParam("channelid");
		QFilter filter = new QFilter("orderchannel", "=", channelId == null || channelId.toString().isEmpty() ? 0L : Long.valueOf(channelId.toString()))
				.and("status", "=", "C");
		for (DynamicObject address : Query.load("ocdbd_channeladdress", filter.toArray(), "id")) {
			int row = getModel().createNewEntryRow("entryentity");
			getModel().setValue("addressid", address.getPkValue(), row);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		getView().returnDataToParent(getModel().getEntryRowEntity("entryentity", e.getRow()).getLong("addressid_id"));
		getView().close();
	}
}
