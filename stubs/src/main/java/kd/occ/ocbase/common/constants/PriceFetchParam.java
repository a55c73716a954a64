// Stand-in for the sibling library: a price request for one goods line (supplier, price channel, item, variant, unit, currency, quantity).
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

public class PriceFetchParam {

	private final long saleOrgId;
	private final long priceChannelId;
	private final long itemId;
	private final long auxptyId;
	private final long unitId;
	private final long currencyId;
	private final BigDecimal qty;
	/** The supplying sale channel; 0 when a sale org supplies. */
	private long ownerId;
	private ChannelSupplyRelation channelSupplyRelation;
	private boolean combItem;

	public PriceFetchParam(long saleOrgId, long priceChannelId, long itemId, long auxptyId, long unitId, long currencyId, BigDecimal qty) {
		this.saleOrgId = saleOrgId;
		this.priceChannelId = priceChannelId;
		this.itemId = itemId;
		this.auxptyId = auxptyId;
		this.unitId = unitId;
		this.currencyId = currencyId;
		this.qty = qty == null ? BigDecimal.ZERO : qty;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public void setChannelSupplyRelation(ChannelSupplyRelation channelSupplyRelation) {
		this.channelSupplyRelation = channelSupplyRelation;
	}

	/** The item is a combination: the result also prices its parts. */
	public void setCombItem(boolean combItem) {
		this.combItem = combItem;
	}

	public boolean isCombItem() {
		return combItem;
	}

	/** Prices of a sale channel's own list apply when the channel supplies, else the sale org's list. */
	public boolean isChannelSupply() {
		return ownerId != 0L && channelSupplyRelation != ChannelSupplyRelation.SUPPLY_ORG;
	}

	/** The same request gives the same key. */
	public String getParamUniKey() {
		return String.join("_", String.valueOf(saleOrgId), String.valueOf(isChannelSupply() ? ownerId : 0L), String.valueOf(priceChannelId),
				String.valueOf(itemId), String.valueOf(auxptyId), String.valueOf(unitId), String.valueOf(currencyId), qty.stripTrailingZeros().toPlainString());
	}

	public long getSaleOrgId() {
		return saleOrgId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public long getPriceChannelId() {
		return priceChannelId;
	}

	public long getItemId() {
		return itemId;
	}

	public long getAuxptyId() {
		return auxptyId;
	}

	public long getUnitId() {
		return unitId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public BigDecimal getQty() {
		return qty;
	}
}
