// Stand-in for the platform class kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String name) {
		return new MainEntityType(name);
	}
}
