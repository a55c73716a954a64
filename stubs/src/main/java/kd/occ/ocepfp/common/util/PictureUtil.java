// Stand-in for the sibling library: URLs of pictures kept on the file server.
package kd.occ.ocepfp.common.util;

import host.Store;

public final class PictureUtil {

	private PictureUtil() {
	}

	/**
	 * The stored path behind the file server address (param "pictureServerUrl", none by default);
	 * a full URL stays as it is, an empty path gives "".
	 */
	public static String getServerPictureUrl(String path) {
		if (path == null || path.trim().isEmpty()) {
			return "";
		}
		if (path.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
			return path;
		}
		Object server = Store.param("pictureServerUrl");
		String base = server == null ? "" : server.toString();
		if (base.isEmpty()) {
			return path;
		}
		return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
	}
}
