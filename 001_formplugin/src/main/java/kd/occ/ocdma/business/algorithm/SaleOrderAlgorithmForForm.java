package kd.occ.ocdma.business.algorithm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * The amounts of the mobile order page: each goods row's amounts (see {@link RowAmounts}) and the
 * header totals. It reads the page afresh on every call and writes its results straight onto the
 * rows, so they raise no change events of their own.
 */
public class SaleOrderAlgorithmForForm {

	private static final String ITEM_ENTRY = "itementry";
	/** Row fields the amounts are computed from. */
	private static final Set<String> ROW_INPUTS = new HashSet<>(
			Arrays.asList("qty", "taxprice", "price", "pricediscount", "promotiondiscount", "taxrate", "taxrateid", "ispresent"));
	/** Header fields every row's amounts depend on. */
	private static final Set<String> HEADER_INPUTS = new HashSet<>(Arrays.asList("settlecurrencyid", "istax"));

	private final IFormView view;

	public SaleOrderAlgorithmForForm(IFormView view) {
		this.view = view;
	}

	/** After a change of the page: the changed goods row, or every row for a header input; then the totals. Other changes do nothing. */
	public void calByChange(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change-set entry is read. Header fields report a negative row index.
		int row = e.getChangeSet()[0].getRowIndex();
		IDataModel model = view.getModel();
		// The identity check keeps an entry field that shares a header input's name from matching
		// here.
		if (HEADER_INPUTS.contains(key) && row < 0 && model.getDataEntityType().getProperty(key) == e.getProperty()) {
			for (int i = 0; i < model.getEntryRowCount(ITEM_ENTRY); i++) {
				// Each row gets the header key, which is neither "price" nor "taxprice". So istax
				// alone decides which price drives.
				calculate(key, i);
			}
			calTotalFields();
		} else if (ROW_INPUTS.contains(key) && row >= 0
				&& model.getDataEntityType().getAllEntities().get(ITEM_ENTRY).getProperty(key) == e.getProperty()) {
			calByChange(key, row);
		}
	}

	/** Recomputes one goods row after the key changed, then the totals. */
	public void calByChange(String key, int row) {
		calculate(key, row);
		calTotalFields();
	}

	/**
	 * sumreceivableamount = Σ taxamount of the goods rows (combination parents left out),
	 * sumunrecamount = sumreceivableamount − sumrecamount.
	 */
	public void calTotalFields() {
		IDataModel model = view.getModel();
		DynamicObject header = model.getDataEntity();
		BigDecimal receivable = RowAmounts.sum(model.getEntryEntity(ITEM_ENTRY), "taxamount");
		header.set("sumreceivableamount", receivable);
		// An empty sumrecamount counts as 0. The result goes negative when more has been received
		// than is receivable.
		header.set("sumunrecamount", receivable.subtract(RowAmounts.zero(header.getBigDecimal("sumrecamount"))));
		view.updateView("sumreceivableamount");
		view.updateView("sumunrecamount");
	}

	/**
	 * The amount the receipt rows take off the order: used amounts of offsets of type 1 and 4,
	 * less those of type 3 (manual adjustments); type 2 (prepayment) counts for nothing.
	 */
	public BigDecimal sumRecEntryUsedAmount() {
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject row : view.getModel().getEntryEntity("recentryentity")) {
			DynamicObject offset = row.getDynamicObject("receiptoffset");
			// A row without an offset gets type "", so it adds nothing.
			String type = offset == null ? "" : offset.getString("type");
			BigDecimal used = RowAmounts.zero(row.getBigDecimal("usedamount"));
			if ("1".equals(type) || "4".equals(type)) {
				sum = sum.add(used);
			} else if ("3".equals(type)) {
				sum = sum.subtract(used);
			}
		}
		return sum;
	}

	private void calculate(String key, int row) {
		IDataModel model = view.getModel();
		DynamicObjectCollection rows = model.getEntryEntity(ITEM_ENTRY);
		// An index outside the goods rows is ignored, and no view update is sent.
		if (row < 0 || row >= rows.size()) {
			return;
		}
		Object isTax = model.getValue("istax");
		// An empty istax counts as prices including tax.
		RowAmounts.calculate(rows.get(row), rows.get(row).getBigDecimal("qty"), key, isTax == null || (Boolean) isTax,
				(DynamicObject) model.getValue("settlecurrencyid"));
		view.updateView(ITEM_ENTRY, row);
	}
}
