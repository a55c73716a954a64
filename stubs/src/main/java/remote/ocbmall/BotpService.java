// Stand-in for the remote mall conversion service: signing for delivered goods writes the channel's in-bill.
package remote.ocbmall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.Clock;
import host.Meta;
import host.Operations;
import host.Paths;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocepfp.common.util.StringUtil;

public final class BotpService {

	/** Serial status of goods in the channel's stock (on the way is "2"). */
	private static final String SN_IN_STOCK = "1";

	private BotpService() {
	}

	/**
	 * Signs the rows (signqty, refuseqty, warehouseid, locationid, snentryids of lines of that
	 * delivery record): the first refused row gives its message and nothing is written; else the
	 * in-bill (ococic_channelinbill) is saved, the record's lines count the signed and refused
	 * quantities, their orders' sign status follows and the picked serials are in stock. "" when signed.
	 */
	public static String botpToChannelInbill(List<DynamicObject> rows, String deliveryBillId) {
		DynamicObject record = Store.find("ocbsoc_delivery_record", deliveryBillId);
		if (record == null) {
			return "交货记录不存在：" + deliveryBillId + "。";
		}
		List<DynamicObject> details = new ArrayList<>();
		for (DynamicObject row : rows) {
			DynamicObject detail = null;
			for (DynamicObject line : record.getDynamicObjectCollection("deliverydetail")) {
				detail = Paths.equal(line.getPkValue(), row.get("deliveryentryid")) ? line : detail;
			}
			String error = detail == null ? "交货记录" + record.getString("billno") + "中没有这一行。" : refusal(row, detail);
			if (error != null) {
				return String.format("第%s行：%s", row.getInt("seq"), error);
			}
			details.add(detail);
		}
		DynamicObject inBill = new DynamicObject(Meta.of("ococic_channelinbill").getType());
		inBill.set("bizdate", Clock.now());
		inBill.set("channel", details.get(0).get("orderchannelid"));
		inBill.set("deliveryrecordid", record.getPkValue());
		inBill.set("currency", record.get("settlecurrency"));
		List<Object> signedSerials = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			DynamicObject detail = details.get(i);
			List<Object> serialIds = serialIds(row, detail);
			DynamicObject line = new DynamicObject(Meta.of("ococic_channelinbill").entry("billentry").getItemType());
			line.set("item", detail.get("item"));
			line.set("unit", detail.get("unit"));
			line.set("warehouse", row.get("warehouseid"));
			line.set("location", row.get("locationid"));
			line.set("qty", row.getBigDecimal("signqty"));
			line.set("refuseqty", row.getBigDecimal("refuseqty"));
			line.set("price", detail.getBigDecimal("taxprice"));
			line.set("deliveryentryid", detail.getPkValue());
			line.set("serialids", StringUtil.join(serialIds.toArray(), ","));
			inBill.getDynamicObjectCollection("billentry").add(line);
			detail.set("signqty", detail.getBigDecimal("signqty").add(row.getBigDecimal("signqty")));
			detail.set("refuseqty", detail.getBigDecimal("refuseqty").add(row.getBigDecimal("refuseqty")));
			signedSerials.addAll(serialIds);
		}
		OperationResult saved = Operations.execute("save", "ococic_channelinbill", new Object[] { inBill }, null);
		if (!saved.isSuccess()) {
			return OperationResultUtil.getErrorInfoMsg(saved);
		}
		Store.save(record);
		for (DynamicObject detail : details) {
			markOrderSigned(detail.getLong("mainbillid"));
		}
		for (Object serialId : signedSerials) {
			DynamicObject serial = Store.find("ococic_snmainfile", serialId);
			serial.set("snstatus", SN_IN_STOCK);
			Store.save(serial);
		}
		return "";
	}

	/** The order's sign status: "D" when every delivered line is signed or refused, else "C" (partly signed). */
	private static void markOrderSigned(long orderId) {
		DynamicObject order = Store.find("ocbsoc_saleorder", orderId);
		if (order == null) {
			return;
		}
		String status = "D";
		for (DynamicObject line : Query.query("ocbsoc_delivery_record", "deliverydetail.deliverqty open,deliverydetail.signqty signed,deliverydetail.refuseqty refused",
				new QFilter("deliverydetail.mainbillid", "=", orderId).toArray(), null, -1)) {
			status = line.getBigDecimal("open").compareTo(line.getBigDecimal("signed").add(line.getBigDecimal("refused"))) > 0 ? "C" : status;
		}
		order.set("signstatus", status);
		Store.save(order);
	}

	/** Why the row may not be signed for, or null. */
	private static String refusal(DynamicObject row, DynamicObject detail) {
		BigDecimal sign = row.getBigDecimal("signqty");
		BigDecimal refuse = row.getBigDecimal("refuseqty");
		BigDecimal open = detail.getBigDecimal("deliverqty").subtract(detail.getBigDecimal("signqty")).subtract(detail.getBigDecimal("refuseqty"));
		if (sign.signum() < 0 || refuse.signum() < 0 || sign.add(refuse).compareTo(open) > 0) {
			return "签收数量 " + sign.toPlainString() + " 与拒收数量 " + refuse.toPlainString() + " 超过未签收数量 " + open.toPlainString() + "。";
		}
		DynamicObject warehouse = row.getDynamicObject("warehouseid");
		if (warehouse == null || !Paths.equal(warehouse.get("ownerchannelid"), detail.get("orderchannelid")) || !"1".equals(warehouse.getString("enable"))) {
			return "仓库不是订货渠道的可用仓库。";
		}
		DynamicObject location = row.getDynamicObject("locationid");
		if (warehouse.getBoolean("enablelocation") && (location == null || !Paths.equal(location.get("warehouseid"), warehouse.getPkValue()))) {
			return "请选择仓库" + warehouse.getString("name") + "的仓位。";
		}
		DynamicObject item = detail.getDynamicObject("item");
		int picked = serialIds(row, detail).size();
		if (item != null && item.getBoolean("enableserial") && sign.compareTo(BigDecimal.valueOf(picked)) != 0) {
			return "所选序列号 " + picked + " 个，与签收数量 " + sign.stripTrailingZeros().toPlainString() + " 不一致。";
		}
		return null;
	}

	/** The serial ids of the row's picked serial lines (snentryids) that belong to the delivery line. */
	private static List<Object> serialIds(DynamicObject row, DynamicObject detail) {
		List<String> picked = StringUtil.toList(row.getString("snentryids"));
		List<Object> serialIds = new ArrayList<>();
		for (DynamicObject sub : detail.getDynamicObjectCollection("subentryentity")) {
			if (picked.contains(String.valueOf(sub.getPkValue())) && sub.getLong("ocicserialid_id") != 0L) {
				serialIds.add(sub.getLong("ocicserialid_id"));
			}
		}
		return serialIds;
	}
}
