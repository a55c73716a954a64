// Stand-in for the host form platform: a localized text (one locale here).
package kd.bos.dataentity.entity;

public class LocaleString {

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
