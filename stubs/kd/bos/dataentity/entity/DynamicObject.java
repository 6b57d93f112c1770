// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import kd.bos.entity.EntityType;

public class DynamicObject {

	private final EntityType type;
	private final Map<String, Object> values = new HashMap<>();
	final DataEntityState state = new DataEntityState();

	public DynamicObject(EntityType type) {
		this.type = type;
	}

	public EntityType getDataEntityType() {
		return type;
	}

	public EntityType getDynamicObjectType() {
		return type;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
		state.dirty.add(name);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value != null && (Boolean) value;
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(this, k));
	}

	public Object getPkValue() {
		Object id = get("id");
		return id == null ? (Object) 0L : id;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/** host: gives this record and its rows an id where they have none and marks them saved. */
	public void saved(LongSupplier newId) {
		if (Long.valueOf(0L).equals(getPkValue())) {
			set("id", newId.getAsLong());
		}
		for (Object value : values.values()) {
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(row -> row.saved(newId));
			}
		}
		state.fromDatabase = true;
		state.dirty.clear();
		state.removedItems = false;
	}
}
