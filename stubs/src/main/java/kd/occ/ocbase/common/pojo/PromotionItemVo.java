// Stand-in for the sibling library: one promotion policy (strategy) that applies to a goods item.
package kd.occ.ocbase.common.pojo;

import java.util.ArrayList;
import java.util.Date;

/** A bean: its getters give the JSON names policyId, effectiveDate, expirationDate, describe, lable (dates as epoch milliseconds). */
public class PromotionItemVo {

	private Long policyId;
	private ArrayList<Long> promStrategyId = new ArrayList<>();
	private Date effectiveDate;
	private Date expirationDate;
	private String describe;
	private ArrayList<String> lable = new ArrayList<>();

	public Long getPolicyId() {
		return policyId;
	}

	public void setPolicyId(Long policyId) {
		this.policyId = policyId;
	}

	public ArrayList<Long> getPromStrategyId() {
		return promStrategyId;
	}

	public void setPromStrategyId(ArrayList<Long> promStrategyId) {
		this.promStrategyId = promStrategyId;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public ArrayList<String> getLable() {
		return lable;
	}

	public void setLable(ArrayList<String> lable) {
		this.lable = lable;
	}
}
