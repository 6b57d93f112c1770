// Stand-in for the platform class kd.bos.entity.MainEntityType.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

	public MainEntityType(String name, String... propertyNames) {
		super(name, propertyNames);
	}

	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	private static void collect(EntityType type, Map<String, EntityType> all) {
		all.put(type.getName(), type);
		type.getEntries().values().forEach(entry -> collect(entry, all));
	}
}
