/*
 * Popup listing all functions: clicking any of eight registered tiles hands that tile's key back
 * to the opening form and closes the popup.
 */
package kd.occ.ocdma.formplugin.home;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 显示所有功能的弹出窗口
 *
 */
public class AllAppPlugin extends OcdmaFormMobPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the case labels in click; a key added only here would just reach
        // super.click.
        addClickListeners("mall","saleorder","ordersign","moneyincome","returnorder","mybalance","deliveryconfirm","deliveryserivce");
    }
    
    @Override
    public void click(EventObject evt) {
    	Control source = (Control)evt.getSource();
		String key = source.getKey();
    	switch (key) {
    	case "mall":
    	case "saleorder":
    	case "ordersign":
    	case "moneyincome":
    	case "returnorder":
    	case "mybalance":
    	case "deliveryconfirm":
    	case "deliveryserivce":
    		// The control key itself is the returned value, so the parent chooses what to open;
    		// super.click still runs afterwards for every control.
    		getView().returnDataToParent(key);
            getView().close();
    	}super.click(evt);
    }
}
