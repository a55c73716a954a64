/*
 * Shows the current channel's rebate accounts in three entry tables, one per account type, and
 * opens a flow record form for a chosen row. beforeBindData first resolves the channel id, then
 * calls setAccountList once per type to query accounts and copy them into a table. Every column
 * name in a table ends with that table's number. The three balance buttons switch which table is
 * visible. "buttona", "buttonb" and "buttonc" pass the current row of table 1, 2 or 3 to
 * jumpToFlowRecord, which sends that row's ids to the flow record form as string parameters.
 */
package kd.occ.ocdma.formplugin.rebate;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 反利账户-信息
 */
public class RebateBalanceList extends OcdmaFormMobPlugin {
	
	///应收渠道单据
	public static final String OCSAA_CHANNEL = "ocsaa_channel";
	
	/**
	 * Comma-joined column list for the rebate account query. The ".name" columns feed the supplier
	 * column, and the id columns fill the fields that jumpToFlowRecord reads back later.
	 */
	private static final String selectField;

	static {
		selectField = String.join(",", new String[] {
				"id",
				"receivechannel",
				"receivechannel.name",
				"type",
				"customer",
				"channel",
				"accounttype",
				"org",
				"org.name",
				"setcurrency",
				"balance",
				"occupyamount",
				"availablebalance",
				"updatedatetime"
				});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "incentivebalance", "prepaymentbalance", "costbalance", "buttona", "buttonb", "buttonc"});
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Table 2 is visible first. Tables 1 and 3 are still filled below, so switching tables
		// needs no new query.
		this.getView().setVisible(true, new String[] { "accountlist2" });
		this.getView().setVisible(false, new String[] { "accountlist1" });
		this.getView().setVisible(false, new String[] { "accountlist3" });
		long channelId = getChannelId();
		// Type "A" fills table 1, "C" fills table 2 and "B" fills table 3. The button-to-table
		// pairing in click uses the same numbering.
		setAccountList("A", channelId, 1);
		setAccountList("C", channelId, 2);
		setAccountList("B", channelId, 3);
	}

	private long getChannelId()
	{

		// A channel id cached under "channelId" by the parent view takes precedence; without it,
		// the logged-in channel is used. A cached value that is not numeric makes parseLong throw.
		IPageCache parentPageCache = getView().getParentView().getPageCache();
		String cacheChannelId = parentPageCache.get("channelId");
		long channelId;
		if(cacheChannelId!=null){
			channelId = Long.parseLong(cacheChannelId);
		}else{
			channelId = B2BUserHelper.getLoginChannelId();
		}

		return channelId;
	}

	@Override
	public void click(EventObject evt) {
		// Base click handling runs first. Keys not listed below get nothing further.
		super.click(evt);
		Control control = (Control) evt.getSource();
		String button = control.getKey();
		switch (button) {
			case "incentivebalance":
				this.getView().setVisible(false, new String[] { "accountlist2" });
				this.getView().setVisible(false, new String[] { "accountlist3" });
				this.getView().setVisible(true, new String[] { "accountlist1" });
				break;
			case "prepaymentbalance":
				this.getView().setVisible(false, new String[] { "accountlist1" });
				this.getView().setVisible(false, new String[] { "accountlist3" });
				this.getView().setVisible(true, new String[] { "accountlist2" });
				break;
			case "costbalance":
				this.getView().setVisible(false, new String[] { "accountlist1" });
				this.getView().setVisible(false, new String[] { "accountlist2" });
				this.getView().setVisible(true, new String[] { "accountlist3" });
				break;
			case "buttona":
				this.jumpToFlowRecord(1);
				break;
			case "buttonb":
				this.jumpToFlowRecord(2);
				break;
			case "buttonc":
				this.jumpToFlowRecord(3);
				break;
		}
	}

	private void jumpToFlowRecord(int tableIndex) {
		// This uses the current row of the given table. Each field read below is a column name
		// followed by the table index, for example "channel2.id" for table 2.
		int rowIndex = getModel().getEntryCurrentRowIndex("accountlist" + tableIndex);
		DynamicObject data = getModel().getEntryRowEntity("accountlist" + tableIndex, rowIndex);
		long channelId = data.getLong("channel" + tableIndex + "." + "id");
		long orgId = data.getLong("org" + tableIndex + "." + "id");
		long receiveChannelId = data.getLong("receivechannel" + tableIndex + "." + "id");
		long accountTypeId = data.getLong("accounttype" + tableIndex + "." + "id");
		long customerId = data.getLong("customer" + tableIndex + "." + "id");
		String type = data.getString("type" + tableIndex);
		MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
		mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		mobileBillShowParameter.setFormId("ocdma_flowrecord");
		mobileBillShowParameter.setCustomParam("channelid", channelId + "");
		mobileBillShowParameter.setCustomParam("orgid", orgId + "");
		mobileBillShowParameter.setCustomParam("receivechannelid", receiveChannelId + "");
		mobileBillShowParameter.setCustomParam("accounttypeid", accountTypeId + "");
		mobileBillShowParameter.setCustomParam("customerid", customerId + "");
		// Ids are sent as decimal strings, which RebateFlowList parses back with Long.parseLong. A
		// null or blank type falls back to "A".
		mobileBillShowParameter.setCustomParam("type",  StringUtils.isNotNull(type)?type:"A");
		this.getView().showForm(mobileBillShowParameter);
	}

	private void setAccountList(String accountType, long channelId, int tableIndex) {
		QFilter qFilter = new QFilter("accounttype.accounttype", "=", accountType);
		qFilter.and(new QFilter("channel", "=", channelId));
		// Accounts come newest first, ordered by update time.
		DynamicObjectCollection dynamicCollection = QueryServiceHelper.query("ocdbd_rebateaccount", selectField,
				qFilter.toArray(), "updatedatetime desc");
		IDataModel model = getModel();
		// The table is emptied before each fill so that repeated binds don't stack rows. An empty
		// query result leaves the table empty.
		model.deleteEntryData("accountlist" + tableIndex);
		if (dynamicCollection.isEmpty()) {
			return;
		}
		
		// All rows are created in one batch. The loop uses each returned row index as the position
		// in the query result as well, which relies on the rows of the just-emptied table starting
		// at 0.
		int[] indexes=model.batchCreateNewEntryRow("accountlist"+tableIndex, dynamicCollection.size());
		
		for(int index : indexes) {
			DynamicObject accountInfo = dynamicCollection.get(index);
			
			// Type "B" accounts show the receiving channel's name as the supplier; every other
			// type shows the org's name.
			if ("B".equals(accountInfo.getString("type"))) {
				model.setValue("supplier" + tableIndex, accountInfo.getString("receivechannel.name"), index);	
				
			}else {
				model.setValue("supplier" + tableIndex, accountInfo.getString("org.name"), index);
			}
			model.setValue("channel" + tableIndex, accountInfo.getLong("channel"), index);
			model.setValue("org" + tableIndex, accountInfo.getLong("org"), index);
			model.setValue("receivechannel" + tableIndex, accountInfo.getLong("receivechannel"), index);
			model.setValue("customer" + tableIndex, accountInfo.getLong("customer"), index);
			model.setValue("accounttype" + tableIndex, accountInfo.getLong("accounttype"), index);
			model.setValue("type" + tableIndex, accountInfo.getString("type"), index);
			model.setValue("setcurrency" + tableIndex, accountInfo.getLong("setcurrency"), index);
			model.setValue("availablebalance" + tableIndex, accountInfo.getBigDecimal("availablebalance"), index);
			model.setValue("balance" + tableIndex, accountInfo.getBigDecimal("balance"), index);
			model.setValue("occupyamount" + tableIndex, accountInfo.getBigDecimal("occupyamount"), index);
				
			
		}
	}

}
