/*
 * A mobile picker that lists a customer's bank account entries and hands the chosen one back to
 * the form that opened it. The customer comes from the "customerid" custom parameter. getFilter
 * filters the list on bind and again whenever the search text changes. Tapping a row returns the
 * first selected entry's primary key as a string to the parent view and closes the picker.
 */
package kd.occ.ocdma.formplugin.payment;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 客户银行
 */
public class SelectPayAccountMobPlugin extends OcbaseFormMobPlugin implements ListRowClickListener, MobileSearchTextChangeListener {


    @Override
    public void registerListener(EventObject e) {
		super.registerListener(e);

        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);

        MobileSearch search = this.getView().getControl("mobilesearchap");
        search.addMobileSearchTextChangeListener(this);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);

        ListSelectedRowCollection rowCollection = evt.getListSelectedRowCollection();
        Object[] entryIds = rowCollection.getEntryPrimaryKeyValues();

        // When the click carries no entry keys, nothing is returned and the picker stays open.
        if (entryIds != null && entryIds.length > 0) {
            this.getView().returnDataToParent(entryIds[0].toString());
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        BillList billList = this.getControl("billlistap");
        // The filter is set before super.beforeBindData, so the list binds already restricted to
        // the customer's bank entries.
        MobileControlUtils.BillListRefresh(billList, new QFilter[]{this.getFilter()});

        super.beforeBindData(e);
    }

    private QFilter getFilter() {

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        Object customerId = customParams.get("customerid");


        // A missing "customerid" becomes 0, so the list then matches only a record with id 0. The
        // second clause keeps only rows whose bank entry id is non-zero.
        QFilter filter = new QFilter("id", "=", customerId == null ? 0L : Long.parseLong(customerId.toString()));
        filter.and("entry_bank.id", "!=", 0L);

        MobileSearch search = this.getControl("mobilesearchap");
        String searchText = search.getText();
        // Search text matches either the bank account number or the bank name. The two matches are
        // ORed, and the result is then ANDed onto the customer filter, so a row is kept when
        // either field matches.
        if (searchText != null && !"".equals(searchText.trim())) {
            QFilter searchFilter = QMatches.ftlike(new String[]{searchText},
                    new String[]{"entry_bank.bankaccount"});

            searchFilter.or(QMatches.ftlike(new String[]{searchText},
                    new String[]{"entry_bank.bank.name"}));

            filter.and(searchFilter);
        }
        return filter;
    }

    @Override
    public void click(MobileSearchTextChangeEvent event) {
        BillList billList = this.getControl("billlistap");
        MobileControlUtils.BillListRefresh(billList, new QFilter[]{this.getFilter()});
    }

}
