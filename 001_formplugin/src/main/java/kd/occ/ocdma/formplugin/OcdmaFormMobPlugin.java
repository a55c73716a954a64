/*
 * Base for this app's mobile form plugins, giving subclasses shared lookups. It checks that a
 * supply relation exists and is enabled, and finds the default order line type. It also reads the
 * logged-in user's channel and supply relation, warning on the view when either is unset.
 */
package kd.occ.ocdma.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobBusinessPlugin;

public class OcdmaFormMobPlugin extends OcbaseFormMobBusinessPlugin {

	/**
	 * 检查供货关系是否存在,true-存在;false-不存在或禁用
	 */
	protected boolean isSupplyRelationExist(long supplyRelationId) {
		// Both filters must match, so a relation that exists but is disabled also yields false.
		return QueryServiceHelper.exists("ocdbd_channel_authorize",
				new QFilter[] { new QFilter("id", QCP.equals, supplyRelationId),
						new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.toString()) });
	}
	
	protected long getDefaultOrderlinetypeId() {
		DynamicObjectCollection dynObjColl=QueryServiceHelper.query("ocdbd_orderlinetype", "id", new QFilter("isdefault", QCP.equals, "1").toArray());
		// Falls back to a fixed id when CommonUtils.isNull judges the query result null; if
		// several rows are flagged default, the first one returned wins.
		return CommonUtils.isNull(dynObjColl)?1275450144497713152L:dynObjColl.get(0).getLong("id");
	}
	/**
	 * 获取当前登录用户的渠道订货关系ID，未设置时提示并返回0
	 */
	protected long getChannelAuthorize() {
		// The channel is checked before the supply relation, so only the first missing setting is
		// shown; the 0 return tells the caller to stop.
		long channelId = B2BUserHelper.getLoginChannelId();
		if (channelId == 0) {
			getView().showTipNotification("未设置渠道用户，请联系管理员到渠道客户中心-渠道用户设置渠道用户信息！");
			return 0;
		}
		
		long channelAuthorizeId = B2BUserHelper.getLoginSupplyRelationId();
		if (channelAuthorizeId == 0) {
			getView().showTipNotification("未设置渠道订货关系，请联系管理员设置订货关系！");
			return 0;
		}
		
		return channelAuthorizeId;
	}

}
