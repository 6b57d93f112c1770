// Stand-in for the platform class kd.bos.entity.EntryType.
package kd.bos.entity;

public class EntryType extends EntityType {

	public EntryType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
