// Stand-in for the platform class kd.bos.entity.NameVersionEntryType.
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {

	public NameVersionEntryType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
