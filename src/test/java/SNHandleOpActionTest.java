/*
 * Drives SNHandleOpAction through bill operations against the store that SNTestBase fills. It
 * checks the field keys the action prepares, which operations get the validator, the messages that
 * stop an operation, and the service calls and transaction left behind. Tests read the calls
 * recorded by DispatchServiceHelper through calls(). They choose a service's reply by putting a
 * result under its method name in DispatchServiceHelper.ANSWERS, and they read the registered
 * transaction from ECGlobalSession.LAST.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.bizrule.asyncop.sn.SNHandleOpAction;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SNHandleOpActionTest extends SNTestBase {

	@Test
	public void preparesAccountingSubEntryAndConfigFields() {
		// The config filters on billtype and names a master material column, so audit is expected
		// to load billtype and billentry.mastermaterial as well as the accounting fields.
		SNHandleOpExample.config(filter("billtype", "A"), "billentry.mastermaterial.masterid");
		List<String> keys = run("audit", bill(serialMaterial)).get("fieldKeys");
		// The 21 names of SCMCBillEntryConst.getSelectorListForAcc fill indexes 0 to 20, and their
		// copies with suffix 1 fill 21 to 41. The fixed keys start at 42, so adding a name to that
		// list moves every later index checked here.
		assertEquals(Arrays.asList("ownertype", "owner"), keys.subList(0, 2));
		assertEquals("entrycomment", keys.get(20));
		assertEquals(Arrays.asList("ownertype1", "owner1"), keys.subList(21, 23));
		assertEquals("entrycomment1", keys.get(41));
		assertEquals(Arrays.asList("auditdate", "billentry.seq", "billentry.afterentity.seq"), keys.subList(42, 45));
		// Only the presence of the keys drawn from the config and its filter is checked, not their
		// position.
		assertTrue(keys.containsAll(Arrays.asList("billentry.material", "billentry.mastermaterial", "org", "billtype")));
	}

	@Test
	public void addsTheValidatorOnSubmitDeleteUnauditAndSaveOfStoredBills() {
		DynamicObject newBill = bill(serialMaterial);
		DynamicObject storedBill = bill(serialMaterial);
		SaveServiceHelper.save(new DynamicObject[] {storedBill});
		// Each case gives the operation, the bill and the number of validators onAddValidators
		// should add. Submit, delete and unaudit get one even for an unsaved bill, and save gets
		// one only for a stored bill. Save of a new bill and audit get none.
		Object[][] cases = {{"submit", newBill, 1}, {"delete", newBill, 1}, {"unaudit", newBill, 1},
				{"save", storedBill, 1}, {"save", newBill, 0}, {"audit", storedBill, 0}};
		for (Object[] c : cases) {
			SNHandleOpAction action = new SNHandleOpAction();
			DynamicObject bill = (DynamicObject) c[1];
			// The operation key reaches the action through the "type" entry of the map passed to
			// initialize.
			action.initialize((MainEntityType) bill.getDataEntityType(), Collections.singletonMap("type", c[0]));
			AddValidatorsEventArgs args = new AddValidatorsEventArgs(new DynamicObject[] {bill});
			action.onAddValidators(args);
			assertEquals(c[0].toString(), c[2], args.getValidators().size());
		}
	}

	@Test
	public void submitOfAnUnsavedSerialBillIsRefused() {
		Map<String, List<String>> result = run("submit", bill(serialMaterial));
		assertEquals(Collections.singletonList("包含序列号控制的单据请先保存后再提交。"), result.get("messages"));
		// The refusal comes back as a message in the result rather than as an exception, and no
		// serial master update is recorded.
		assertTrue(calls("handleSNByBillOperate").isEmpty());
	}

	@Test
	public void aMessageOfTheServiceStopsTheOperation() {
		DynamicObject bill = bill(serialMaterial);
		run("save", bill);
		// The answer is keyed by the primary key the bill holds after the save above.
		Map<Object, List<String>> answer = new HashMap<>();
		answer.put(bill.getPkValue(), Collections.singletonList("SN-1 is not in stock"));
		// With this reply from validateSNByBillOperate, submit is expected to return the reply's
		// message and to make no handleSNByBillOperate call.
		DispatchServiceHelper.ANSWERS.put("validateSNByBillOperate", answer);
		assertEquals(answer.get(bill.getPkValue()), run("submit", bill).get("messages"));
		// The recorded arguments are the entity name, the operation key and the list of bill ids.
		assertEquals(Arrays.asList("im_purinbill", "submit", Collections.singletonList(bill.getPkValue())),
				calls("validateSNByBillOperate").get(0));
		assertTrue(calls("handleSNByBillOperate").isEmpty());
	}

	@Test
	public void saveOfANewBillCarriesSerialNumbersAndKeepsARelationARow() {
		DynamicObject bill = bill(serialMaterial, serialMaterial);
		run("save", bill);
		// A single carryingSerialNumber call is expected to cover both rows of the new bill.
		assertEquals(1, calls("carryingSerialNumber").size());
		Map<Object, Object> serialByEntry = new HashMap<>();
		for (DynamicObject relation : SaveServiceHelper.records("sbs_billsnrelation")) {
			assertEquals(bill.getPkValue(), relation.get("billid"));
			// Each relation's first serial number is mapped by its entry id, so each row's typed
			// serialnumber can be matched with the relation kept for that row.
			serialByEntry.put(relation.get("entryid"),
					relation.getDynamicObjectCollection("entryentity").get(0).get("snnumber"));
		}
		// Two distinct entry ids mean one relation per row.
		assertEquals(2, serialByEntry.size());
		for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
			assertEquals(row.get("serialnumber"), serialByEntry.get(row.getPkValue()));
		}
	}

	@Test
	public void saveOfAStoredBillPrunesTheSurplusRelations() {
		DynamicObject bill = bill(serialMaterial, serialMaterial);
		run("save", bill);
		// Removing the second row sets the bill's removed-items state. The second save is then
		// expected to call deleteSurplusRelation with the bill id as a string and the ids of the
		// rows still kept, and not to carry serial numbers again.
		bill.getDynamicObjectCollection("billentry").remove(1);
		// Clearing the calls leaves only those made by the second save.
		DispatchServiceHelper.CALLS.clear();
		run("save", bill);
		Object keptEntryId = bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
		assertEquals(Arrays.asList("im_purinbill", Collections.singleton(bill.getPkValue().toString()),
				Collections.singleton(keptEntryId)), calls("deleteSurplusRelation").get(0));
		assertTrue(calls("carryingSerialNumber").isEmpty());
	}

	@Test
	public void submitUnsubmitUnauditAndDeleteUpdateTheSerialMaster() {
		DynamicObject bill = bill(serialMaterial);
		run("save", bill);
		// Each of these operations is expected to call handleSNByBillOperate with the entity name,
		// the operation key and the list of bill ids.
		for (String operation : new String[] {"submit", "unsubmit", "unaudit", "delete"}) {
			DispatchServiceHelper.CALLS.clear();
			run(operation, bill);
			assertEquals(Arrays.asList("im_purinbill", operation, Collections.singletonList(bill.getPkValue())),
					calls("handleSNByBillOperate").get(0));
		}
		// A reply with result false and a failreason is expected to make the operation throw
		// KDBizException carrying that reason as its message.
		Map<String, Object> failure = new HashMap<>();
		failure.put("result", false);
		failure.put("failreason", "serial master locked");
		DispatchServiceHelper.ANSWERS.put("handleSNByBillOperate", failure);
		try {
			run("unsubmit", bill);
			fail();
		} catch (KDBizException e) {
			assertEquals("serial master locked", e.getMessage());
		}
	}

	@Test
	public void auditRegistersTheSerialTransaction() {
		DynamicObject bill = bill(serialMaterial);
		run("save", bill);
		// Audit is expected to register SerialNumberAuditECService with a business info entry of
		// the form entity#billid, for example im_purinbill followed by # and the saved id.
		run("audit", bill);
		assertEquals("SerialNumberAuditECService", ECGlobalSession.LAST.get("service"));
		assertEquals(Collections.singletonList("im_purinbill#" + bill.getPkValue()),
				ECGlobalSession.LAST.get("businessInfo"));
	}

	@Test
	public void anEmptyBatchIsRefused() {
		try {
			// endOperationTransaction is called directly with an empty bill array and is expected
			// to throw rather than return quietly.
			new SNHandleOpAction().endOperationTransaction(new EndOperationTransactionArgs("save", new DynamicObject[0]));
			fail();
		} catch (KDBizException e) {
			assertEquals("单据不存在！", e.getMessage());
		}
	}
}
