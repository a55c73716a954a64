// Stand-in engine: an open form (its plug-ins, model, controls, child forms and what it shows the user).
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Prop.Kind;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CarouselFigure;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.OpenForm;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;

/**
 * The form metadata gives the plug-in classes (run in order), the controls ("Class[:arg][>operation]")
 * the operations ("openform:formId[>container]", "close", "newentry:entry" adding a row,
 * "deleteentry:entry" deleting the selected rows, else the current one, "submit" or "save"
 * refusing while a must-input header field is empty, or anything else, which runs only the
 * operation events) and the controls hidden at first ({@code hidden}). Work the client does after
 * a server round trip (a form opened from another one loading, data requests of grids, reported
 * selections, client call backs) waits in {@link #later} until the user's action is done.
 */
public class FormView extends MobileFormView {

	private static final Map<String, Class<? extends Control>> CONTROL_CLASSES = new HashMap<>();
	private static int pageCount;

	static {
		for (Class<? extends Control> type : java.util.Arrays.<Class<? extends Control>>asList(Control.class, Button.class, Label.class,
				Html.class, CarouselFigure.class, AttachmentPanel.class, EntryGrid.class, CardEntry.class, Tab.class, FieldEdit.class,
				BasedataEdit.class, FlexEdit.class, BillList.class, MobileSearch.class, MessageCarouselContainer.class)) {
			CONTROL_CLASSES.put(type.getSimpleName(), type);
		}
	}

	/** A confirm box waiting for the user's answer. */
	public static final class Confirm {
		public final String message;
		final ConfirmCallBackListener listener;
		final String customValue;

		Confirm(String message, ConfirmCallBackListener listener, String customValue) {
			this.message = message;
			this.listener = listener;
			this.customValue = customValue;
		}
	}

	private final Client client;
	private final FormShowParameter parameter;
	private final Meta meta;
	private final DataModel model;
	private final FormView parent;
	private final List<FormPlugin> plugins = new ArrayList<>();
	private final Map<String, List<FormView>> containers = new LinkedHashMap<>();
	private final PageCache pageCache = new PageCache();
	private final String pageId;
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, Boolean> visible = new LinkedHashMap<>();
	private final Map<String, Boolean> enabled = new LinkedHashMap<>();
	private final Map<String, Object> badges = new LinkedHashMap<>();
	private final Map<String, Runnable> pending = new LinkedHashMap<>();
	private Confirm confirm;
	private Object returnData;
	private boolean closed;
	private String container;

	private FormView(Client client, FormShowParameter parameter, FormView parent) {
		this.client = client;
		this.parameter = parameter;
		this.parent = parent;
		this.meta = Meta.of(parameter.getFormId());
		this.model = new DataModel(meta, this);
		this.pageId = parameter.getFormId() + "#" + (++pageCount);
		if (parent != null) {
			parameter.setParentFormId(parent.getEntityId());
		}
		if (meta.getJson().containsKey("hidden")) {
			for (Object key : meta.getJson().getJSONArray("hidden")) {
				visible.put(key.toString(), false);
			}
		}
	}

	/** Opens a form: inside the parent's container when the style names one, else over the others. */
	public static FormView open(Client client, FormShowParameter parameter, FormView parent) {
		for (Map.Entry<String, Object> param : new ArrayList<>(parameter.getCustomParams().entrySet())) {
			param.setValue(serialized(param.getValue()));
		}
		FormView view = new FormView(client, parameter, parent);
		OpenStyle style = parameter.getOpenStyle();
		if (parent != null && style.getTargetKey() != null
				&& (style.getShowType() == ShowType.InContainer || style.getShowType() == ShowType.NewTabPage)) {
			List<FormView> children = parent.containers.computeIfAbsent(style.getTargetKey(), k -> new ArrayList<>());
			if (style.getShowType() == ShowType.InContainer) {
				for (FormView old : new ArrayList<>(children)) {
					old.release();
				}
				children.clear();
			}
			children.add(view);
			view.container = style.getTargetKey();
		}
		client.opened(view);
		if (parent == null) {
			view.start();
		} else {
			view.later("start", view::start);
		}
		return view;
	}

	/** Custom parameters travel as JSON: data objects arrive as JSON objects, base data as {id, masterid, ...}. */
	private static Object serialized(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject object = (DynamicObject) value;
			JSONObject json = new JSONObject();
			for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
				Prop prop = (Prop) property;
				Object field = object.get(prop.getName());
				if (prop.isRef() && field instanceof DynamicObject) {
					JSONObject ref = (JSONObject) serialized(field);
					ref.put("masterid", ((DynamicObject) field).getPkValue());
					json.put(prop.getName(), ref);
				} else if (prop.getKind() != Kind.ENTRY && prop.getKind() != Kind.MULREF && !prop.isRef()) {
					json.put(prop.getName(), field);
				} else if (prop.getKind() == Kind.ENTRY) {
					json.put(prop.getName(), serialized(field));
				}
			}
			return json;
		}
		if (value instanceof Collection && !(value instanceof JSONArray)) {
			boolean objects = false;
			for (Object item : (Collection<?>) value) {
				objects |= item instanceof DynamicObject;
			}
			if (objects) {
				JSONArray array = new JSONArray();
				for (Object item : (Collection<?>) value) {
					array.add(serialized(item));
				}
				return array;
			}
		}
		return value;
	}

	private void start() {
		for (String className : meta.plugins()) {
			try {
				FormPlugin plugin = (FormPlugin) Class.forName(className).newInstance();
				plugin.setView(this);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Plug-in " + className + " of " + meta.getName(), e);
			}
		}
		EventObject event = new EventObject(this);
		tell(FormPlugin::initialize);
		tell(plugin -> plugin.registerListener(event));
		model.beginInit();
		try {
			tell(plugin -> plugin.afterCreateNewData(event));
		} finally {
			model.endInit();
		}
		tell(plugin -> plugin.beforeBindData(event));
		tell(plugin -> plugin.afterBindData(event));
		for (Control control : new ArrayList<>(controls.values())) {
			if (control instanceof EntryGrid && ((EntryGrid) control).hasBindListeners()) {
				later("bind " + control.getKey(), ((EntryGrid) control)::bindData);
			}
		}
	}

	// ---- IFormView ----

	@Override
	public String getEntityId() {
		return meta.getName();
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> type) {
		// Only the page cache is served here: any other type, IClientViewProxy among them, gives
		// null in this stub, while the platform's view also returns its other services, such as
		// the client proxy.
		return type == IPageCache.class ? (T) pageCache : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		if (control == null) {
			control = newControl(key);
			controls.put(key, control);
		}
		return (T) control;
	}

	private Control newControl(String key) {
		String spec = meta.section("controls").get(key);
		String operation = null;
		String arg = null;
		String className;
		if (spec == null) {
			IDataEntityProperty property = model.getProperty(key);
			className = property == null ? "Control" : meta.isEntry(key) ? "CardEntry" : ((Prop) property).isRef() ? "BasedataEdit" : "FieldEdit";
		} else {
			if (spec.contains(">")) {
				operation = spec.substring(spec.indexOf('>') + 1);
				spec = spec.substring(0, spec.indexOf('>'));
			}
			if (spec.contains("@")) {
				spec = spec.substring(0, spec.indexOf('@'));
			}
			className = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
			arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
		}
		Class<? extends Control> type = CONTROL_CLASSES.get(className);
		if (type == null) {
			throw new IllegalArgumentException("Form " + meta.getName() + ": unknown control class " + className + " of " + key);
		}
		try {
			Control control = type.newInstance();
			control.attach(this, key, arg, operation);
			return control;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public OperationResult invokeOperation(String operationKey) {
		OperationResult result = new OperationResult();
		String spec = meta.section("operations").get(operationKey);
		if (spec == null) {
			client.say(this, "operation " + operationKey + " is not declared on " + meta.getName());
			result.setSuccess(false);
			return result;
		}
		String type = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
		AbstractOperate operate = "openform".equals(type) ? new OpenForm(operationKey) : new FormOperate(operationKey, type);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		tell(plugin -> plugin.beforeDoOperation(before));
		if (before.isCancel()) {
			result.setSuccess(false);
			return result;
		}
		String arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
		if (("submit".equals(type) || "save".equals(type)) && !mustInputFilled()) {
			result.setSuccess(false);
		} else if ("newentry".equals(type)) {
			model.createNewEntryRow(arg);
		} else if ("deleteentry".equals(type)) {
			int[] rows = ((EntryGrid) getControl(arg)).getSelectRows();
			int current = model.getEntryCurrentRowIndex(arg);
			if (rows.length > 0 || current >= 0) {
				model.deleteEntryRows(arg, rows.length > 0 ? rows : new int[] { current });
			}
		} else if ("openform".equals(type)) {
			String target = spec.substring(spec.indexOf(':') + 1);
			MobileFormShowParameter show = new MobileFormShowParameter();
			if (target.contains(">")) {
				show.getOpenStyle().setShowType(ShowType.InContainer);
				show.getOpenStyle().setTargetKey(target.substring(target.indexOf('>') + 1));
				target = target.substring(0, target.indexOf('>'));
			}
			show.setFormId(target);
			showForm(show);
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
		tell(plugin -> plugin.afterDoOperation(after));
		if ("close".equals(type)) {
			close();
		}
		return result;
	}

	/** False, with an error naming them, when a field set to be filled in (setMustInput) is empty. */
	private boolean mustInputFilled() {
		List<String> empty = new ArrayList<>();
		for (Map.Entry<String, Control> e : controls.entrySet()) {
			if (e.getValue() instanceof FieldEdit && ((FieldEdit) e.getValue()).isMustInput() && meta.location(e.getKey()) != null
					&& meta.location(e.getKey()).isEmpty() && Paths.text(model.getValue(e.getKey())).isEmpty()) {
				empty.add(e.getKey());
			}
		}
		if (!empty.isEmpty()) {
			client.say(this, "error: 请填写必录项：" + String.join(", ", empty));
		}
		return empty.isEmpty();
	}

	@Override
	public void showForm(FormShowParameter show) {
		open(client, show, this);
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		tell(plugin -> plugin.beforeClosed(new BeforeClosedEvent(this)));
		release();
		if (parent != null && container != null && parent.containers.containsKey(container)) {
			parent.containers.get(container).remove(this);
		}
		CloseCallBack callBack = parameter.getCloseCallBack();
		if (callBack != null && callBack.getPlugin() instanceof FormPlugin) {
			((FormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
	}

	/** Closes the page and every page inside it; the plug-ins release what they hold. */
	void release() {
		closed = true;
		for (List<FormView> children : containers.values()) {
			for (FormView child : new ArrayList<>(children)) {
				child.release();
			}
		}
		tell(plugin -> plugin.pageRelease(new EventObject(this)));
		client.closed(this);
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		for (String key : keys) {
			visible.put(key, show);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + row, enable);
		}
	}

	@Override
	public void showTipNotification(String message) {
		client.say(this, "tip: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		client.say(this, "success: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		client.say(this, "error: " + message);
	}

	@Override
	public void showMessage(String message) {
		client.say(this, "message: " + message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
		showConfirm(message, null, options, types, listener, null, null);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
			Map<Integer, String> buttonCaptions, String customValue) {
		// The detail, options, confirm types and button captions are ignored in this stub, which
		// only reports the message and keeps the listener and custom value, unlike the platform,
		// which puts them into the box it sends to the client.
		confirm = new Confirm(message, listener, customValue);
		client.say(this, "confirm: " + message + " (answer yes|no)");
	}

	/** Shows the page afresh: its lists read their rows again. */
	@Override
	public void updateView() {
		// Only bill lists are refreshed in this stub, while the platform's updateView sends the
		// whole page's current values and states to the client again.
		for (Control control : controls.values()) {
			if (control instanceof BillList) {
				((BillList) control).refresh();
			}
		}
	}

	/**
	 * Does nothing in this stub, unlike the platform, which sends the control's current value to
	 * the client again.
	 */
	@Override
	public void updateView(String key) {
	}

	/**
	 * Does nothing in this stub, unlike the platform, which sends that row's values of the control
	 * to the client again.
	 */
	@Override
	public void updateView(String key, int row) {
	}

	/**
	 * Empty in this stub, while the platform sends the given view's queued actions to that view's
	 * client, so changes made to it from this page show up.
	 */
	@Override
	public void sendFormAction(IFormView view) {
	}

	@Override
	public void addClientCallBack(String name) {
		later("callback " + name, () -> tell(plugin -> plugin.clientCallBack(new ClientCallBackEvent(this, name))));
	}

	/**
	 * Empty in this stub, so no command reaches a client, while the platform passes the command
	 * and its arguments on to the front end.
	 */
	@Override
	public void executeClientCommand(String command, Object... args) {
	}

	@Override
	public IClientViewProxy getClientProxy() {
		// The proxy returned here ignores every action added to it, unlike the platform's, which
		// delivers those actions to the client with the response.
		return (key, method) -> {
		};
	}

	// ---- engine ----

	/** Work the client asks for after the current action (once per name). */
	public void later(String name, Runnable work) {
		pending.put(name, work);
	}

	/** Runs the waiting client work; true when there was some. */
	boolean runPending() {
		if (pending.isEmpty() || closed) {
			pending.clear();
			return false;
		}
		List<Runnable> work = new ArrayList<>(pending.values());
		pending.clear();
		for (Runnable runnable : work) {
			runnable.run();
		}
		return true;
	}

	/** Tells each plug-in of the page an event, in order (the plug-ins there when it starts). */
	void tell(Consumer<FormPlugin> event) {
		for (FormPlugin plugin : new ArrayList<>(plugins)) {
			event.accept(plugin);
		}
	}

	/** A click of the user (or a button clicked from code): before-click, click, then its operation. */
	public void click(String key) {
		Control control = getControl(key);
		BeforeClickEvent before = new BeforeClickEvent(control);
		List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
		for (ClickListener listener : listeners) {
			listener.beforeClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		for (ClickListener listener : listeners) {
			listener.click(new EventObject(control));
		}
		if (control.getOperationKey() != null) {
			invokeOperation(control.getOperationKey());
		} else if (listeners.isEmpty()) {
			client.say(this, key + " does nothing here");
		}
	}

	/** Opens the selection list of a base data field: the rows it offers, or null when a plug-in cancelled it. */
	public List<DynamicObject> openF7(String field) {
		IDataEntityProperty property = model.getProperty(field);
		if (!(property instanceof Prop) || !((Prop) property).isRef()) {
			throw new IllegalArgumentException(field + " is not a base data field of " + meta.getName());
		}
		List<String> location = meta.location(field);
		int row = location.isEmpty() ? -1 : model.getEntryCurrentRowIndex(location.get(location.size() - 1));
		Control control = getControl(field);
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row);
		if (control instanceof BasedataEdit) {
			for (BeforeF7SelectListener listener : new ArrayList<>(((BasedataEdit) control).getF7Listeners())) {
				listener.beforeF7Select(event);
			}
		}
		if (event.isCancel()) {
			return null;
		}
		return Query.load(((Prop) property).getRefEntity(), event.getCustomQFilters().toArray(new QFilter[0]), null);
	}

	/** The user answers the waiting confirm box. */
	public boolean answer(boolean yes) {
		if (confirm == null) {
			return false;
		}
		Confirm answered = confirm;
		confirm = null;
		if (answered.listener != null && answered.listener.getPlugin() instanceof FormPlugin) {
			((FormPlugin) answered.listener.getPlugin()).confirmCallBack(
					new MessageBoxClosedEvent(this, answered.listener.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No, answered.customValue));
		}
		return true;
	}

	public Confirm getConfirm() {
		return confirm;
	}

	public void setBadge(String key, Object value) {
		badges.put(key, value);
	}

	public Map<String, Object> getBadges() {
		return badges;
	}

	/** True unless setVisible hid it. */
	public boolean isVisible(String key) {
		Boolean shown = visible.get(key);
		return shown == null || shown;
	}

	/** Rows of the entry are gone: the row states of its fields and controls (and of its card entry's children) move up with the rows below. */
	void rowsRemoved(String entry, int[] rows) {
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		Map<String, Boolean> kept = new LinkedHashMap<>();
		for (Map.Entry<String, Boolean> e : enabled.entrySet()) {
			int hash = e.getKey().lastIndexOf('#');
			if (hash < 0 || !entry.equals(entryOf(e.getKey().substring(0, hash)))) {
				kept.put(e.getKey(), e.getValue());
				continue;
			}
			int row = shifted(Integer.parseInt(e.getKey().substring(hash + 1)), sorted);
			if (row >= 0) {
				kept.put(e.getKey().substring(0, hash + 1) + row, e.getValue());
			}
		}
		enabled.clear();
		enabled.putAll(kept);
		if (controls.get(entry) instanceof CardEntry) {
			((CardEntry) controls.get(entry)).rowsRemoved(sorted);
		}
	}

	/** The row's new index after the sorted rows are removed, -1 for a removed one. */
	public static int shifted(int row, int[] sorted) {
		int index = Arrays.binarySearch(sorted, row);
		return index >= 0 ? -1 : row + index + 1;
	}

	/** The entry a field or a row control ("Class@entry") belongs to, or null. */
	String entryOf(String key) {
		List<String> location = meta.location(key);
		if (location != null) {
			return location.isEmpty() ? null : location.get(location.size() - 1);
		}
		String spec = meta.section("controls").get(key);
		return spec != null && spec.contains("@") ? spec.substring(spec.indexOf('@') + 1).split("[>:]")[0] : null;
	}

	/** Whether the user can reach the key: it is not hidden, nor is a panel holding it ("panels": {"panel": "key,key"}). */
	public boolean isShown(String key) {
		if (!isVisible(key)) {
			return false;
		}
		for (Map.Entry<String, String> panel : meta.section("panels").entrySet()) {
			if (Arrays.asList(panel.getValue().split(",")).contains(key) && !isShown(panel.getKey())) {
				return false;
			}
		}
		return true;
	}

	public Map<String, Boolean> getVisibility() {
		return visible;
	}

	public boolean isEnabled(String key, int row) {
		Boolean rowState = enabled.get(key + "#" + row);
		Boolean state = rowState != null ? rowState : enabled.get(key);
		return state == null || state;
	}

	public Map<String, Boolean> getEnabledStates() {
		return enabled;
	}

	public Meta getMeta() {
		return meta;
	}

	/** The client showing the page. */
	public Client getClient() {
		return client;
	}

	public Map<String, Control> getControls() {
		return controls;
	}

	public Map<String, List<FormView>> getContainers() {
		return containers;
	}

	public Object getReturnData() {
		return returnData;
	}

	public boolean isClosed() {
		return closed;
	}

	/** The container of the parent that holds this page, or null for a page shown over the others. */
	public String getContainer() {
		return container;
	}

	/** True when the key names a field, entry, control or operation of this form. */
	public boolean knows(String key) {
		if (meta.location(key) != null || meta.section("controls").containsKey(key) || meta.section("operations").containsKey(key)
				|| controls.containsKey(key)) {
			return true;
		}
		return tabOf(key) != null;
	}

	/** The tab control holding a page of that key, or null. */
	public Tab tabOf(String pageKey) {
		for (String key : meta.section("controls").keySet()) {
			if (meta.section("controls").get(key).startsWith("Tab")) {
				getControl(key);
			}
		}
		for (Control control : controls.values()) {
			if (control instanceof Tab && ((Tab) control).hasPage(pageKey)) {
				return (Tab) control;
			}
		}
		return null;
	}
}
