// Stand-in for the host form platform: attachments of bills, kept in the store (bos_attachment) by entity, pk and panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * A file the user adds to a panel waits under a temporary url ({@link #TEMP_URL} + uid) until
 * saveTempAttachments gives it a file id of its own; upload then binds the files to the bill.
 */
public final class AttachmentServiceHelper {

	public static final String TEMP_URL = "tempfile/";
	private static final String ENTITY = "bos_attachment";

	private AttachmentServiceHelper() {
	}

	/** The files bound to the bill's panel, in the order they were bound: uid, name, size, url. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
		List<Map<String, Object>> attachments = new ArrayList<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "", of(formId, pk).and("fattachmentpanel", "=", panelKey).toArray())) {
			Map<String, Object> attachment = new LinkedHashMap<>();
			attachment.put("uid", row.getString("fuid"));
			attachment.put("name", row.getString("fattachmentname"));
			attachment.put("size", row.getLong("fattachmentsize"));
			attachment.put("url", row.getString("ffileid"));
			attachments.add(attachment);
		}
		return attachments;
	}

	public static void remove(String formId, Object pk, Object uid) {
		for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id", of(formId, pk).and("fuid", "=", String.valueOf(uid)).toArray())) {
			Store.delete(ENTITY, row.getPkValue());
		}
	}

	/**
	 * Gives each file of the panels (panel key -> list of files) its file id under the app, the
	 * entity and the bill; a file that has one keeps it. The rows (fattachmentname,
	 * fattachmentsize, ffileid) are not bound to the bill yet.
	 */
	@SuppressWarnings("unchecked")
	public static DynamicObjectCollection saveTempAttachments(String formId, Object pk, String appId, Map<String, Object> panels) {
		DynamicObjectCollection saved = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(ENTITY), null);
		for (Map.Entry<String, Object> panel : panels.entrySet()) {
			for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
				String url = String.valueOf(file.get("url"));
				DynamicObject row = saved.addNew();
				row.set("fattachmentname", file.get("name"));
				row.set("fattachmentsize", file.get("size"));
				row.set("ffileid", url.startsWith(TEMP_URL) ? appId + "/" + formId + "/" + pk + "/" + file.get("uid") + "/" + file.get("name") : url);
			}
		}
		return saved;
	}

	/** Binds the files (uid, name, size, url) to the bill's panel. */
	public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
		for (Map<String, Object> file : attachments) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			row.set("fbilltype", formId);
			row.set("finterid", String.valueOf(pk));
			row.set("fattachmentpanel", panelKey);
			row.set("fuid", file.get("uid") == null ? String.valueOf(Store.newId()) : file.get("uid"));
			row.set("fattachmentname", file.get("name"));
			row.set("fattachmentsize", file.get("size"));
			row.set("ffileid", file.get("url"));
			Store.save(row);
		}
	}

	private static QFilter of(String formId, Object pk) {
		return new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pk));
	}
}
