// Stand-in for the host form platform: multi-language texts; here the text given in the code.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String systemType) {
		return text;
	}

	/** The text itself; with arguments, its {0}, {1}... placeholders are filled in. */
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		return MessageFormat.format(text, args);
	}
}
