// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private final DynamicObject owner;
	private final String name;

	/** host: a collection of the rows that owner holds under name; a query's result has no owner. */
	public DynamicObjectCollection(DynamicObject owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public DynamicObject addNew() {
		EntityType type = owner.getDataEntityType().getEntries().get(name);
		DynamicObject row = new DynamicObject(type != null ? type : new EntryType(name));
		add(row);
		row.set("seq", size());
		return row;
	}

	@Override
	public DynamicObject remove(int index) {
		owner.state.removedItems = true;
		return super.remove(index);
	}
}
