// Stand-in for the platform class kd.bos.entity.JsonSubEntryType.
package kd.bos.entity;

public class JsonSubEntryType extends SubEntryType {

	public JsonSubEntryType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
