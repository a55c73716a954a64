package kd.occ.ocdma.sdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 销售订单移动端接口
 * 
 *
 */
public interface ISaleOrderMoblie {

	/**
	 * 创建新单时触发事件
	 * 
	 * @param dataModel 移动端模型
	 */
	void afterCreateNewData(IDataModel dataModel);

	/**
	 * 绑定数据的时候触发事件
	 * 
	 * @param datamodel 移动端模型
	 * @param order 桌面端主表
	 */
	void beforeBindData(IDataModel datamodel, DynamicObject order);

	/**
	 * 提交前触发事件
	 * 
	 * @param datamodel 移动端模型
	 * @param order 桌面端主表
	 */
	void beforeSubmit(IDataModel datamodel, DynamicObject order);

}
