/*
 * Mobile home page that switches bottom tabs by running open-form operations named after tab keys.
 * After binding, it opens the order tab when launched from the order-add page and otherwise the
 * home tab. Before each open-form operation it swaps which controls are visible for the old and
 * new tabs. It tracks the active tab in the selectedindex model field and sets the cart badge
 * after new data is created.
 */
package kd.occ.ocdma.formplugin.home;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.OpenForm;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * 首页界面
 *
 */
public class HomeIndexPlugin extends OcdmaFormMobPlugin {

	public static final String SELECTED_INDEX = "selectedindex";
	public static final String KEY_HOME = "home";
	public static final String KEY_SALEORDER = "saleorder";
	public static final String KEY_MALL = "mall";
	public static final String KEY_CART = "cart";
	public static final String KEY_MINE = "mine";
	/**
	 * Appended to a tab key to name its selected-style control, e.g. mall becomes mall_s.
	 */
	public static final String SUFFIX = "_s";
	private static final String page_saleorder_add = "ocdma_saleorder_add";

	private String getSelectedStyleKey(String key){
		return key + SUFFIX;
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		setCartBadgeInfo();
	}
	
	/**
	 * 根据来源页面打开对应的底部页签：来自订单新增页时打开订单，否则打开首页
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Map<String, Object> customParams = fsp.getCustomParams();
		// fromPage is a custom parameter set by whoever opened this page; when absent, the home
		// tab opens.
		Object fromPage = customParams.get("fromPage");
		if (StringUtil.isNotNull(fromPage) && page_saleorder_add.equals(fromPage.toString())) {
			this.getView().invokeOperation(KEY_SALEORDER);
		}else {
			this.getView().invokeOperation(KEY_HOME);	
		}
		

	}
	
	/**
	 * 底部Tab切换时，设置图片组件的显示/隐藏功能。
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		// Only open-form operations count as tab switches; other operations pass through
		// unchanged.
		if(source instanceof OpenForm){
			OpenForm openForm = (OpenForm)source;
			String key = openForm.getOperateKey();
			changeButtonVisible(key);
		}
	}
	
	private void changeButtonVisible(String currKey){
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String selectedKey = (String)model.getValue(SELECTED_INDEX);
		// Re-selecting the active tab changes nothing.
		if(selectedKey.equals(currKey)){
			return;
		}
		// Example: with home selected and mall clicked, mall and home_s are hidden and mall_s and
		// home are shown, so only the active tab shows its selected style.
		view.setVisible(Boolean.FALSE, new String[]{currKey,getSelectedStyleKey(selectedKey)});
		view.setVisible(Boolean.TRUE, new String[]{getSelectedStyleKey(currKey),selectedKey});
		// Storing the new key lets the next switch pair the right controls.
		model.setValue(SELECTED_INDEX, currKey);
	}
}
