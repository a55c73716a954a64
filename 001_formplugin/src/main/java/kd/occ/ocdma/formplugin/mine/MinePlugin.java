/*
 * Backs the portal's personal page for the current channel. On new data it fills the channel from
 * the login context and, if one exists, the authorized supplier, then sets up the pending orders.
 * Lookups for channel and supplier are narrowed in beforeF7Select. propertyChanged sends each new
 * channel and supplier pair to UserInfoHelper.updateLoginCustomer. The supplier depends on the
 * channel, so the channel has to be set first. The order shortcuts open the sale order list inside
 * the parent view and move its bottom bar to sale orders; logout goes to the home index form.
 */
package kd.occ.ocdma.formplugin.mine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 分销渠道门户-首页--我的
 */
public class MinePlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

	private static final String F_channelid = "channelid";// 渠道
	private static final String F_supplierid = "supplierid";// 供货方

	/**
	 * All four keys are registered as click targets. The tapped key is passed unchanged as the
	 * opkey custom parameter, so the opened list knows which shortcut was used.
	 */
	private static final String op_moreorder = "tp_all";// 查看更多单据
	private static final String op_unreceiveorder = "d";// 待收货
	private static final String op_unshiporder = "c";// 待发货
	private static final String op_submitorder = "b";// 待审核

	private static final String op_logout = "logout";// 注销

	/**
	 * Form id of the mobile sale order list that the four order shortcuts open.
	 */
	private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";

	@Override
	public void afterCreateNewData(EventObject e) {
		initUser();
		// 获取当前渠道
		long channelId = B2BUserHelper.getLoginChannelId();
		// The channel comes from the login context here, not from user input.
		this.setValue(F_channelid, channelId, false);
		// 获取授权供货关系
		long supplyRelationId = getChannelAuthorize();
		// A zero id is treated as no supply relation, so the supplier stays empty instead of being
		// set to a zero key.
		if (supplyRelationId != 0) {
			this.setValue(F_supplierid, supplyRelationId, false);
		}
		// 初始化待处理订单
		initOrder();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Lookups on both reference fields are routed to beforeF7Select in this class.
		this.addF7Listener(this, F_channelid, F_supplierid);
		this.addClickListeners(op_moreorder, op_unreceiveorder, op_unshiporder, op_submitorder, op_logout);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// The four order shortcuts share one branch, and only the key that travels as opkey
		// differs.
		switch (key) {
		case op_moreorder:
		case op_submitorder:
		case op_unreceiveorder:
		case op_unshiporder:
			// 从“销售单列表页”打开
			IFormView parentView = this.getView().getParentView();
			MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
			mobileBillShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			// "show" is the key of the parent's container that the list is rendered into.
			mobileBillShowParameter.getOpenStyle().setTargetKey("show");
			mobileBillShowParameter.setFormId(OCDMA_SALEORDER_LIST);
			mobileBillShowParameter.setCustomParam("opkey", key);
			parentView.showForm(mobileBillShowParameter);
			// 处理底栏选中样式
			String currKey = "saleorder";
			String selectedKey = "mine";
			// Each bottom bar tab has a plain key for its unselected look and a key ending in _s
			// for its selected look. Here saleorder and mine_s are hidden while saleorder_s and
			// mine are shown, which moves the highlight from this page to sale orders.
			parentView.setVisible(Boolean.FALSE, new String[] { currKey, selectedKey + "_s" });
			parentView.setVisible(Boolean.TRUE, new String[] { currKey + "_s", selectedKey });
			IDataModel parentViewModel = parentView.getModel();
			parentViewModel.setValue("selectedindex", "saleorder");// 选中底栏（销售单）
			// Sends the parent's changed visibility and model value to the client from this view.
			this.getView().sendFormAction(parentView);
			break;
		case op_logout://注销，跳转到首页（未登陆状态）
			this.logout("ocdma_homeindex");
			break;
		}
	}

	/**
	 * F7选单监听
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Fields other than channel and supplier open their lookup without extra filters.
		String key = e.getProperty().getName();
		switch (key) {
		case F_channelid:
			// 渠道
			List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
			List<QFilter> filters = new ArrayList<>(2);
			filters.add(new QFilter("id", "in", channelIds));
			filters.add(new QFilter("enable", "=", Checked.YES.toString()));
			F7Utils.addF7Filter(e, filters);
			break;
		case F_supplierid:
			// 供货方，根据右上角渠道过滤
			Object channel = this.getModel().getValue(F_channelid);
			// Supplier choices depend on the channel. With no channel set, a tip is shown and the
			// lookup is cancelled, so no unfiltered list opens.
			if (channel == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5f53\u524d\u6e20\u9053\u3002", "MinePlugin_0", "occ-ocdma-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// The channel value is a DynamicObject reference. Its id keeps only enabled supply
			// relations whose orderchannel is that channel.
			QFilter filter = new QFilter("orderchannel", "=", ((DynamicObject) channel).getLong("id"));
			filter.and(new QFilter("enable", "=", "1"));
			F7Utils.addF7Filter(e, filter);
			break;
		}
	}

	/**
	 * 值发生监听
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// While change events are switched off, the handler returns without acting.
		if (!this.triggerChangeEvent) {
			return;
		}
		this.triggerChangeEvent = true;
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		long orderChannelId, supplierId;
		switch (key) {
		case F_channelid:
			// 改变渠道，默认授权的供货关系
			if (newValue != null) {
				orderChannelId = ((DynamicObject) newValue).getLong("id");
				supplierId = UserInfoHelper.getChannelAuthByOrderChannelId(orderChannelId);
				if (supplierId != 0L) {
					this.setValue(F_supplierid, supplierId, false);
				} else {
					this.setValue(F_supplierid, null, false);
				}
				UserInfoHelper.updateLoginCustomer(orderChannelId, supplierId);
			} else {
				// Clearing the channel only shows a tip and leaves the supplier and login context
				// unchanged.
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u5f53\u524d\u6e20\u9053\u3002", "MinePlugin_1", "occ-ocdma-formplugin", new Object[0]));
			}
			break;
		case F_supplierid:
			// 供货方
			Object f7Value = getF7PKValue(F_channelid);
			if (f7Value == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5f53\u524d\u6e20\u9053\u3002", "MinePlugin_0", "occ-ocdma-formplugin", new Object[0]));
				return;
			}
			// Clearing the supplier only shows a tip and does not touch the login context.
			if (newValue == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f9b\u8d27\u65b9\u3002", "MinePlugin_2", "occ-ocdma-formplugin", new Object[0]));
				return;
			}
			orderChannelId = (long) f7Value;
			supplierId = ((DynamicObject) newValue).getLong("id");
			// For example, channel 100 with supplier 200 updates the login customer to the pair
			// (100, 200).
			UserInfoHelper.updateLoginCustomer(orderChannelId, supplierId);
			break;
		}
	}
}
