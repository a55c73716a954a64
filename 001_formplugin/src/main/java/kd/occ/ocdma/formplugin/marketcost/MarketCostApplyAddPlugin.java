/*
 * Drives a mobile form for entering a market-cost application, with header fields and a card entry
 * of detail rows, and stores them as an ocmem_marketcost_apply bill. New pages get a bill number
 * from the code rule, the login customer's channel, its settle org and currency, and a budget
 * lookup; edit and view pages are filled from the stored bill whose id arrives in the billId
 * parameter. Detail rows come from a floating ocdma_marketcost_entry form through the close
 * callback, which also keeps the total and the header date range. After the page's save or submit
 * runs, afterDoOperation copies the page into a new or loaded stored bill, saves it and rebuilds
 * its attachments; submit then also runs the stored bill's submit. The page keeps the stored bill
 * id in marketcostid and each stored row id in identry, and these link page data to stored
 * records.
 */
package kd.occ.ocdma.formplugin.marketcost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.BudgetCostsHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.common.util.memutil.OCMEMFilterUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 市场费用申请
 */

public class MarketCostApplyAddPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Control and field keys shared by listener registration, click handling and property changes.
	 */
	public static final String NEWENRTY = "newenrty";
	public static final String DELETEICON = "deleteicon";
	public static final String TOTALAMOUNT = "totalamount";
	public static final String REIMBURSEWAY = "reimburseway";
	public static final String ACCOUNTTYPE = "accounttype";

	/**
	 * Header fields copied one by one from the page into the stored bill by SetSaveObjectValue and
	 * setModifyObjectValue, so a header field left out here is not stored; initInfo sets the same
	 * fields back separately, so the two lists must stay in step.
	 */
	public static String[] headFields = { "billno", "billdate", "expensetype", "billstatus", "paymenthod", "dept", "settleorgid",
			"orderchannel", "budget", "number", "begindate", "enddate", "reason", "currency",
			"totalamount", "reimburseway", "accounttype" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { NEWENRTY, DELETEICON });
		// beforeF7Select narrows the lookups of these three fields.
		addF7Listener(this, new String[] { "orderchannel", "expensetype", ACCOUNTTYPE });
		// Clicking a card row reopens the detail form in edit status through entryRowClick.
		CardEntry billList = this.getControl("entryentity");
		billList.addRowClickListener(this);

	}

	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		String key = arg.getProperty().getName();
		switch (key) {
		case "orderchannel":
			// Only channels linked to the current user that also have a customer are offered.
			setNewCustomerFilter(arg);
			break;
		case "expensetype":
			arg.getCustomQFilters();
			// Expense types are limited to those named by enabled ocdbd_billconfig records; with
			// no such record the id filter is built over an empty set.
			QFilter[] filter = OCMEMFilterUtil.getQFilter("enable", EnableStatusEnum.ENABLE.getValue());
			DynamicObjectCollection bcc = QueryServiceHelper.query("ocdbd_billconfig", "expensetype", filter);
			Set<Object> set = new HashSet<Object>(bcc.size());
			for (int i = 0; i < bcc.size(); i++) {
				set.add(bcc.get(i).get("expensetype"));
			}
			
			F7Utils.addF7Filter(arg, new QFilter("id", QCP.in, set));
			
			break;	
		case ACCOUNTTYPE:
			// Only account type B is offered, which matches reimburseway B, the only way under
			// which propertyChanged keeps an account type.
			QFilter accountTypeFilter = new QFilter("accounttype", QCP.equals,"B");
			arg.getCustomQFilters().add(accountTypeFilter);
			break;      
		default:
			break;
		}
	}

	/**
	 * 设置默认值
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Edit and view both load the stored bill named by the billId parameter and skip every
		// default below, including drawing a new bill number.
		if (this.isEdit()) {
			String billId = (String) this.getParameter("billId");
			this.initInfo(billId);
			return;
		}
		if (this.isView()) {
			String billId = (String) this.getParameter("billId");
			this.initInfo(billId);
			return;
		}
		// A new page gets the next bill number from the code rule before anything is stored.
		this.useCodeRule();
		Set<Object> adminSet = UserUtil.getAdminOrgIDs();
		if (!adminSet.isEmpty() && adminSet.size() > 0) {
			// The first id the set yields becomes the dept; with several admin orgs the choice
			// follows the set's iteration order.
			Object[] ids = adminSet.toArray();
			this.getModel().setValue("dept", ids[0]);
		}
		// A login customer id of 0 means no channel is known, so channel, settle org, currency and
		// budget stay unset.
		long CustomerChannelId = UserInfoHelper.getLoginCustomerId();
		if (CustomerChannelId != 0) {
			this.getModel().setValue("orderchannel", BusinessDataServiceHelper.loadSingle(CustomerChannelId, "ocdbd_channel"));
			// Order matters: settle org and currency are read from the channel just set, and the
			// budget lookup needs the currency set right before it.
			customerChanged();
			this.setCurrency();
			beforeBudgetCompare();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (isEdit() || isView()) {
			// Attachments belong to the stored bill whose id is kept in marketcostid, so they are
			// read from there and bound to the panel.
			Object billId = this.getModel().getDataEntity().get("marketcostid");
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ocmem_marketcost_apply", billId,
					"attachmentpanel");
			AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
			attachmentPanel.bindData(attachments);
		}
	}

	/**
	 * 单据体行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		// Opens the detail form in edit status; showEntryView passes only the expense type and
		// channel ids, not the clicked row's data.
		showEntryView(OperationStatus.EDIT);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		// On save the budget fields are refreshed, but a shortfall does not stop the save.
		if (ifBudget() && StringUtils.equals(key, "save")) {
			BudgetBalanceSheetCompare();
		}
		// On submit a false result, from either no matching budget record or an available amount
		// below the total, cancels the operation with a message.
		if (ifBudget() && StringUtils.equals(key, "submit")) {
			Boolean rs = BudgetBalanceSheetCompare();
			if (!rs) {
				this.getView().showMessage("当前余额不足，请联系财务调整预算后再提交");
				e.setCancel(true);
				return;
			}
		}

	}

	/**
	 * 数据初始化
	 */
	private void initInfo(String billId) {
		// Copies the stored bill into the page: header fields one by one, then each stored row
		// into a new card row.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "ocmem_marketcost_apply");
		// marketcostid receives the id as a string here; afterDoOperation reads it back as a long
		// and treats 0 as not yet stored.
		this.setValue("marketcostid", billId);
		this.setValue("billno", bill.get("billno"));
		this.setValue("billdate", bill.get("billdate"));
		this.setValue("expensetype", bill.get("expensetype"));
		this.setValue("paymenthod", bill.get("paymenthod"));
		this.setValue("dept", bill.get("dept"));
		this.setValue("settleorgid", bill.get("settleorgid"));
		this.setValue("orderchannel", bill.get("orderchannel"));
		this.setValue("budget", bill.get("budget"));
		this.setValue("number", bill.get("number"));
		this.setValue("begindate", bill.get("begindate"));
		this.setValue("enddate", bill.get("enddate"));
		this.setValue("reason", bill.get("reason"));
		this.setValue("currency", bill.get("currency"));
		this.setValue("billstatus", bill.get("billstatus"));
		this.setValue("totalamount", bill.get("totalamount"));
		this.setValue("reimburseway", bill.get("reimburseway"));
		this.setValue("accounttype", bill.get("accounttype"));

		DynamicObjectCollection sourceEntries = bill.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection targetEntry = this.getModel().getEntryEntity("entryentity");

		for (DynamicObject sourceEntry : sourceEntries) {
			DynamicObject newEntry = targetEntry.addNew();
			EntryGrid entryGrid = this.getControl("entryentity");
			List<FieldEdit> listFeEdits = entryGrid.getFieldEdits();
			entryGrid.getCollapseFields();
			// Only keys that have a field edit on the entry grid are copied, so a stored entry
			// field without an edit is not shown.
			for (FieldEdit fieldEdit : listFeEdits) {
				String key = fieldEdit.getKey();
				newEntry.set(key, sourceEntry.get(key));
			}
			// identry keeps the stored row's id, which setModifyObjectValue uses to keep, update
			// or delete stored rows.
			newEntry.set("identry", sourceEntry.get("id"));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "orderchannel":
			// A new channel resets settle org and currency from it, then the budget lookup reruns
			// with them.
			customerChanged();
			this.setCurrency();
			beforeBudgetCompare();
			break;
		case "billdate":// 请款日期
			// Date, expense type and dept are inputs of the budget query, so a change to any of
			// them reruns it.
			beforeBudgetCompare();
			break;
		case "expensetype":// 费用类型
			beforeBudgetCompare();
			break;
		case "dept":
			beforeBudgetCompare();
			break;
		case REIMBURSEWAY:
			// The first change's new value decides: way A keeps the payment method, way B keeps
			// the account type, and any other value clears both; switching to B, for example,
			// clears paymenthod and keeps accounttype.
			String reimburseWay = (String) e.getChangeSet()[0].getNewValue();
			if (!StringUtils.equals(reimburseWay, "A")) {
				this.setValue("paymenthod", null);
			}
			if (!StringUtils.equals(reimburseWay, "B")) {
				this.setValue(ACCOUNTTYPE, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 操作控件的按鈕点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		// 单据体添加点击事件
		case NEWENRTY:
			showEntryView(OperationStatus.ADDNEW);
			break;
		case DELETEICON:
			// The current row of the card is deleted; the new total is computed before the delete
			// because setSubTotalamount reads that row's amount.
			int row = this.getModel().getEntryCurrentRowIndex("entryentity");
			BigDecimal totalamount = setSubTotalamount(row);
			this.getModel().deleteEntryRow("entryentity", row);
			// A total of 500 with a deleted row of 120, for example, leaves 380.
			this.getModel().setValue(TOTALAMOUNT, totalamount);
			this.getView().updateView(TOTALAMOUNT);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加明细
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// A null return means the detail form closed without data, so nothing changes.
		if (returnData != null) {
			DynamicObject returnDataEntity = (DynamicObject) returnData;
			// Every returned detail is appended as a new row, including when the form was opened
			// from a row click in edit status.
			int row = this.getModel().createNewEntryRow("entryentity");
			this.setEntryCallBackValue(returnDataEntity, row);
			BigDecimal amount = returnDataEntity.getBigDecimal("amount");
			// The total grows by the returned amount, for example 380 plus 120 gives 500.
			this.setValue(TOTALAMOUNT, this.getModel().getDataEntity().getBigDecimal(TOTALAMOUNT).add(amount));
			// Runs after the new row is filled so the header date range takes its dates into
			// account.
			this.setHeadFieldBeginAndEndDate(returnDataEntity);

			updateViewOfHeadAndEntryField(row);
		}
	}

	/**
	 * 更新界面上单据头字段和单据体的值
	 */
	public void updateViewOfHeadAndEntryField(int row) {
		// Refreshes the header total and date range and the given row's amount and dates after the
		// model changes made in the callback.
		this.getView().updateView(TOTALAMOUNT);
		this.getView().updateView("begindate");
		this.getView().updateView("enddate");
		this.getView().updateView("amount", row);
		this.getView().updateView("entrybegindate", row);
		this.getView().updateView("entryenddate", row);
	}

	/**
	 * 设置开始日期和结束日期
	 */
	private void setHeadFieldBeginAndEndDate(DynamicObject returnDataEntity) {
		// Scans every row, the new one included, for the earliest entrybegindate and the latest
		// entryenddate, seeded with the returned detail's dates; rows running 1st–10th and
		// 5th–20th give begindate the 1st and enddate the 20th.
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		Date minDate = returnDataEntity.getDate("entrybegindate");
		Date maxDate = returnDataEntity.getDate("entryenddate");
		for (DynamicObject entry : entries) {
			Date entryBeginDate = entry.getDate("entrybegindate");
			Date entryEndDate = entry.getDate("entryenddate");
			// A null seed takes this row's date; later comparisons rely on the row dates being
			// set.
			if (minDate == null) {
				minDate = entryBeginDate;
			} else {
				minDate = (entryBeginDate.compareTo(minDate)) < 0 ? entryBeginDate : minDate;
			}
			if (maxDate == null) {
				maxDate = entryEndDate;
				// continue skips only the end-date comparison for this row, since the begin date
				// was already handled above.
				continue;
			}
			maxDate = (entryEndDate.compareTo(maxDate)) > 0 ? entryEndDate : maxDate;
		}
		this.setValue("begindate", minDate);
		this.setValue("enddate", maxDate);
	}

	/**
	 * 操作后处理逻辑
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// 保存数据
		long id = dataEntity.getLong("marketcostid");
		switch (key) {
		case "save":
			if (id == 0) {
				// A new stored bill is built from the entity metadata and saved, and its id is
				// written back so later saves take the update branch.
				DynamicObject saveObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("ocmem_marketcost_apply"));
				this.SetSaveObjectValue(dataEntity, saveObject);
				Object pkValue = this.saveObject(saveObject);
				this.getModel().setValue("marketcostid", pkValue);
				// setEntryId writes the stored row ids into identry so a later update can match
				// rows.
				this.setEntryId(pkValue);
				this.dealWithAttachment(pkValue);
				this.getView().updateView("entryentity.identry");
				this.getView().updateView("marketcostid");
			} else {
				// Stored rows are matched and updated, then stored attachments are removed and
				// uploaded again from the panel.
				DynamicObject loadObject = BusinessDataServiceHelper.loadSingle(id, "ocmem_marketcost_apply");
				this.setModifyObjectValue(dataEntity, loadObject);
				this.saveObject(loadObject);
				this.dealWithModifyAttachment(id);
			}
			this.getView().showSuccessNotification("保存成功。");
			break;
		case "submit":
			// The bill is saved first, so that submit has a primary key to act on and takes the
			// changes made on the page.
			if (id == 0) {
				DynamicObject saveObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("ocmem_marketcost_apply"));
				this.SetSaveObjectValue(dataEntity, saveObject);
				Object pkValue = this.saveObject(saveObject);
				this.getModel().setValue("marketcostid", pkValue);
				// Unlike the save branch, this branch does not write stored row ids back into
				// identry.
				this.dealWithAttachment(pkValue);
				this.getView().updateView("marketcostid");
				// A failing save or submit throws, so the status and notice below are reached only
				// after both succeed.
				this.submitObject(pkValue);
			} else {
				DynamicObject loadObject = BusinessDataServiceHelper.loadSingle(id, "ocmem_marketcost_apply");
				this.setModifyObjectValue(dataEntity, loadObject);
				this.saveObject(loadObject);
				this.dealWithModifyAttachment(id);
				this.submitObject(id);
			}
			// billstatus B is set on the page after the stored bill's submit succeeded.
			this.getModel().setValue("billstatus", "B");
			this.getView().showSuccessNotification("提交成功。");
			break;
		default:
			break;
		}
	}

	/**
	 * 设置id值，标记该数据已生成市场费用申请单
	 */
	private void setEntryId(Object pkValue) {
		// Reloads the stored bill and copies each stored row's id into the page row with the same
		// index, pairing rows by position; the loop runs over the page's row count.
		DynamicObject OcmemBill = BusinessDataServiceHelper.loadSingle(pkValue, "ocmem_marketcost_apply");
		DynamicObjectCollection entries = OcmemBill.getDynamicObjectCollection("entryentity");

		int size = this.getModel().getEntryRowCount("entryentity");

		for (int i = 0; i < size; i++) {
			this.getModel().setValue("identry", entries.get(i).get("id"), i);
		}
	}

	/**
	 * 将页面值设置到数据库实体对像里面，以便保存和提交
	 */
	private void SetSaveObjectValue(DynamicObject source, DynamicObject target) {
		// Fills a new stored bill: header fields from headFields, company from the dept, creator
		// and execution status A, then one new stored row per page row.
		if (source != null) {
			for (String str : headFields) {
				target.set(str, source.get(str));
			}
			// 管理组织归属公司
			long deptId = source.getLong("dept_id");
			// The company is set only when a non-zero company id is found for the dept; otherwise
			// it stays unset.
			Long companyId = OrgUtil.initCompanyByDept(deptId);
			if (companyId != null && companyId != 0) {
				DynamicObject company = BusinessDataServiceHelper.loadSingle(companyId, "bos_adminorg");
				target.set("company", company);
			}

			// The creator is the user of the current request.
			long userId = RequestContext.get().getCurrUserId();
			target.set("creator_id", userId);
			target.set("execstatus", "A");

			DynamicObjectCollection entries = source.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection targetEntries = target.getDynamicObjectCollection("entryentity");
			DynamicObjectType type = targetEntries.getDynamicObjectType();
			if (entries != null && entries.size() > 0) {
				int size = entries.size();
				// identry is left out of the copied keys, so a new stored row gets its own id.
				List<String> keys = this.getEntryFieldNameKeys();
				for (int i = 0; i < size; i++) {
					DynamicObject sourceEntry = entries.get(i);
					DynamicObject targetEntry = new DynamicObject(type);
					for (String str : keys) {
						targetEntry.set(str, sourceEntry.get(str));
					}
					targetEntries.add(targetEntry);
				}
			}
		}
	}

	/**
	 * 处理附件
	 */
	private void dealWithAttachment(Object pkValue) {
		// Panel attachments are first saved as temporary attachments of the stored bill; each page
		// entry then receives the stored file id as its url, and the list is uploaded to the
		// stored bill's panel.
		Map<String, Object> attachmentMap = new HashMap<>();
		// 提取attachmentpanel附件控件的信息
		// 先获取附件控件对象
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");

		// 获取控件中的附件信息
		List<Map<String, Object>> pageListMap = attachmentPanel.getAttachmentData();
		if (pageListMap != null && pageListMap.size() > 0) {
			attachmentMap.put("attachmentpanel", pageListMap);
			DynamicObjectCollection dynamicObjects = AttachmentServiceHelper.saveTempAttachments("ocmem_marketcost_apply", pkValue, "ocmem",
					attachmentMap);
			// 构造名字大小映射
			/* value是附件动态对象 */
			Map<String, DynamicObject> attachmentNameMap = dynamicObjects.stream()
					.collect(Collectors.toMap(r -> r.getString("fattachmentname") + r.getString("fattachmentsize"), r -> r, (s1, s2) -> s1));

			for (Map<String, Object> map : pageListMap) {
				StringBuilder sb = new StringBuilder();
				sb.append(map.get("name"));
				sb.append(map.get("size"));
				String key = sb.toString();
				// Each page entry is looked up by the same name-and-size key, so every page entry
				// expects a stored record with that key.
				Object url = attachmentNameMap.get(key).get("ffileid");
				map.put("url", url);
			}
			AttachmentServiceHelper.upload("ocmem_marketcost_apply", pkValue, "attachmentpanel", pageListMap);
		}
	}

	/**
	 * 处理修改时的附件
	 */
	private void dealWithModifyAttachment(Object pkValue) {
		// 先获取附件控件对象
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		// 获取控件中的附件信息
		attachmentPanel.getAttachmentData();
		// 先删除附件服务下所关联的附件
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ocmem_marketcost_apply", pkValue, "attachmentpanel");
		// Every attachment already on the stored bill is removed, then the panel's current list is
		// stored again, so removals made on the page carry over.
		for (Map<String, Object> map : attachments) {
			Object uid = map.get("uid");
			AttachmentServiceHelper.remove("ocmem_marketcost_apply", pkValue, uid);
		}
		this.dealWithAttachment(pkValue);
	}

	/**
	 * 获取单据体字段Key
	 */
	private List<String> getEntryFieldNameKeys() {
		// Entry field keys come from the card's field edits, leaving out identry so a stored row
		// id is never copied over by page data.
		CardEntry cardEntry = this.getView().getControl("entryentity");
		List<FieldEdit> listFieldEdits = cardEntry.getFieldEdits();
		return listFieldEdits.stream().filter(r -> !r.getKey().equals("identry")).map(r -> r.getKey())
				.collect(Collectors.toList());
	}

	/**
	 * 将页面设置了要修改字段值设置到从数据库查出来的对像中
	 */
	private void setModifyObjectValue(DynamicObject source, DynamicObject target) {
		if (source != null) {
			for (String str : headFields) {
				target.set(str, source.get(str));
			}
			DynamicObjectCollection sourceEntries = source.getDynamicObjectCollection("entryentity");
			if (sourceEntries != null) {
				DynamicObjectCollection targetEntries = target.getDynamicObjectCollection("entryentity");
				// Rows already stored carry their database id in identry, while rows added on the
				// page have identry 0. Stored rows whose id no longer appears on the page are
				// deleted here, all of them when the page has no rows left.
				Set<Long> idSet = sourceEntries.stream().map(r -> r.getLong("identry")).collect(Collectors.toSet());
				Iterator<DynamicObject> iterator = targetEntries.iterator();
				while (iterator.hasNext()) {
					DynamicObject deleteObj = iterator.next();
					if (!idSet.contains(deleteObj.get("id"))) {
						iterator.remove();
					}
				}
				// After the deletions, kept stored rows are overwritten by page rows in index
				// order, and page rows past their count become new stored rows; stored ids 11, 12,
				// 13 and page rows 12, 13 and a new one leave 12 and 13, which receive page rows 0
				// and 1, while page row 2 is added.
				List<String> keys = this.getEntryFieldNameKeys();
				int targetsize = targetEntries.size();
				for (int i = 0; i < sourceEntries.size(); i++) {
					DynamicObject sourceEntry = sourceEntries.get(i);
					if (i < targetsize) {
						DynamicObject targetEntry = targetEntries.get(i);
						for (String str : keys) {
							targetEntry.set(str, sourceEntry.get(str));
						}
					} else {
						DynamicObject targetEntry = targetEntries.addNew();
						for (String str : keys) {
							targetEntry.set(str, sourceEntry.get(str));
						}
					}
				}
			}
		}
	}

	/**
	 * 保存方法
	 */
	public Object saveObject(DynamicObject saveObj) {
		// Runs the platform save on one bill with warnings and interaction prompts ignored and
		// strict validation on; on failure it throws with the result message followed by each
		// error or validation message, so callers continue only after success.
		OperateOption saveOption = OperateOption.create();
		// 忽略警告参数
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		// 忽略交互提示
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		// 用来设置操作使用严格方案
		saveOption.setVariableValue("strictvalidation", String.valueOf(true));
		// 获取操作结果
		OperationResult saveResult = SaveServiceHelper.saveOperate("ocmem_marketcost_apply", new DynamicObject[] { saveObj }, saveOption);

		if (!saveResult.isSuccess()) {
			StringBuilder errMessage = new StringBuilder("市场费用申请单保存失败：");
			errMessage.append(saveResult.getMessage());
			for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
				errMessage.append(errInfo.getMessage());
			}
			throw new KDBizException(errMessage.toString());
		}
		// Returns the first saved primary key, the key of the one bill passed in.
		return saveResult.getSuccessPkIds().get(0);
	}

	/**
	 * 提交方法
	 */
	public void submitObject(Object pkValue) {
		// Runs the stored bill's submit operation by id with the same options, throwing with the
		// combined messages on failure.
		OperateOption submitOption = OperateOption.create();
		// 忽略警告参数
		submitOption.setVariableValue("ignorewarn", String.valueOf(true));
		// 忽略交互提示
		submitOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		// 用来设置操作使用严格方案
		submitOption.setVariableValue("strictvalidation", String.valueOf(true));

		// 获取操作结果
		OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ocmem_marketcost_apply", new Object[] { pkValue },
				submitOption);

		if (!submitResult.isSuccess()) {
			StringBuilder detailMessage = new StringBuilder("市场费用申请单提交失败：");
			detailMessage.append(submitResult.getMessage());
			for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
				detailMessage.append(errInfo.getMessage());
			}
			throw new KDBizException(detailMessage.toString());
		}
	}

	/**
	 * 将返回值设置到指定行
	 */
	private void setEntryCallBackValue(DynamicObject returnDataEntity, int row) {
		// Copies every card field except identry from the returned detail into the given row, so a
		// new row has no stored row id until setEntryId fills it.
		if (returnDataEntity != null) {
			List<String> keys = this.getEntryFieldNameKeys();
			for (String field : keys) {
				this.setValue(field, returnDataEntity.get(field), row);
			}
		}
	}

	/**
	 * 生成单据编号
	 */
	public void useCodeRule() {

		// A blank ocmem_marketcost_apply object is used only to find the code rule and draw a
		// number, which goes into billno before anything is stored.
		DynamicObject DT = BusinessDataServiceHelper.newDynamicObject("ocmem_marketcost_apply");

		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(DT.getDataEntityType().getName(), DT, null);
		String billno = CodeRuleServiceHelper.getNumber(codeRuleInfo, DT);
		this.getModel().setValue("billno", billno);
	}

	/**
	 * 客户筛选
	 */
	private void setNewCustomerFilter(BeforeF7SelectEvent arg) {
		// Two queries: the current user's ocdbd_channeluser records give owner channel ids, then
		// only those channels that have a customer are kept; the event's custom filter list is set
		// to this single id filter.
		String userId = RequestContext.get().getUserId();
		// The request context gives the user id as a string, which is parsed to a long for the
		// query.
		QFilter userFilter = new QFilter("sysuser", QCP.equals, Long.parseLong(userId));

		DynamicObject[] queryObjects = BusinessDataServiceHelper.load("ocdbd_channeluser", "id,owner", new QFilter[] { userFilter });
		Set<Long> ids = new HashSet<>(queryObjects.length);
		if (queryObjects != null && queryObjects.length > 0) {
			for (DynamicObject eachone : queryObjects) {
				ids.add((Long) eachone.get("owner_id"));
			}
		}

		DynamicObject[] channelObjects = BusinessDataServiceHelper.load("ocdbd_channel", "id,customer", new QFilter[] { new QFilter("id", "in", ids) });
		Set<Long> idsFilter = new HashSet<>(channelObjects.length);
		for (DynamicObject eachone : channelObjects) {
			if (eachone.get("customer") != null) {
				idsFilter.add(eachone.getLong("id"));
			}
		}

		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("id", "in", idsFilter));
		arg.setCustomQFilters(list);
	}

	/**
	 * 客户改变
	 */
	private void customerChanged() {
		setSettleOrg(this.getF7Value("orderchannel"));
	}

	/**
	 * 设置结算组织
	 */
	private void setSettleOrg(DynamicObject customerDynObj) {
		// The settle org is the company found for the channel's sales org; with no channel, or no
		// company found, it is cleared.
		Object settleorgId = null;
		if (customerDynObj != null) {
			DynamicObject saleOrgDynObj = customerDynObj.getDynamicObject("saleorg");
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"), Boolean.FALSE, Boolean.TRUE);
			if (!CollectionUtils.isEmpty(map)) {
				settleorgId = map.get("id");
			}
		}
		this.setValue("settleorgid", settleorgId);
	}

	/**
	 * 设置币别
	 */
	private void setCurrency() {
		// The currency follows the chosen channel and is cleared when no channel is set.
		DynamicObject orderChannel = this.getF7Value("orderchannel");
		this.setValue("currency", orderChannel == null ? null : orderChannel.get("currency"));
	}

	/**
	 * 明细添加
	 * 
	 * @param status 操作类型
	 */
	private void showEntryView(OperationStatus status) {
		// The floating detail form receives the expense type and channel ids as string parameters
		// when they are set; its close callback is keyed ocdma_marketcost_entry and is handled in
		// closedCallBack.
		MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
		// 显示类型
		mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		mobileBillShowParameter.setFormId("ocdma_marketcost_entry");
		mobileBillShowParameter.setStatus(status);
		Object expensetype = this.getF7PKValue("expensetype");
		if (expensetype != null) {
			mobileBillShowParameter.setCustomParam("expensetypeId", String.valueOf(this.getF7PKValue("expensetype")));
		}

		Object orderChannel = this.getF7PKValue("orderchannel");
		if (orderChannel != null) {
			mobileBillShowParameter.setCustomParam("orderchannel", String.valueOf(this.getF7PKValue("orderchannel")));
		}
		mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, "ocdma_marketcost_entry"));
		this.getView().showForm(mobileBillShowParameter);
	}

	/**
	 * 减去当前条目金额
	 */
	private BigDecimal setSubTotalamount(int row) {
		// Returns the header total minus the given row's amount without changing the model; click
		// writes the result back.
		DynamicObject bill = this.getModel().getDataEntity();
		BigDecimal totalamount = bill.getBigDecimal(TOTALAMOUNT);
		DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);
		BigDecimal amount = entry.getBigDecimal("amount");
		return totalamount.subtract(amount);
	}

	/**
	 * 预算余额判断
	 */
	public Boolean BudgetBalanceSheetCompare() {
		// 清空预算余额和编号
		this.getModel().setValue("budget", null);
		// Budget and number are cleared first, so a skipped or unmatched lookup leaves them empty.
		this.getModel().setValue("number", null);
		Boolean status = true;
		Date billdate = (Date) this.getModel().getValue("billdate");// 请款日期
		DynamicObject org = (DynamicObject) this.getModel().getValue("dept");// 管理组织
		DynamicObject expensetype = (DynamicObject) this.getModel().getValue("expensetype");// 费用类型
		DynamicObject orderchannel = (DynamicObject) this.getModel().getValue("orderchannel");// 客户
		BigDecimal totalamount = (BigDecimal) this.getModel().getValue(TOTALAMOUNT);// 合计金额
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");// 币别

		// An expense type that is not budget controlled returns true without any lookup.
		Boolean ifbudget = expensetype.getBoolean("ifbudget");// 是否预算控制
		Long orgId = org.getLong("id");
		Long channelId = orderchannel.getLong("id");

		// 费用类型是否预算控制
		if (!ifbudget) {
			return true;
		}

		// 看维度控制方式
		String control = expensetype.getString("control");

		// 控制方式不含1时不按组织控制，不含2时不按渠道控制
		if (!control.contains("1")) {
			// With control "1", for example, the query uses the dept id and channel 0.
			orgId = 0L;
		}

		if (!control.contains("2")) {
			channelId = 0L;
		}

		// Finds the budget record for org, channel, currency, expense type and bill date; with
		// none found it returns false and shows no budget values.
		DynamicObject budgetCostsInfo = BudgetCostsHelper.queryBudgetCostsInfo(orgId, channelId, currency.getLong("id"),
				expensetype.getLong("id"), billdate);
		if (budgetCostsInfo == null) {
			return false;
		}

		BigDecimal availableamount = budgetCostsInfo.getBigDecimal("availableamount");
		this.getModel().setValue("budget", availableamount);
		this.getModel().setValue("number", budgetCostsInfo.getString("number"));

		// The result is false only when the available amount is below the total; 500 available
		// against a 500 total passes.
		if (availableamount.compareTo(totalamount) < 0) {
			status = false;
		}
		this.getView().updateView("budget");
		this.getView().updateView("number");
		return status;
	}
	
	/**
	 * Resets budget to zero, then runs the full check only when bill date, dept, expense type and
	 * channel are all set and the expense type is budget controlled; otherwise it returns true and
	 * the budget stays zero.
	 */
	private Boolean beforeBudgetCompare() {
		// 预算余额默认值为0
		this.getModel().setValue("budget",BigDecimal.ZERO);	
		
		// 计算先决条件是否足够
		Object billdate = this.getModel().getValue("billdate");// 请款日期
		Object org = this.getModel().getValue("dept");// 管理组织
		Object expensetype = this.getModel().getValue("expensetype");// 费用类型
		Object orderchannel = this.getModel().getValue("orderchannel");// 客户
		if(billdate!=null && org!=null && expensetype!=null && orderchannel!=null &&  ((DynamicObject) expensetype).getBoolean("ifbudget")) {			
			return BudgetBalanceSheetCompare();
		}
		return true;
	}

	/**
	 * Reads the expense type's ifbudget flag; beforeDoOperation checks it before each budget
	 * comparison on save and submit.
	 */
	private boolean ifBudget() {
		DynamicObject expensetype = (DynamicObject) this.getModel().getValue("expensetype");// 费用类型
		Boolean ifbudget = expensetype.getBoolean("ifbudget");// 是否预算控制
		if (ifbudget) {
			return true;
		}
		return false;
	}
}
