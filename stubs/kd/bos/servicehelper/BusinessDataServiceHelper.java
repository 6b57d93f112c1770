// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		// Reads only SaveServiceHelper's in-memory records, where the platform reads its cache or
		// database.
		for (DynamicObject record : SaveServiceHelper.records(entity)) {
			if (Arrays.stream(filters).allMatch(filter -> filter.test(record, null))) {
				result.put(record.getPkValue(), record);
			}
		}
		return result;
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}
}
