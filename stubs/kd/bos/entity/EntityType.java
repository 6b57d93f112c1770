// Stand-in for the platform class kd.bos.entity.EntityType.
package kd.bos.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType {

	private final String name;
	private final List<String> properties;
	private final Map<String, EntityType> entries = new LinkedHashMap<>();

	public EntityType(String name, String... propertyNames) {
		this.name = name;
		this.properties = Arrays.asList(propertyNames);
	}

	public String getName() {
		return name;
	}

	public IDataEntityProperty findProperty(String name) {
		if (properties.contains(name)) {
			return () -> name;
		}
		for (EntityType entry : entries.values()) {
			IDataEntityProperty property = entry.findProperty(name);
			if (property != null) {
				return property;
			}
		}
		return null;
	}

	/** host: declares a child entry of this type and gives this type back. */
	public EntityType addEntry(EntityType entry) {
		entries.put(entry.getName(), entry);
		return this;
	}

	/** host: the child entries, by name. */
	public Map<String, EntityType> getEntries() {
		return entries;
	}
}
