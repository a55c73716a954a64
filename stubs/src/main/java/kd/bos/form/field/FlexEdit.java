// Stand-in for the host form platform: the editor of a flex field (a combination of values, such as an item's variant).
package kd.bos.form.field;

import host.DataModel;
import host.Meta;
import host.Prop;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/** The flex field refers to the entity of the combinations; the form holds its sub-fields as "$$key__field". */
public class FlexEdit extends FieldEdit {

	/** The flex's own model: an object of the combination entity holding the sub-fields the user filled. */
	public IDataModel getFlexModel() {
		IDataModel model = view().getModel();
		DataModel flex = new DataModel(Meta.of(((Prop) model.getProperty(getKey())).getRefEntity()), view());
		String prefix = "$$" + getKey() + "__";
		for (IDataEntityProperty property : flex.getDataEntityType().getProperties()) {
			if (model.getProperty(prefix + property.getName()) != null) {
				flex.getDataEntity().set(property.getName(), model.getValue(prefix + property.getName()));
			}
		}
		return flex;
	}
}
