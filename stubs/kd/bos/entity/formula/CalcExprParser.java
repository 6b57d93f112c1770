// Stand-in for the platform class kd.bos.entity.formula.CalcExprParser.
package kd.bos.entity.formula;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;

public class CalcExprParser {

	/** Whether every row of the script (a FilterBuilder's) holds on the record in memory. */
	public static Object getExpressionValue(BOSExpression expression, BOSExpressionContext context,
			FunctionManage functions) {
		// This stub ignores functions and understands only filter-row scripts, while the platform
		// parser evaluates general formula scripts using those functions.
		RowDataModel model = context.getRowDataModel();
		FilterCondition condition = SerializationUtils.fromJsonString(expression.script, FilterCondition.class);
		for (Map<String, Object> row : condition.getFilterRow()) {
			String field = (String) row.get("fieldName");
			Object actual;
			if (field.contains(".")) {
				String entry = field.substring(0, field.indexOf('.'));
				DynamicObjectCollection rows = model.record.getDynamicObjectCollection(entry);
				DynamicObject entryRow = model.rowIndex < rows.size() ? rows.get(model.rowIndex) : null;
				actual = entryRow == null ? null : entryRow.get(field.substring(entry.length() + 1));
			} else {
				actual = model.record.get(field);
			}
			if (!QFilter.matches(actual, (String) row.get("compareType"), row.get("value"))) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
}
