/*
 * Default hook implementation that does nothing: none of the three callbacks reads or changes the
 * mobile model or the desktop order.
 */
package kd.occ.ocdma.sdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 销售订单移动端默认实现（空实现）
 * 
 *
 */
public class SaleOrderMobile implements ISaleOrderMoblie {

	@Override
	public void afterCreateNewData(IDataModel dataModel) {

	}

	@Override
	public void beforeBindData(IDataModel datamodel, DynamicObject order) {

	}

	@Override
	public void beforeSubmit(IDataModel datamodel, DynamicObject order) {

	}
}
