// Stand-in for the remote account service: balance totals of a channel's accounts (ocdbd_rebateaccount).
package remote.occba;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Occba_rebateService {

	private Occba_rebateService() {
	}

	/** {data: {totalAmount}}: the balance of the channel's accounts of that type ("A" rebate, "B" cost, "C" prepayment). */
	public static JSONObject getCollectAccountAmount(String channelId, String accountType) {
		QFilter filter = new QFilter("channel", "=", Long.parseLong(channelId)).and("accounttype.accounttype", "=", accountType);
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicObject account : Query.query("ocdbd_rebateaccount", "balance", filter.toArray(), null, -1)) {
			total = total.add(account.getBigDecimal("balance"));
		}
		JSONObject data = new JSONObject();
		data.put("totalAmount", total);
		JSONObject result = new JSONObject();
		result.put("data", data);
		return result;
	}
}
