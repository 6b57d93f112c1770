// Stand-in for the platform class kd.bos.entity.SubEntryType.
package kd.bos.entity;

public class SubEntryType extends EntryType {

	public SubEntryType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
