// Stand-in for the host form platform: a selected row of a list (bill id, bill status, entry id).
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private final Object primaryKeyValue;
	private String billStatus;
	private String entryEntityKey;
	private Object entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	public String getEntryEntityKey() {
		return entryEntityKey;
	}

	public void setEntryEntityKey(String entryEntityKey) {
		this.entryEntityKey = entryEntityKey;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}
}
