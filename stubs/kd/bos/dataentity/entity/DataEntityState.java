// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityState.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

	boolean fromDatabase;
	boolean removedItems;
	final Set<String> dirty = new LinkedHashSet<>();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public List<IDataEntityProperty> GetDirtyProperties() {
		return dirty.stream().map(name -> (IDataEntityProperty) () -> name).collect(Collectors.toList());
	}

	public boolean getDataEntityDirty() {
		return !dirty.isEmpty();
	}

	public boolean getRemovedItems() {
		return removedItems;
	}
}
