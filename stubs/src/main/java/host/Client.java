// Stand-in engine: the mobile client: opens forms, does what the user does, and reports what the forms show.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;

/**
 * The first form opened is the root (the portal); forms opened later without a container show
 * over it, the newest one active. Each action names a key; it goes to the active form, else to a
 * page inside it, else to the pages holding it.
 */
public class Client {

	private final List<FormView> views = new ArrayList<>();
	private final List<String> said = new ArrayList<>();
	private FormView root;

	/** Opens a form by id with custom parameters: the root at first, later a form over the active one. */
	public FormView open(String formId, Map<String, Object> params) {
		return open(formId, OperationStatus.ADDNEW, params);
	}

	/** The same, in a status (a bill opened to edit or to view). */
	public FormView open(String formId, OperationStatus status, Map<String, Object> params) {
		FormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(formId);
		parameter.setStatus(status);
		if (params != null) {
			parameter.setCustomParams(params);
		}
		FormView view = FormView.open(this, parameter, root == null ? null : active());
		flush();
		return view;
	}

	/** Closes every page and opens the form anew as the only one, the new root (after a logout, say). */
	public FormView restart(String formId) {
		for (FormView view : new ArrayList<>(views)) {
			if (!view.isClosed()) {
				view.release();
			}
		}
		root = null;
		return open(formId, null);
	}

	void opened(FormView view) {
		if (root == null) {
			root = view;
		}
		views.add(view);
		say(view, "opened " + view.getEntityId() + (view.getContainer() == null ? "" : " in " + view.getContainer()));
	}

	void closed(FormView view) {
		if (views.remove(view)) {
			say(view, "closed " + view.getEntityId());
		}
	}

	void say(FormView view, String text) {
		said.add("[" + view.getEntityId() + "] " + text);
	}

	/** What the forms said since the last call. */
	public List<String> drain() {
		List<String> lines = new ArrayList<>(said);
		said.clear();
		return lines;
	}

	/** Runs the work the client does after an action until nothing is left. */
	public void flush() {
		for (int round = 0; round < 50; round++) {
			boolean any = false;
			for (FormView view : new ArrayList<>(views)) {
				any |= view.runPending();
			}
			if (!any) {
				return;
			}
		}
	}

	public FormView getRoot() {
		return root;
	}

	/** Every open page, the root first. */
	public List<FormView> getViews() {
		return views;
	}

	/** The newest form shown over the others, else the innermost page of the root (work still waiting is done first). */
	public FormView active() {
		flush();
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).getContainer() == null) {
				return innermost(views.get(i));
			}
		}
		return null;
	}

	/** The page shown in a container of the view (tab pages opened side by side stay in their parent). */
	private FormView innermost(FormView view) {
		for (List<FormView> children : view.getContainers().values()) {
			if (!children.isEmpty() && children.get(0).getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer) {
				return innermost(children.get(0));
			}
		}
		return view;
	}

	/** The page the key belongs to: the active one, a page inside it, or a page holding it. */
	public FormView find(String key) {
		FormView active = active();
		if (active == null) {
			throw new IllegalStateException("No form is open");
		}
		if (active.knows(key)) {
			return active;
		}
		for (FormView view : views) {
			if (view.knows(key) && isInside(view, active)) {
				return view;
			}
		}
		for (FormView view = (FormView) active.getParentView(); view != null && isInside(active, view); view = (FormView) view.getParentView()) {
			if (view.knows(key)) {
				return view;
			}
		}
		throw new IllegalArgumentException(key + " is not on " + active.getEntityId());
	}

	private static boolean isInside(FormView inner, FormView outer) {
		for (FormView view = inner; view != null && view.getContainer() != null; view = (FormView) view.getParentView()) {
			if (view.getParentView() == outer) {
				return true;
			}
		}
		return false;
	}

	/** Clicks a control, a tab page or an operation button; with a row, on that row of the form's card entry or list. */
	public void click(String key, Integer row) {
		FormView view = find(key);
		boolean shown = view.isShown(key);
		if (row != null) {
			String entry = entryOf(view, key);
			Control holder = view.getControl(entry);
			if (holder instanceof BillList) {
				((BillList) holder).selectRow(row);
			} else {
				((DataModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
			}
			shown &= !(holder instanceof CardEntry) || ((CardEntry) holder).isChildVisible(row, key);
		}
		Tab tab = view.getMeta().section("controls").containsKey(key) ? null : view.tabOf(key);
		if (tab != null) {
			tab.activeTab(key);
		} else if (!shown) {
			say(view, key + " is not shown" + (row == null ? "" : " on row " + row));
		} else if (!view.getMeta().section("controls").containsKey(key) && view.getMeta().section("operations").containsKey(key)
				&& !view.getControls().containsKey(key)) {
			view.invokeOperation(key);
		} else {
			view.click(key);
		}
		flush();
	}

	private static String entryOf(FormView view, String key) {
		String entry = view.entryOf(key);
		if (entry != null) {
			return entry;
		}
		if (view.getMeta().getEntries().size() == 1) {
			return view.getMeta().getEntries().keySet().iterator().next();
		}
		throw new IllegalArgumentException("Which entry holds " + key + "? Name it in the control spec with @entry");
	}

	/** Types a value into a field (on a row of its entry), or a text into a search box. */
	public void set(String key, Object value, Integer row) {
		FormView view = find(key);
		Control control = view.getMeta().location(key) == null ? view.getControl(key) : null;
		if (control instanceof MobileSearch) {
			((MobileSearch) control).search(value == null ? "" : value.toString());
		} else if (!view.isEnabled(key, row == null ? -1 : row)) {
			say(view, key + " is locked" + (row == null ? "" : " on row " + row));
		} else if (row != null) {
			view.getModel().setValue(key, value, row);
		} else {
			view.getModel().setValue(key, value);
		}
		flush();
	}

	/** Taps a row of an entry or a list: it is focused and clicked. */
	public void row(String key, int index) {
		FormView view = find(key);
		Control control = view.getControl(key);
		if (control instanceof BillList) {
			((BillList) control).clickRow(index);
		} else if (control instanceof EntryGrid) {
			((EntryGrid) control).clickRow(index);
		} else {
			throw new IllegalArgumentException(key + " is not a list or an entry");
		}
		flush();
	}

	/** Selects rows of an entry (rows it has). */
	public void select(String key, int[] rows) {
		FormView view = find(key);
		for (int row : rows) {
			if (row < 0 || row >= view.getModel().getEntryRowCount(key)) {
				throw new IllegalArgumentException(key + " has no row " + row);
			}
		}
		((EntryGrid) view.getControl(key)).select(rows);
		flush();
	}

	/** Scrolls an entry to its end: the client asks for the next page. */
	public boolean more(String key) {
		EntryGrid grid = find(key).getControl(key);
		if (!grid.hasMore()) {
			return false;
		}
		grid.bindData();
		flush();
		return true;
	}

	/** The user adds a file to an attachment panel. */
	public void attach(String key, String name, long size) {
		AttachmentPanel panel = find(key).getControl(key);
		panel.upload(name, size);
		flush();
	}

	public void op(String key) {
		find(key).invokeOperation(key);
		flush();
	}

	/** Opens a base data field's list; with an id, picks that row. Gives the rows offered. */
	public List<DynamicObject> f7(String field, Object id) {
		FormView view = find(field);
		List<DynamicObject> offered = view.openF7(field);
		if (offered != null && id != null) {
			boolean found = false;
			for (DynamicObject row : offered) {
				found |= Paths.equal(row.getPkValue(), id);
			}
			if (!found) {
				say(view, "error: " + id + " is not among the rows offered for " + field);
			} else {
				view.getModel().setValue(field, Prop.toLong(id));
			}
		} else if (offered == null) {
			say(view, "the selection of " + field + " was cancelled");
		}
		flush();
		return offered;
	}

	/** Answers the waiting confirm box of the active page (or of a page below it). */
	public void answer(boolean yes) {
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).answer(yes)) {
				flush();
				return;
			}
		}
		throw new IllegalStateException("No confirm box is waiting");
	}

	/** A picker form gives back its value and closes. */
	public void returnValue(Object value) {
		FormView view = active();
		view.returnDataToParent(value);
		view.close();
		flush();
	}

	/** Closes the form shown over the others, with the pages inside it (the root stays). */
	public void close() {
		FormView view = null;
		for (int i = views.size() - 1; i >= 0 && view == null; i--) {
			view = views.get(i).getContainer() == null ? views.get(i) : null;
		}
		if (view == null || view == root) {
			throw new IllegalStateException("The portal stays open");
		}
		view.close();
		flush();
	}
}
