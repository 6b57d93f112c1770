// Stand-in for the platform class kd.bos.entity.formula.RowDataModel.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

	DynamicObject record;
	int rowIndex;

	public RowDataModel(String entityName, MainEntityType entityType) {
	}

	public void setRowContext(DynamicObject record, int rowIndex) {
		this.record = record;
		this.rowIndex = rowIndex;
	}
}
