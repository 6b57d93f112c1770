// Stand-in for the platform class kd.bos.entity.filter.FilterBuilder.
package kd.bos.entity.filter;

import java.util.Map;

import com.google.gson.Gson;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

	private final FilterCondition condition;
	private QFilter filter;

	/**
	 * entityType is ignored in this stub, whereas the platform's FilterBuilder resolves field
	 * names through that entity type.
	 */
	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	public void buildFilter() {
		for (Map<String, Object> row : condition.getFilterRow()) {
			QFilter one = new QFilter((String) row.get("fieldName"), (String) row.get("compareType"), row.get("value"));
			filter = filter == null ? one : filter.and(one);
		}
	}

	public QFilter getQFilter() {
		return filter;
	}

	/** The stand-in's script is the condition's own JSON. */
	public String[] buildFilterScript() {
		return new String[] {new Gson().toJson(condition)};
	}
}
