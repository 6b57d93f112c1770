/*
 * Tests two SerialNumberHelper entry points against the store. The first is
 * quickFullInputSerialNumber, which is expected to write sbs_billsnrelation records for an entry's
 * serial numbers and either keep or replace those already stored. The second is
 * getSNBillConfigByBillId, which is expected to pick a stored bill's config by the configs' bill
 * filters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.sn.helper.SerialNumberHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SerialNumberHelperTest extends SNTestBase {

	/**
	 * Serial numbers for entry id 10, each given as a map holding only snnumber.
	 */
	private static Map<Long, List<Map<String, Object>>> serials(String... snnumbers) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String snnumber : snnumbers) {
			list.add(Collections.singletonMap("snnumber", snnumber));
		}
		return Collections.singletonMap(10L, list);
	}

	/**
	 * Every snnumber of every stored relation, taken relation by relation.
	 */
	private static List<Object> storedSerials() {
		List<Object> result = new ArrayList<>();
		for (DynamicObject relation : SaveServiceHelper.records("sbs_billsnrelation")) {
			relation.getDynamicObjectCollection("entryentity").forEach(sn -> result.add(sn.get("snnumber")));
		}
		return result;
	}

	@Test
	public void quickFullInputKeepsOrReplacesTheSerialRecords() {
		Map<String, Object> source = new HashMap<>();
		source.put("srcbilltype", "sm_purorderbill");
		source.put("srcbillid", 6000L);
		// With replace false and source info for entry 10, one relation is stored that carries
		// srcbilltype and srcbillid. Its second serial row has seq 2, handlestatus A and snnumber
		// B.
		SerialNumberHelper.quickFullInputSerialNumber(false, "im_purinbill", 1L, "billentry", serials("A", "B"),
				Collections.singletonMap(10L, source));
		DynamicObject relation = SaveServiceHelper.records("sbs_billsnrelation").iterator().next();
		assertEquals("sm_purorderbill", relation.get("srcbilltype"));
		assertEquals(6000L, relation.get("srcbillid"));
		DynamicObject second = relation.getDynamicObjectCollection("entryentity").get(1);
		assertEquals(Arrays.asList(2, "A", "B"), Arrays.asList(second.get("seq"), second.get("handlestatus"),
				second.get("snnumber")));

		// A second call with false leaves the stored A and B in place and does not add C.
		SerialNumberHelper.quickFullInputSerialNumber(false, "im_purinbill", 1L, "billentry", serials("C"), null);
		assertEquals(Arrays.asList("A", "B"), storedSerials());
		// With true the old serial records are replaced, so only C is left.
		SerialNumberHelper.quickFullInputSerialNumber(true, "im_purinbill", 1L, "billentry", serials("C"), null);
		assertEquals(Collections.singletonList("C"), storedSerials());
	}

	@Test
	public void theConfigOfAStoredBillIsTheFirstWhoseFilterSelectsIt() {
		// The base config is disabled, then configs filtered on billtype B and billtype A are
		// stored in that order.
		serialConfig.set("enable", false);
		SNHandleOpExample.config(filter("billtype", "B"), "");
		DynamicObject configA = SNHandleOpExample.config(filter("billtype", "A"), "");
		DynamicObject bill = bill(serialMaterial);
		bill.set("billtype", "C");
		SaveServiceHelper.save(new DynamicObject[] {bill});
		// A stored bill of type C matches neither filter, so no config is found.
		assertNull(SerialNumberHelper.getSNBillConfigByBillId("im_purinbill", "billentry", (Long) bill.getPkValue()));
		bill.set("billtype", "A");
		SaveServiceHelper.save(new DynamicObject[] {bill});
		// An enabled config without a filter is stored after configA, yet configA is expected
		// back, being the first config whose filter selects the bill.
		SNHandleOpExample.config("", "");
		assertSame(configA,
				SerialNumberHelper.getSNBillConfigByBillId("im_purinbill", "billentry", (Long) bill.getPkValue()));
	}
}
