/*
 * A test extension of the sale order mobile hooks: each hook only adds one to its own name's count
 * in a static map, and tests clear the map before opening an order and compare it afterwards.
 */
package kd.occ.ocdma.formplugin.order;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.occ.ocdma.sdk.ISaleOrderMoblie;

/** An extension registered for the tests: counts the hooks called. */
public class CountingSaleOrderMobile implements ISaleOrderMoblie {

	/**
	 * The TreeMap keeps the keys sorted, so toString gives a stable text such as
	 * "{afterCreateNewData=1, beforeSubmit=1}". merge stores 1 on the first call and adds 1 on
	 * later calls.
	 */
	static final Map<String, Integer> CALLS = new TreeMap<>();

	@Override
	public void afterCreateNewData(IDataModel dataModel) {
		CALLS.merge("afterCreateNewData", 1, Integer::sum);
	}

	@Override
	public void beforeBindData(IDataModel datamodel, DynamicObject order) {
		CALLS.merge("beforeBindData", 1, Integer::sum);
	}

	@Override
	public void beforeSubmit(IDataModel datamodel, DynamicObject order) {
		CALLS.merge("beforeSubmit", 1, Integer::sum);
	}
}
