// Stand-in for the host form platform: a picture carousel filled from the rows of a base data entity.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CarouselFigure extends Control {

	private String basedataNumber;
	private final List<String> pictures = new ArrayList<>();

	public void setBasdataNumber(String basedataNumber) {
		this.basedataNumber = basedataNumber;
	}

	/** Loads the enabled rows of the base data entity, one picture a row. */
	public void updateValue() {
		pictures.clear();
		for (DynamicObject row : Store.rows(basedataNumber)) {
			if (row.getDataEntityType().getProperty("enable") == null || "1".equals(row.getString("enable"))) {
				pictures.add(row.getDataEntityType().getProperty("name") == null ? String.valueOf(row.getPkValue()) : row.getString("name"));
			}
		}
	}

	@Override
	public String describe() {
		return basedataNumber == null ? null : basedataNumber + " " + pictures;
	}
}
