// Stand-in for the platform class kd.bos.entity.TreeSubEntryType.
package kd.bos.entity;

public class TreeSubEntryType extends SubEntryType {

	public TreeSubEntryType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
