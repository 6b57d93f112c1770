// Stand-in for the platform class kd.bos.entity.BillEntityType.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

	public BillEntityType(String name, String... propertyNames) {
		super(name, propertyNames);
	}
}
