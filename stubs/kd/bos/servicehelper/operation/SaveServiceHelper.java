// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

	private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(1000L);

	public static void save(DynamicObject[] records) {
		for (DynamicObject record : records) {
			record.saved(IDS::incrementAndGet);
			// Keeps records only in this process's memory, where the platform writes them to the
			// database.
			STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
					.put(record.getPkValue(), record);
		}
	}

	/** host: the stored records of an entity. */
	public static Collection<DynamicObject> records(String entity) {
		return new ArrayList<>(STORE.getOrDefault(entity, new HashMap<>()).values());
	}

	/** host: empties the store. */
	public static void clear() {
		STORE.clear();
	}
}
