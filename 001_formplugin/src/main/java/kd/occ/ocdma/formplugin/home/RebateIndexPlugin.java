/*
 * Drives a mobile navigation page in which each button has a normal variant and a selected variant
 * whose key adds the suffix _s. After binding it caches any channel id passed in, then either
 * embeds the mall form in the show container for a given account type or runs the rebate
 * operation, and last it runs any operation named by the view parameter. Each OpenForm operation
 * except home swaps button visibility and records its key in selectedindex.
 */
package kd.occ.ocdma.formplugin.home;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.OpenForm;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * 返利首页插件
 */
public class RebateIndexPlugin extends OcbaseFormMobPlugin {
	// 选中按钮
	private static final String SELECTED_INDEX = "selectedindex";
	// 选中按钮后缀
	private static final String SUFFIX = "_s";
	// 返利明细按钮
	private static final String OP_REBATE = "rebate";
	// 返利明细导航
	private static final String NV_REBATE = "rebate";
	// 首页导航
	private static final String NV_HOME = "home";

	// 嵌入的迷你表单展示页
	private static final String SHOW = "show";
	//账户类型
	private static final String ACCOUNTTYPE = "accounttype";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		//缓存渠道ID
		Object channelId = this.getParameter("channelId");
		if (channelId != null) {
			// The id is stored as a string in the page cache so that later requests on this page
			// can read it.
			this.getPageCache().put("channelId", String.valueOf(channelId));
		}

		Object accountType = this.getParameter(ACCOUNTTYPE);
		if(StringUtil.isNotNull(accountType)) {
			MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
			mobileBillShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			mobileBillShowParameter.getOpenStyle().setTargetKey(SHOW);
			mobileBillShowParameter.setFormId("ocdma_mall");

			mobileBillShowParameter.setCustomParam(ACCOUNTTYPE, accountType);
			this.getView().showForm(mobileBillShowParameter);
			// Rebate is marked as selected directly rather than through an operation, so no
			// visibility swap runs in this branch.
			this.getModel().setValue(SELECTED_INDEX, OP_REBATE);
		}else {
			// The operation passes through beforeDoOperation, which swaps button visibility for
			// the rebate key.
			this.getView().invokeOperation(OP_REBATE);
		}


		Object view = this.getParameter("view");
		if(StringUtil.isNotNull(view)) {
			// This runs after the account type branch, so an operation named by view is the last
			// one applied.
			this.getView().invokeOperation(view.toString());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if (operate instanceof OpenForm) {
			OpenForm openForm = (OpenForm) operate;
			String key = openForm.getOperateKey();
			// 不是首页，切换按钮选中状态
			if(!NV_HOME.equals(key)) {
				changeButtonVisible(key);
			}
		}
	}

	/**
	 * 修改按钮状态
	 * @param currKey
	 */
	private void changeButtonVisible(String currKey) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// 当前按钮与选中按钮一致，即无修改状态，返回
		String selectedKey = (String) model.getValue(SELECTED_INDEX);
		// The selected index must already hold a key, for example from afterBindData, or this
		// comparison fails on null.
		if(selectedKey.equals(currKey)) {
			return;
		}
		// For example, with rebate selected and current key x, x and rebate_s are hidden, x_s and
		// rebate are shown, and selectedindex then becomes x.
		view.setVisible(false, new String[] {currKey, this.getSelectedStyleKey(selectedKey)});
		// 设置新的选中按钮
		view.setVisible(true, new String[] {this.getSelectedStyleKey(currKey), selectedKey});


		model.setValue(SELECTED_INDEX, currKey);
	}


	/**
	 * 根据key获取对应按钮的选中样式key
	 * @param key
	 * @return
	 */
	private String getSelectedStyleKey(String key) {
		return key + SUFFIX;

	}

}
