package kd.occ.ocdma.business.channel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;

/**
 * Supply relations (authorisations) of order channels.
 */
public class ChannelAuthHelper {

    private ChannelAuthHelper() {
    }

    /**
     * The enabled supply relations of an order channel, as rows holding the supplying sale org id
     * under "saleorg". No rows for channel 0 or a channel without relations.
     */
    public static DynamicObjectCollection getChannelAuthOrgByOrderChannel(long orderChannelId) {
        QFilter filter = new QFilter("orderchannel", QCP.equals, orderChannelId);
        // Relations whose enable value is not ENABLE's string form are left out.
        filter.and(new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.toString()));
        // Only saleorg is selected, so the rows carry no relation id.
        return QueryServiceHelper.query("ocdbd_channel_authorize", "saleorg", filter.toArray());
    }
}
