// Stand-in for the after-sales app: the return request form (ocsaa_retorder_req_add), which shows the return order it is given and saves it.
package remote.ocsaa;

import java.util.EventObject;

import host.Meta;
import host.Operations;
import host.Prop;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.occ.ocbase.common.util.OperationResultUtil;

/** Custom param "returnOrderId": the stored return order (ocbsoc_returnorder) shown; save stores the form's values on it (a new one without). */
public class RetOrderReqAddPlugin extends host.FormPlugin {

	private static final String ENTITY = "ocbsoc_returnorder";

	@Override
	public void afterCreateNewData(EventObject e) {
		Object id = getView().getFormShowParameter().getCustomParam("returnOrderId");
		DynamicObject stored = id == null ? null : Store.find(ENTITY, id);
		if (stored != null) {
			copy(stored, getModel().getDataEntity());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		if (!"save".equals(e.getOperateKey())) {
			return;
		}
		DynamicObject form = getModel().getDataEntity();
		DynamicObject bill = Store.find(ENTITY, form.getPkValue());
		bill = bill == null ? new DynamicObject(Meta.of(ENTITY).getType()) : bill;
		copy(form, bill);
		OperationResult result = Operations.execute("save", ENTITY, new Object[] { bill }, null);
		if (result.isSuccess()) {
			copy(Store.find(ENTITY, bill.getPkValue()), form);
			getView().showSuccessNotification("保存成功。");
		} else {
			getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
		}
	}

	/** The values of the fields (and entries, row by row) both objects have. */
	private static void copy(DynamicObject from, DynamicObject to) {
		for (IDataEntityProperty property : to.getDataEntityType().getProperties()) {
			String name = property.getName();
			if (from.getDataEntityType().getProperty(name) == null) {
				continue;
			}
			if (((Prop) property).getKind() == Prop.Kind.ENTRY) {
				DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
				rows.clear();
				for (DynamicObject row : from.getDynamicObjectCollection(name)) {
					DynamicObject copied = new DynamicObject(((Prop) property).getItemType());
					copy(row, copied);
					rows.add(copied);
				}
			} else {
				to.set(name, from.get(name));
			}
		}
	}
}
