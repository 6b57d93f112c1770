// Stand-in for the platform class kd.bos.entity.LinkEntryType.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

	public LinkEntryType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
