// Stand-in for the platform class kd.bos.entity.TreeEntryType.
package kd.bos.entity;

public class TreeEntryType extends EntryType {

	public TreeEntryType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
