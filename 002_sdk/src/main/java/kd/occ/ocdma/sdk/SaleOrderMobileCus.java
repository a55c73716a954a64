/*
 * Keeps the bazk_deliverydate field in step between the mobile model and the desktop order: a new
 * bill defaults it to the current time, and binding copies it from the order.
 */
package kd.occ.ocdma.sdk;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 销售订单扩展移动端
 * 
 *
 */
public class SaleOrderMobileCus implements ISaleOrderMoblie {

	@Override
	public void afterCreateNewData(IDataModel datamodel) {
		datamodel.setValue("bazk_deliverydate", new Date());
	}

	@Override
	public void beforeBindData(IDataModel datamodel, DynamicObject order) {
		datamodel.setValue("bazk_deliverydate", order.get("bazk_deliverydate"));
	}

	@Override
	public void beforeSubmit(IDataModel datamodel, DynamicObject order) {
		// Copies the mobile value back to the order, overwriting whatever date the order held.
		order.set("bazk_deliverydate", datamodel.getValue("bazk_deliverydate"));
	}
}
