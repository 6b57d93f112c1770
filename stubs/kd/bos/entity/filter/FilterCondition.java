// Stand-in for the platform class kd.bos.entity.filter.FilterCondition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

	/** Each row has "fieldName", "compareType" and "value". */
	private List<Map<String, Object>> filterRow = new ArrayList<>();

	public List<Map<String, Object>> getFilterRow() {
		return filterRow;
	}
}
