package kd.occ.ocdma.business.item;

import java.math.BigDecimal;

import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

/**
 * Show parameters of the goods pop-up forms: the goods detail and the variant / quantity picker.
 * Ids travel as numeric strings, the parent's row index as an Integer.
 */
public final class ItemHelper {

	private ItemHelper() {
	}

	/**
	 * The picker of an item's variant (and quantity, when isNeedSelectQty): it returns
	 * {index, item, auxpty, qty, auxqty} to the caller's close call-back.
	 */
	public static MobileFormShowParameter openSelectAuxpty(int index, boolean isNeedSelectQty, long itemId, long auxptyId, long supplyRelationId,
			BigDecimal qty, BigDecimal auxQty) {
		MobileFormShowParameter parameter = floating("ocdma_select_auxpty", index);
		parameter.setCustomParam("isNeedSelectQty", isNeedSelectQty);
		// Ids go as strings from String.valueOf. A missing variant is sent as "0".
		parameter.setCustomParam("item", String.valueOf(itemId));
		parameter.setCustomParam("auxpty", String.valueOf(auxptyId));
		parameter.setCustomParam("supplyrelationid", String.valueOf(supplyRelationId));
		// A null quantity is sent as 0, so the picker always receives a number.
		parameter.setCustomParam("qty", qty == null ? BigDecimal.ZERO : qty);
		parameter.setCustomParam("auxqty", auxQty == null ? BigDecimal.ZERO : auxQty);
		return parameter;
	}

	/** The detail page of an item as the supply relation sells it. */
	public static MobileFormShowParameter openGoodsDetail(int index, long itemId, long auxptyId, long supplyRelationId) {
		MobileFormShowParameter parameter = floating("ocdma_goods_detail", index);
		parameter.setCustomParam("itemId", String.valueOf(itemId));
		parameter.setCustomParam("auxptyId", String.valueOf(auxptyId));
		parameter.setCustomParam("supplyRelationId", String.valueOf(supplyRelationId));
		return parameter;
	}

	private static MobileFormShowParameter floating(String formId, int index) {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(formId);
		// Every goods pop-up opens as a floating form.
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		// The row index goes as an Integer, unlike the ids, so the close call-back can find the
		// parent row again.
		parameter.setCustomParam("parent_index", index);
		return parameter;
	}
}
