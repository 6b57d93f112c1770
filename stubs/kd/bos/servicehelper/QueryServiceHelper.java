// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

	/** Flat rows of the fields ("a, b.c as d"); a row for each entry row when a field or filter goes through one. */
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection result = new DynamicObjectCollection(null, entity);
		List<String> paths = new ArrayList<>();
		for (QFilter filter : filters) {
			addProperties(filter, paths);
		}
		String[] selectors = fields.split(",");
		for (String selector : selectors) {
			paths.add(selector.trim().split("\\s+")[0]);
		}
		// Rows come from SaveServiceHelper's in-memory records, not from a database query as on
		// the platform, and the filters here only compare with "=" or "in".
		for (DynamicObject record : SaveServiceHelper.records(entity)) {
			List<DynamicObject> rows = Collections.singletonList(null);
			for (String path : paths) {
				Object first = record.get(path.split("\\.")[0]);
				if (path.contains(".") && first instanceof DynamicObjectCollection) {
					rows = (DynamicObjectCollection) first;
					break;
				}
			}
			for (DynamicObject row : rows) {
				if (!Arrays.stream(filters).allMatch(filter -> filter.test(record, row))) {
					continue;
				}
				DynamicObject flat = new DynamicObject(new EntityType(entity));
				for (String selector : selectors) {
					String[] parts = selector.trim().split("\\s+");
					flat.set(parts[parts.length - 1], QFilter.values(record, parts[0].split("\\."), 0, row).get(0));
				}
				result.add(flat);
			}
		}
		return result;
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !query(entity, "id", filters).isEmpty();
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, fields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void addProperties(QFilter filter, List<String> paths) {
		paths.addAll(Arrays.asList(filter.getProperties()));
		filter.getNests(true).forEach(nest -> addProperties(nest.getFilter(), paths));
	}
}
